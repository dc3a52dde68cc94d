/*
 * IOException for a timed-out run that also keeps the text read before the timeout.
 */
package com.prirarix.pctool.crt.exception;

import java.io.IOException;

/**
 *  Execution timeout.
 */
public class RiipTimeoutException extends IOException {

    /**
     * Kept as given; getTextRead returns it unchanged.
     */
    private final String textRead;

    public RiipTimeoutException(String message, String textRead) {
        super(message);

        this.textRead = textRead;
    }

    public String getTextRead() {
        return textRead;
    }
}
