/*
 * Checked IOException subtype for a connection that was closed or interrupted. Its four
 * constructors pass the message and cause straight to IOException, so a catch of IOException also
 * catches it.
 */
package com.prirarix.pctool.crt.exception;

import java.io.IOException;

/**
 *  Connect unexpectedly closed or connection interrupted.
 */
public class RiipConnectInterruptException extends IOException {
    public RiipConnectInterruptException() {
        super();
    }

    public RiipConnectInterruptException(String s) {
        super(s);
    }

    public RiipConnectInterruptException(String message, Throwable cause) {
        super(message, cause);
    }

    public RiipConnectInterruptException(Throwable cause) {
        super(cause);
    }
}
