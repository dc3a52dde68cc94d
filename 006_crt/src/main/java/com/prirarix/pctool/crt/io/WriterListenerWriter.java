/*
 * Writes characters through to a wrapped Writer, then hands the same char range to every
 * registered listener so other code can watch the output. Changes to the listener list and the
 * notifications are both done while synchronized on the list.
 */
package com.prirarix.pctool.crt.io;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class WriterListenerWriter extends Writer {

    private final Writer writer;

    private final List<Listener> listeners = new ArrayList<>();

    public WriterListenerWriter(Writer writer) {
        // super(writer) makes the wrapped writer this Writer's lock object.
        super(writer);
        this.writer = writer;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Listeners are called only after the wrapped write returns; if that write throws, none of
        // them are called.
        writer.write(cbuf, off, len);
        synchronized (listeners) {
            for (Listener listener: listeners) {
                listener.notifyWriting(cbuf, off, len);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    public boolean addListener(Listener listener) {
        synchronized (listeners) {
            return listeners.add(listener);
        }
    }

    public boolean removeListener(Listener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    /**
     * Receives the caller's own array, not a copy, with the offset and length that were written.
     */
    public interface Listener {

        void notifyWriting(char[] cbuf, int off, int len);
    }
}
