/*
 * Unchecked exception type whose constructors only pass their arguments to the matching
 * RuntimeException constructors, including a public form that controls suppression and stack-trace
 * capture.
 */
package com.prirarix.pctool.crt.extension.inspect.exception;

public class CmdEchoException extends RuntimeException {
    public CmdEchoException() {
    }

    public CmdEchoException(String message) {
        super(message);
    }

    public CmdEchoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CmdEchoException(Throwable cause) {
        super(cause);
    }

    public CmdEchoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
