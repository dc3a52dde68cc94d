package com.prirarix.pctool.crt.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Keeps the text a collect task received from the device (debug output); toString() gives it back.
 */
public class RiipDebugOutputStream extends ByteArrayOutputStream {

    @Override
    public synchronized String toString() {
        return toString(Charset.defaultCharset());
    }
}
