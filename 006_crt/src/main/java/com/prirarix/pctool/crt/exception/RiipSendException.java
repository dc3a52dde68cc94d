/*
 * IOException subtype for errors while sending data. The constructors pass the message and cause
 * through unchanged.
 */
package com.prirarix.pctool.crt.exception;

import java.io.IOException;

/**
 *  Send error.
 */
public class RiipSendException extends IOException {
    public RiipSendException() {
        super();
    }

    public RiipSendException(String message) {
        super(message);
    }

    public RiipSendException(String message, Throwable cause) {
        super(message, cause);
    }

    public RiipSendException(Throwable cause) {
        super(cause);
    }
}
