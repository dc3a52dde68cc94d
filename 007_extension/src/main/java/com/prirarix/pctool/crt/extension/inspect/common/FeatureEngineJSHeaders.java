/*
 * Loads the feature engine script /feature-script/feature-engine.min.js from the classpath once
 * and gives the same text to every later caller. getHeader uses double-checked locking on its
 * AtomicReference and decodes the file as UTF-8 through CollectJSHeaders.toString.
 */
package com.prirarix.pctool.crt.extension.inspect.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * JavaScript 脚本头文件
 */
public class FeatureEngineJSHeaders {

    private FeatureEngineJSHeaders() {
    }

    /**
     * Null until the first complete read; if the resource is missing or the read fails, it stays
     * null, so the next call tries again.
     */
    private static final AtomicReference<String> featureEngineHeaderCache = new AtomicReference<>();

    public static String getHeader() throws IOException {
        if (featureEngineHeaderCache.get() != null) {
            return featureEngineHeaderCache.get();
        }
        // The second null check inside the lock stops threads that were waiting here from loading
        // the file again.
        synchronized (featureEngineHeaderCache) {
            if (featureEngineHeaderCache.get() == null) {
                try (InputStream resourceAsStream =
                        FeatureEngineJSHeaders.class.getResourceAsStream("/feature-script/feature-engine.min.js")) {
                    assert resourceAsStream != null;
                    InputStreamReader inputStreamReader =
                            new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    featureEngineHeaderCache.set(CollectJSHeaders.toString(inputStreamReader));
                }
            }
        }
        return featureEngineHeaderCache.get();
    }
}
