/*
 * Reads a text file line by line, keeping the public eof flag current so a script can loop while
 * it is false.
 */
package com.prirarix.pctool.crt.scripting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

class LineReader implements AutoCloseable {

    private final BufferedReader reader;
    private final Iterator<String> lineIterator;

    public boolean eof;

    LineReader(File file, Charset charset) throws FileNotFoundException {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        lineIterator = reader.lines().iterator();
        // eof is computed eagerly, so an empty file starts with eof true.
        eof = !lineIterator.hasNext();
    }

    /**
     * Returns "" once eof is true. For a two-line file, the second call returns line two and sets
     * eof.
     */
    public String readLine() {
        try {
            if (eof) {
                return "";
            }
            return lineIterator.next();
        } finally {
            eof = !lineIterator.hasNext();
        }
    }

    @Override
    public void close() throws Exception {
        reader.close();
    }

    public void closeStream() throws Exception {
        reader.close();
    }
}
