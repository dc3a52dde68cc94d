/*
 * IOException subtype raised when the agent cannot be reached. Each constructor forwards its
 * message and cause unchanged to IOException.
 */
package com.prirarix.pctool.crt.exception;

import java.io.IOException;

/**
 *  Cannot connect to the agent.
 */
public class RiipConnectionException extends IOException {
    public RiipConnectionException() {
        super();
    }

    public RiipConnectionException(String s) {
        super(s);
    }

    public RiipConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public RiipConnectionException(Throwable cause) {
        super(cause);
    }
}
