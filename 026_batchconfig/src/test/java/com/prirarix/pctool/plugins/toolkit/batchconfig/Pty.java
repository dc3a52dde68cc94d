package com.prirarix.pctool.plugins.toolkit.batchconfig;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Linux pseudo terminal (libc posix_openpt): its slave path is a serial port to purejavacomm, its master end is
 * the device's side of the console cable.
 */
final class Pty implements AutoCloseable {

    interface LibC extends Library {
        LibC INSTANCE = (LibC) Native.loadLibrary("c", LibC.class);

        int posix_openpt(int flags);
        int grantpt(int fd);
        int unlockpt(int fd);
        String ptsname(int fd);
        int open(String path, int flags);
        int read(int fd, byte[] buffer, int count);
        int write(int fd, byte[] buffer, int count);
        int close(int fd);
    }

    private static final int O_RDWR_NOCTTY = 02 | 0400;
    private final int master = LibC.INSTANCE.posix_openpt(O_RDWR_NOCTTY);
    final String port;
    /** held open so the master end waits for the program's data instead of ending before the port is opened */
    private final int slave;

    Pty() {
        LibC.INSTANCE.grantpt(master);
        LibC.INSTANCE.unlockpt(master);
        port = LibC.INSTANCE.ptsname(master);
        slave = LibC.INSTANCE.open(port, O_RDWR_NOCTTY);
    }

    InputStream in() {
        return new InputStream() {
            @Override
            public int read() {
                byte[] b = new byte[1];
                return LibC.INSTANCE.read(master, b, 1) == 1 ? b[0] & 0xff : -1;
            }
        };
    }

    OutputStream out() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                LibC.INSTANCE.write(master, new byte[] {(byte) b}, 1);
            }
        };
    }

    @Override
    public void close() {
        LibC.INSTANCE.close(slave);
        LibC.INSTANCE.close(master);
    }
}
