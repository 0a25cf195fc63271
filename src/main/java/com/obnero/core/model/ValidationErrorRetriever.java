/*
 * Gets a validation error, or an exception ready to throw, from a code and extra arguments.
 */
package com.obnero.core.model;

public interface ValidationErrorRetriever {
    public ValidationError getValidationError(long errorCode, Object... args);

    public ValidationException prepareValidationException(long errorCode, Object... args);
}
