/*
 * Holds a base URL and an auth header value, and moves between JSON, standard Base64 and URL-safe
 * forms. getBase64Encoded and fromBase64Encoded are inverses, both built on the SerDeHelper JSON
 * form. The token helpers take the part after the first space of authToken. Derived getters are
 * marked @JsonIgnore so JSON carries only authToken and baseUrl.
 */
package com.obnero.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class WebBaseUrl implements BaseCoreEntity {

    public WebBaseUrl() {
    }

    public WebBaseUrl(String authToken, String baseUrl) {
        this.authToken = authToken;
        this.baseUrl = baseUrl;
    }

    /**
     * Decoded bytes become a String with UTF-8, as encoding elsewhere uses UTF-8.
     */
    public static <T extends WebBaseUrl> T fromBase64Encoded(String encoded, Class<T> clazz){
        ObjectMapper mapper = SerDeHelper.createObjectMapper();
        // Uses the standard Base64 alphabet, so URL-safe text containing '-' or '_' makes the
        // decoder throw IllegalArgumentException.
        String base64Decoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        try {
            return mapper.readValue(base64Decoded,clazz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String authToken;

    private String baseUrl;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    @JsonIgnore
    public String getJWTTokenEncodedForUrlPath() {
        // URL-safe Base64 of the token's UTF-8 bytes, with "=" padding kept. It uses '-' and '_'
        // in place of '+' and '/'.
        String jwtTokenEncodedForUrlPath = Base64.getUrlEncoder().encodeToString(getJWTToken().getBytes(StandardCharsets.UTF_8));
        return jwtTokenEncodedForUrlPath;
    }

    @JsonIgnore
    public String getJWTToken() {
        // Expects a value like "Bearer abc.def" and returns "abc.def". A value with no space
        // throws ArrayIndexOutOfBoundsException, and a null authToken throws NullPointerException.
        return authToken.split(" ")[1];
    }

    @JsonIgnore
    public String getBase64Encoded() {
        return Base64.getEncoder().encodeToString(this.toJson().getBytes(StandardCharsets.UTF_8));
    }
}
