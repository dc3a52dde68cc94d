/*
 * Reads from a RandomAccessFile through the reader interface, mapping each call to the file's
 * seek, file pointer, length or DataInput read method. Every IOException, end of file included, is
 * rethrown as an unchecked ByteReaderException with the original as cause, so callers need no
 * throws clauses. Multi-byte values come in RandomAccessFile's big-endian order, and every read
 * advances the one shared file pointer that position() reports.
 */
package com.prirarix.pctool.crt.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

class FileByteReader implements RandomAccessByteReader {

    private final RandomAccessFile file;

    FileByteReader(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public void position(long newPosition) {
        try {
            // seek accepts a position past the end of the file, so the problem only shows up on
            // the next read, as an EOFException wrapped in ByteReaderException.
            file.seek(newPosition);
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public long position() {
        try {
            return file.getFilePointer();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public long size() {
        try {
            return file.length();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public byte get() {
        try {
            return file.readByte();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public int getUnsigned() {
        try {
            // read() gives the byte as 0..255 and -1 at end of file; turning -1 into an
            // EOFException makes the end reach the caller as a ByteReaderException, as with the
            // other reads, rather than as a value.
            int b = file.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public void get(byte[] data, int offset, int length) {
        try {
            // readFully throws EOFException if end of file is reached before length bytes are
            // filled.
            file.readFully(data, offset, length);
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public void get(byte[] data) {
        get(data, 0, data.length);
    }

    @Override
    public char getChar() {
        try {
            // readChar takes two bytes, high byte first, and returns them as one UTF-16 char.
            return file.readChar();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public short getShort() {
        try {
            return file.readShort();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public int getInt() {
        try {
            return file.readInt();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public long getLong() {
        try {
            return file.readLong();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public float getFloat() {
        try {
            return file.readFloat();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }

    @Override
    public double getDouble() {
        try {
            return file.readDouble();
        } catch (IOException e) {
            throw new ByteReaderException(e);
        }
    }
}
