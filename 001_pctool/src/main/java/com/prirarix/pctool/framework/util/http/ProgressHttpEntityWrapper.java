/*
 * Wraps an outgoing HTTP entity so that, as its body is written, the share of bytes sent is
 * reported to a ProgressCallback as a whole percentage. A callback that returns false stops the
 * transfer by throwing.
 */
package com.prirarix.pctool.framework.util.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntityWrapper extends HttpEntityWrapper {
    private final ProgressCallback progressCallback;
    private int lastProgress = 0;

    public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback) {
        super(entity);
        this.progressCallback = progressCallback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Reuses the stream if it is already a progress stream, so bytes are not counted twice.
        wrappedEntity.writeTo(out instanceof ProgressFilterOutputStream ? out : new ProgressFilterOutputStream(out, getContentLength()));
    }

    private class ProgressFilterOutputStream extends FilterOutputStream {
        private final long totalBytes;
        private long transferred = 0;

        ProgressFilterOutputStream(OutputStream out, long totalBytes) {
            super(out);
            this.totalBytes = totalBytes;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            progress();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            progress();
        }

        private void progress() {
            // Truncates to an integer; for example, 512 of 2048 bytes gives 25.
            int val = (int) (transferred / (float) totalBytes * 100);
            // The callback runs only when the whole percentage changes; lastProgress belongs to
            // the outer entity, so it carries over between writeTo calls.
            if (val == lastProgress) {
                return;
            }
            lastProgress = val;
            if (!progressCallback.progress(val)) {
                // Unchecked, so it ends the write midway.
                throw new CancellationException();
            }
        }
    }
}
