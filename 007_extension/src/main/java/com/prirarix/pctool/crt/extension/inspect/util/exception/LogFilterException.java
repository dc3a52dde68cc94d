/*
 * A checked exception that carries only a text message, passed to its single constructor.
 */
package com.prirarix.pctool.crt.extension.inspect.util.exception;

public class LogFilterException extends Exception {
    public LogFilterException(String message) {
        super(message);
    }
}
