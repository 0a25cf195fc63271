/*
 * Holds a list of validation errors, finds one by code and joins them all into text.
 */
package com.obnero.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ValidationErrorCollection {

    private List<ValidationError> errors;

    public List<ValidationError> getErrors() {
        return errors;
    }

    public Optional<ValidationError> getError(long errorCode){
        if (getErrors() == null) return Optional.empty();
        // Returns the first error whose code matches, or an empty Optional when there are no
        // errors or no match.
        return getErrors().stream().filter(e->e.getErrorCode()==errorCode).findFirst();
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }


    /**
     * Leaves errors null. getError and toString treat that as no errors.
     */
    public ValidationErrorCollection()
    {
    }

    /**
     * Copies the given list into a new ArrayList, so later changes to the caller's list are not
     * seen. setErrors, by contrast, keeps the list it is given.
     */
    public ValidationErrorCollection(List<ValidationError> errors) {
        this.errors = new ArrayList<>();
        this.errors.addAll(errors);
    }

    @Override
    public String toString() {
        // Writes one "code:message" line per error. For example, code -99999 with message "bad
        // input" gives "-99999:bad input\n". With no errors it gives "".
        StringBuilder allValidationErrorsCombined = new StringBuilder();
        if (errors != null) {
            errors.forEach(validationError -> {
                allValidationErrorsCombined.append(validationError.getErrorCode());
                allValidationErrorsCombined.append(":");
                allValidationErrorsCombined.append(validationError.getMessage());
                allValidationErrorsCombined.append("\n");
            });
        }
        return allValidationErrorsCombined.toString();
    }
}
