/*
 * Keeps one shared CefWindow in a static AtomicReference, so a value set by one thread is seen by
 * all; it reads null until set.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.misc;

import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;

import java.util.concurrent.atomic.AtomicReference;

public class WindowManager {
    private WindowManager() {
    }

    private static final AtomicReference<CefWindow> CHANGE_SCENE_WINDOW = new AtomicReference<>();

    public static CefWindow getChangeSceneWindow() {
        return CHANGE_SCENE_WINDOW.get();
    }

    public static void setChangeSceneWindow(CefWindow value) {
        CHANGE_SCENE_WINDOW.set(value);
    }

}
