/*
 * Unchecked exception with a message; as a NullPointerException subtype, handlers for that type
 * also catch it.
 */
package com.prirarix.pctool.crt.extension.log.exception;

public class CmdNotFoundException extends NullPointerException{
    public CmdNotFoundException(String message) {
        super(message);
    }
}
