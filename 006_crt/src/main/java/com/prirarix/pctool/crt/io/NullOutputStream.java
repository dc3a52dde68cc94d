/*
 * OutputStream that discards every byte written and never throws, for places where output must be
 * dropped.
 */
package com.prirarix.pctool.crt.io;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) {

    }

    @Override
    public void write(byte[] b) {

    }

    @Override
    public void write(byte[] b, int off, int len) {

    }
}
