/*
 * Loads JavaScript header and helper scripts from the classpath as UTF-8 text and exposes fixed
 * script fragments as constants, for building log collection scripts. Three headers
 * (all-header.min.js, interval-collect.min.js and inc-header.min.js) are read once and kept in
 * their own AtomicReference, guarded by double-checked locking on that reference. The other
 * getters read their resource again on every call. Every loader passes its stream through
 * toString, which the other header classes in this package also reuse.
 */
package com.prirarix.pctool.crt.extension.inspect.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * JavaScript 脚本头文件，用于日志采集
 */
public class CollectJSHeaders {
    private CollectJSHeaders() {
    }
    /**
     * Null until getCommonHeader first reads the resource in full; after that it holds the file
     * text, and no shown code resets it.
     */
    private static final AtomicReference<String> commonHeaderCache = new AtomicReference<>();
    private static final AtomicReference<String> incHeaderCache = new AtomicReference<>();
    private static final AtomicReference<String> intervalCollectHeaderCache = new AtomicReference<>();
    /**
     * Script prefix that declares the script language and interface version and sets
     * crt.Screen.Synchronous to true before any following script body runs.
     */
    public static final String CTR_JS_TAG =
            "# $language = \"JScript\"\n" + "# $interface = \"1.0\"\n"
                    + "crt.Screen.Synchronous = true;\n";
    /**
     * JavaScript expression that yields the device prompt. It sends a carriage return, reads up to
     * the first '#' with timeout 5, then keeps reading '#'-terminated chunks with timeout 1 until
     * one comes back empty, and returns the last line of all text read with surrounding whitespace
     * trimmed. For example, if the first read returns "\r\nRouter", r becomes "\r\nRouter#", the
     * next read is empty, and splitting on line breaks leaves "Router#". Any script error returns
     * "#".
     */
    public static final String INVOKE_HOST_NAME =
            "(function(){try{crt.Screen.Send(\"\\r\");for(var r=crt.Screen.ReadString(\"#\",5)+\"#\";;){var e=crt.Screen.ReadString(\"#\",1);if(\"\"===e)break;r+=e+\"#\"}var n=r.split(/[\\r\\n]+/);return(r=n[n.length-1]).replace(/(^\\s+)|(\\s+$)/g,\"\")}catch(r){return\"#\"}})()";
    /**
     * Statement with a trailing newline so it can be appended to a script;
     * checkAndRunIntervalQueue must already be defined earlier in the generated script.
     */
    public static final String CMD_CHECK_AND_RUN_INTERVAL_QUEUE = "checkAndRunIntervalQueue();\n";

    public static final String CMD_FINAL_CHECK_AND_RUN_INTERVAL_QUEUE =
            "finalCheckAndRunIntervalQueue();\n";

    public static String getCommonHeader() throws IOException {
        // Lock-free fast path once the cache is filled.
        if (commonHeaderCache.get() != null) {
            return commonHeaderCache.get();
        }
        // Locks on the cache object itself. The second null check stops a thread that waited here
        // from reading the file again after another thread has already filled the cache.
        synchronized (commonHeaderCache) {
            if (commonHeaderCache.get() == null) {
                // try-with-resources closes the stream after the text is read, because toString
                // closes nothing itself.
                try (InputStream resourceAsStream = CollectJSHeaders.class
                        .getResourceAsStream("/collect-script/all-header.min.js")) {
                    // A missing resource makes getResourceAsStream return null. With assertions
                    // enabled this fails here with AssertionError; otherwise the InputStreamReader
                    // constructor throws NullPointerException. In both cases the cache stays null,
                    // so the next call tries again.
                    assert resourceAsStream != null;
                    InputStreamReader inputStreamReader =
                            new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    // The cache is set only after the whole file has been read, so an IOException
                    // partway through leaves it null and reaches the caller.
                    commonHeaderCache.set(CollectJSHeaders.toString(inputStreamReader));
                }

            }
        }
        return commonHeaderCache.get();
    }

    /**
     * {@link #getCommonHeader()} for callers that cannot handle IOException (the older name).
     */
    public static String getCommomHeader() {
        try {
            return getCommonHeader();
        } catch (IOException e) {
            // Keeps the original IOException as the cause, so callers that cannot declare
            // IOException still get the failure reason.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Same one-time lazy load as getCommonHeader, using its own cache and lock, for the minified
     * interval collection script.
     */
    public static String getIntervalCollectHeader() throws IOException {
        if (intervalCollectHeaderCache.get() != null) {
            return intervalCollectHeaderCache.get();
        }
        synchronized (intervalCollectHeaderCache) {
            if (intervalCollectHeaderCache.get() == null) {
                try (InputStream resourceAsStream = CollectJSHeaders.class
                        .getResourceAsStream("/collect-script/interval-collect.min.js")) {
                    assert resourceAsStream != null;
                    InputStreamReader inputStreamReader =
                            new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    intervalCollectHeaderCache.set(CollectJSHeaders.toString(inputStreamReader));
                }
            }
        }
        return intervalCollectHeaderCache.get();
    }

    /**
     * Reads the unminified interval-collect.js again on every call, with nothing cached.
     */
    public static String getCrtIntervalCollectHeader() throws IOException {
        try (InputStream resourceAsStream = CollectJSHeaders.class
                .getResourceAsStream("/collect-script/interval-collect.js")) {
            assert resourceAsStream != null;
            InputStreamReader inputStreamReader =
                    new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
            return CollectJSHeaders.toString(inputStreamReader);
        }
    }

    /**
     * 这个头可以放在脚本的开头，专门给inc文件使用
     */
    public static String getIncHeader() throws IOException {
        if (incHeaderCache.get() != null) {
            return incHeaderCache.get();
        }
        synchronized (incHeaderCache) {
            if (incHeaderCache.get() == null) {
                try (InputStream resourceAsStream = CollectJSHeaders.class
                        .getResourceAsStream("/collect-script/inc-header.min.js")) {
                    assert resourceAsStream != null;
                    InputStreamReader inputStreamReader =
                            new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    incHeaderCache.set(CollectJSHeaders.toString(inputStreamReader));
                }
            }
        }
        return incHeaderCache.get();
    }

    /**
     * Uncached, like getCrtIntervalCollectHeader: each call reads inc-header-crt.js from the
     * classpath again.
     */
    public static String getCrtIncHeader() throws IOException {
        try (InputStream resourceAsStream = CollectJSHeaders.class
                .getResourceAsStream("/collect-script/inc-header-crt.js")) {
            assert resourceAsStream != null;
            InputStreamReader inputStreamReader =
                    new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
            return CollectJSHeaders.toString(inputStreamReader);
        }
    }

    public static String getCrtCommonHeader() throws IOException {
        try (InputStream resourceAsStream = CollectJSHeaders.class.getResourceAsStream("/collect-script/all-header-crt.js")) {
            assert resourceAsStream != null;
            InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
            return CollectJSHeaders.toString(inputStreamReader);
        }
    }

    public static String getJdbcHeader() throws IOException {
        try (InputStream resourceAsStream = CollectJSHeaders.class.getResourceAsStream("/collect-script/jdbc-header.min.js")) {
            assert resourceAsStream != null;
            InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
            return CollectJSHeaders.toString(inputStreamReader);
        }
    }

    public static String getXShellHeader() throws IOException {
        try (InputStream resourceAsStream = CollectJSHeaders.class.getResourceAsStream("/collect-script/xshell-header.js")) {
            assert resourceAsStream != null;
            InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
            return CollectJSHeaders.toString(inputStreamReader);
        }
    }

    /**
     * Drains the reader into one string in chunks of up to 1024 chars and leaves the reader open.
     * For example, a 2500-char file is read as 1024, 1024 and 452 chars, after which read returns
     * -1 and the loop ends.
     */
    public static String toString(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] chars = new char[1024];
        int len;
        while (-1 != (len = reader.read(chars))) {
            // Only the first len chars of the buffer are valid, because a read can fill less than
            // the whole buffer.
            sb.append(chars, 0, len);
        }
        return sb.toString();
    }
}
