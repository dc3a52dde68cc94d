/*
 * Loads the header script /riip-script/riip-header.min.js from the classpath once and serves the
 * cached text afterwards. getCommonHeader uses double-checked locking on its AtomicReference and
 * reads the stream as UTF-8 through CollectJSHeaders.toString.
 */
package com.prirarix.pctool.crt.extension.inspect.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

public class RiipJSHeaders {

    private RiipJSHeaders() {
    }

    /**
     * Null until the first full read; a failed or missing read leaves it null, so a later call
     * retries.
     */
    private static final AtomicReference<String> riipCommonHeaderCache = new AtomicReference<>();

    public static String getCommonHeader() throws IOException {
        if (riipCommonHeaderCache.get() != null) {
            return riipCommonHeaderCache.get();
        }
        // The second null check under the lock prevents a repeated load by threads that were
        // waiting for it.
        synchronized (riipCommonHeaderCache) {
            if (riipCommonHeaderCache.get() == null) {
                try (InputStream resourceAsStream =
                        RiipJSHeaders.class.getResourceAsStream("/riip-script/riip-header.min.js")) {
                    assert resourceAsStream != null;
                    InputStreamReader inputStreamReader =
                            new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    riipCommonHeaderCache.set(CollectJSHeaders.toString(inputStreamReader));
                }
            }
        }
        return riipCommonHeaderCache.get();
    }
}
