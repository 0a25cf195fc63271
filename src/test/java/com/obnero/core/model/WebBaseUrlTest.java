/*
 * Checks that WebBaseUrl survives a Base64 round trip, and that the JWT token is the auth token
 * with its Bearer prefix removed, along with its URL-path-encoded form.
 */
package com.obnero.core.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class WebBaseUrlTest {

    @Test
    public void goesThroughBase64AndGivesTheBearerToken() {
        WebBaseUrl webBaseUrl = new WebBaseUrl("Bearer abc", "https://host/base");
        WebBaseUrl back = WebBaseUrl.fromBase64Encoded(webBaseUrl.getBase64Encoded(), WebBaseUrl.class);
        assertEquals("Bearer abc", back.getAuthToken());
        assertEquals("https://host/base", back.getBaseUrl());
        assertEquals("abc", back.getJWTToken());
        assertEquals("YWJj", back.getJWTTokenEncodedForUrlPath());
    }
}
