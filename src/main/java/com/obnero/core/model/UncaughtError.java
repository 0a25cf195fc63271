/*
 * Plain bean pairing an error id with stack trace text. The empty constructor and setters let a
 * serializer build one empty and fill it field by field.
 */
package com.obnero.core.model;

public class UncaughtError {

    private String errorId;
    private String stackTrace;

    public UncaughtError(){
        //empty
    }
    public UncaughtError(String errorId, String stackTrace) {
        this.errorId = errorId;
        this.stackTrace = stackTrace;
    }

    public String getErrorId() {
        return errorId;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
