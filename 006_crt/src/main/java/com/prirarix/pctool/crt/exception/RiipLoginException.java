/*
 * IOException subtype for failed logins, such as a wrong password. Its constructors hand the
 * message and cause straight to IOException.
 */
package com.prirarix.pctool.crt.exception;

import java.io.IOException;

/**
 * Wrong password and other login related exceptions.
 */
public class RiipLoginException extends IOException {
    public RiipLoginException() {
        super();
    }

    public RiipLoginException(String message) {
        super(message);
    }

    public RiipLoginException(Throwable cause) {
        super(cause);
    }

    public RiipLoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
