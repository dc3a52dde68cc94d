package com.prirarix.pctool.crt.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's answer to each recorded command while command debugging is on (see RiipSendCache).
 */
public final class RiipReadCache {

    public static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private RiipReadCache() {
    }
}
