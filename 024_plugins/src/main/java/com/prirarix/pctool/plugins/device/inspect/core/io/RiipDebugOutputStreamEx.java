/*
 * Byte buffer that clears itself whenever it is drained, so writeTo and toString return only the
 * bytes written since the last drain.
 */
package com.prirarix.pctool.plugins.device.inspect.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Riip调试输出流，写出或转为字符串后清空缓冲区
 */
public class RiipDebugOutputStreamEx extends ByteArrayOutputStream {
    public RiipDebugOutputStreamEx(int size) {
        super(size);
    }

    @Override
    public synchronized void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        // Copy and reset run under one lock, so no concurrent write can be lost between them.
        super.reset();
    }

    @Override
    public synchronized String toString() {
        String str = super.toString();
        super.reset();
        return str;
    }
}
