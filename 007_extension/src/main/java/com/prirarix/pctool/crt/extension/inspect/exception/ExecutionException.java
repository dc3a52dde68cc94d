/*
 * Unchecked exception whose constructors forward to RuntimeException; the form controlling
 * suppression and writable stack traces is protected, so only subclasses and this package can call
 * it.
 */
package com.prirarix.pctool.crt.extension.inspect.exception;

/**
 * @Description :巡检执行异常
 */
public class ExecutionException extends RuntimeException{
    public ExecutionException() {
    }

    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecutionException(Throwable cause) {
        super(cause);
    }

    protected ExecutionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
