package com.prirarix.pctool.common.util.lang;

/**
 * System calls used after large objects (class loaders, web views, windows) are released.
 */
public class SystemExt {

    private SystemExt() {
    }

    public static void gc() {
        System.gc();
    }
}
