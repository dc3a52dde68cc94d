/*
 * IOException subtype for errors while receiving data. Its constructors only forward the message
 * and cause to the superclass.
 */
package com.prirarix.pctool.crt.exception;

import java.io.IOException;

/**
 *  Receive error.
 */
public class RiipReceiveException extends IOException {
    public RiipReceiveException() {
        super();
    }

    public RiipReceiveException(String message) {
        super(message);
    }

    public RiipReceiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public RiipReceiveException(Throwable cause) {
        super(cause);
    }
}
