/*
 * Unchecked exception with the same constructors as ExecutionException, including the protected
 * one, but it extends RuntimeException directly, so a catch of ExecutionException does not catch
 * it.
 */
package com.prirarix.pctool.crt.extension.inspect.exception;

public class ExecutionTimeoutException extends RuntimeException {
    public ExecutionTimeoutException() {
    }

    public ExecutionTimeoutException(String message) {
        super(message);
    }

    public ExecutionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecutionTimeoutException(Throwable cause) {
        super(cause);
    }

    protected ExecutionTimeoutException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
