package com.obnero.core.model;

/**
 * Thrown when Maven packages cannot be resolved; unchecked, so callers need no throws clause.
 */
public class DependencyResolutionException extends RuntimeException {

    public DependencyResolutionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    public DependencyResolutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
