/*
 * Loads the keyword script /riip-script/riip-keyword-script.min.js from the classpath once and
 * returns the cached text on later calls. The lazy load uses double-checked locking on the
 * AtomicReference and decodes UTF-8 through CollectJSHeaders.toString.
 */
package com.prirarix.pctool.crt.extension.inspect.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

public class KeywordJSScript {

    private KeywordJSScript() {
    }

    /**
     * Stays null until a read completes; a missing resource or an IOException leaves it null, so
     * the next call retries.
     */
    private static final AtomicReference<String> keywordScriptCache = new AtomicReference<>();

    public static String getKeywordScript() throws IOException {
        if (keywordScriptCache.get() != null) {
            return keywordScriptCache.get();
        }
        // The null check is repeated under the lock so that only one thread reads the file.
        synchronized (keywordScriptCache) {
            if (keywordScriptCache.get() == null) {
                try (InputStream resourceAsStream =
                        KeywordJSScript.class.getResourceAsStream("/riip-script/riip-keyword-script.min.js")) {
                    assert resourceAsStream != null;
                    InputStreamReader inputStreamReader =
                            new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    keywordScriptCache.set(CollectJSHeaders.toString(inputStreamReader));
                }
            }
        }
        return keywordScriptCache.get();
    }

}
