/*
 * Unchecked exception the readers throw, carrying an IOException as its cause.
 */
package com.prirarix.pctool.crt.io;

class ByteReaderException extends RuntimeException {

    public ByteReaderException() {
    }

    public ByteReaderException(Throwable cause) {
        super(cause);
    }
}
