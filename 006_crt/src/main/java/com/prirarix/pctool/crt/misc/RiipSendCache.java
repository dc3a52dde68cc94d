package com.prirarix.pctool.crt.misc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Commands sent to the device while command debugging ("-Dcommand-debug=debug") records them;
 * STOP ends the recording.
 */
public final class RiipSendCache {

    public static final List<Object> CACHE = new CopyOnWriteArrayList<>();

    private static volatile boolean STOP = false;

    private RiipSendCache() {
    }

    public static boolean isSTOP() {
        return STOP;
    }

    public static void setSTOP(boolean stop) {
        STOP = stop;
    }
}
