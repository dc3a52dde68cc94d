/*
 * Window states, with parse mapping an int index onto the declared constants.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

/**
 * 窗口状态
 *
 */
public enum WindowStatus {
    /**
     * 正常
     */
    NORMAL,

    /**
     * 最小化
     */
    MINIMIZED,

    /**
     * 最大化
     */
    MAXIMIZED;

    /**
     * 0, 1 and 2 give NORMAL, MINIMIZED and MAXIMIZED in declaration order; 3 or more falls back
     * to NORMAL.
     */
    public static WindowStatus parse(int val) {
        if (val >= WindowStatus.values().length) {
            return NORMAL;
        }
        return WindowStatus.values()[val];
    }
}
