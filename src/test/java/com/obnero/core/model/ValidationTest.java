/*
 * Tests the validation error types: a ValidationError keeps its code, message and extra Config
 * properties across a JSON round trip, a ValidationErrorCollection looks errors up by code and
 * renders them one per line, and ValidationException wraps a collection with an HTTP status.
 */
package com.obnero.core.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ValidationTest {

    @Test
    public void errorCarriesAdditionalPropsThroughJson() throws Exception {
        // The additional properties are a Config whose keys match UncaughtError's fields, so they
        // can be read back later as that type.
        ValidationError error = new ValidationError(7, "bad", ConfigFactory.parseString("errorId = e1, stackTrace = trace"));
        ObjectMapper mapper = SerDeHelper.createObjectMapper();
        ValidationError back = mapper.readValue(mapper.writeValueAsString(error), ValidationError.class);
        assertEquals(7, back.getErrorCode());
        assertEquals("bad", back.getMessage());
        assertEquals(error.getAdditionalPropsValue(), back.getAdditionalPropsValue());
        // getAdditionalProps maps the stored properties onto the given bean class.
        UncaughtError uncaughtError = back.getAdditionalProps(UncaughtError.class);
        assertEquals("e1", uncaughtError.getErrorId());
        assertEquals("trace", uncaughtError.getStackTrace());
    }

    @Test
    public void collectionFindsByCodeAndListsCodeMessageLines() {
        ValidationErrorCollection errors = new ValidationErrorCollection(Arrays.asList(new ValidationError(1, "one"), new ValidationError(2, "two")));
        assertEquals("two", errors.getError(2).get().getMessage());
        assertFalse(errors.getError(3).isPresent());
        // Each error renders as code:message plus a newline, in list order.
        assertEquals("1:one\n2:two\n", errors.toString());
        assertFalse(new ValidationErrorCollection().getError(1).isPresent());
    }

    @Test
    public void exceptionReportsCodesAndStatus() {
        ValidationException exception = new ValidationException(Arrays.asList(new ValidationError(1, "one"), new ValidationError(2, "two")), 400);
        assertEquals(Arrays.asList(1L, 2L), exception.getErrorCodes());
        assertTrue(exception.isError(2));
        assertFalse(exception.isError(3));
        assertEquals(400, exception.getHttpStatusCode());
        assertEquals("1:one\n2:two\n", exception.getMessage());

        // An empty collection gives an empty message and no codes rather than failing.
        ValidationException empty = new ValidationException(new ValidationErrorCollection());
        assertEquals("", empty.getMessage());
        assertTrue(empty.getErrorCodes().isEmpty());

        // A bare message is wrapped in a single error that carries UNKNOWN_ERROR_CODE.
        ValidationException single = new ValidationException("alone", 500);
        assertEquals(Collections.singletonList(ValidationException.UNKNOWN_ERROR_CODE), single.getErrorCodes());
        assertEquals(500, single.getHttpStatusCode());
        assertEquals("alone", ValidationException.getCollectionForSingleMessage("alone").getError(ValidationException.UNKNOWN_ERROR_CODE).get().getMessage());
    }
}
