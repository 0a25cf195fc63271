/*
 * Unchecked exception that carries a ValidationErrorCollection and an optional HTTP status code.
 * The exception message is always the collection's text, one "code:message" line per error. A
 * plain message becomes a single error with UNKNOWN_ERROR_CODE. Each constructor without a status
 * leaves httpStatusCode at 0. Callers test for errors through getErrorCodes and isError.
 */
package com.obnero.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ValidationException extends RuntimeException {

    /**
     * Marks errors built from a bare message, which has no specific code.
     */
    public final static Long UNKNOWN_ERROR_CODE = -99999L;

    private int httpStatusCode;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Final and set only by the constructors. The collection-taking constructors keep the caller's
     * collection, while the list-taking ones copy the list.
     */
    private final ValidationErrorCollection errors;

    public ValidationErrorCollection getErrors() {
        return errors;
    }

    public ValidationException(ValidationErrorCollection validationErrorCollection) {
        super(validationErrorCollection.toString());
        this.errors = validationErrorCollection;
    }

    public ValidationException(List<ValidationError> errors) {
        this(new ValidationErrorCollection(errors));
    }

    public ValidationException(ValidationError error) {
        this(new ValidationErrorCollection(Collections.<ValidationError>singletonList(error)));
    }

    public ValidationException(String message) {
        this(new ValidationErrorCollection(Collections.singletonList(new ValidationError(UNKNOWN_ERROR_CODE, message))));
    }

    public ValidationException(ValidationErrorCollection validationErrorCollection, int httpStatusCode) {
        super(validationErrorCollection.toString());
        this.errors = validationErrorCollection;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * this() has to come first, so the status code is set after the delegated constructor has
     * built the collection and message.
     */
    public ValidationException(List<ValidationError> errors, int httpStatusCode) {
        this(new ValidationErrorCollection(errors));
        this.httpStatusCode = httpStatusCode;
    }

    public ValidationException(ValidationError error, int httpStatusCode) {
        this(new ValidationErrorCollection(Collections.<ValidationError>singletonList(error)));
        this.httpStatusCode = httpStatusCode;
    }

    public ValidationException(String message, int httpStatusCode) {
        this(new ValidationErrorCollection(Collections.singletonList(new ValidationError(UNKNOWN_ERROR_CODE, message))));
        this.httpStatusCode = httpStatusCode;
    }


    /**
     * Returns an empty list when either the collection or its list is null. Otherwise it returns
     * the codes in list order, with duplicates kept.
     */
    public List<Long> getErrorCodes() {

        if (this.getErrors() == null) {
            return new ArrayList<Long>();
        }

        if (this.getErrors().getErrors() == null) {
            return new ArrayList<Long>();
        }

        return this.getErrors().getErrors().stream().map((validationError) -> {
            return validationError.getErrorCode();
        }).collect(Collectors.toList());
    }

    /**
     * True if any contained error has this code. For example, an exception built from a bare
     * message matches isError(-99999).
     */
    public boolean isError(long errorCode) {
        return getErrorCodes().stream().anyMatch( errCode->{
            return errCode.longValue() == errorCode;
        });
    }

    /**
     * Builds the same one-error collection that the String constructors use, for callers that need
     * the collection without an exception.
     */
    public static ValidationErrorCollection getCollectionForSingleMessage(String message) {
        List<ValidationError> validationErrors = new ArrayList<>();

        validationErrors.add(new ValidationError(UNKNOWN_ERROR_CODE, message));

        return new ValidationErrorCollection(validationErrors);
    }
}
