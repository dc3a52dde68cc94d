// Stand-in for the maker's Chromium wrapper (jfxcef): the CEF browser natives. The natives (CEF, the
// Windows libraries) are absent here, so each call ends in UnsatisfiedLinkError, as on any machine
// without them.
package com.prirarix.jfxcef.jni;

/**
 * Native browser calls, addressed by browser id.
 */
public final class CefLib {

    private CefLib() {
    }

    /** Creates a browser as child window of the given native window; returns its id (0 or less: failed). */
    public static native long createBrowserAsChild(long parentWindowHandle, int x, int y, int width, int height);

    public static native void loadUrl(long browserId, String url);

    public static native void reload(long browserId);

    public static native void reloadIgnoreCache(long browserId);

    public static native void executeJavaScript(long browserId, String script);

    public static native void closeBrowser(long browserId, boolean force);

    public static native void setZoomLevel(long browserId, double zoomLevel);

    public static native void showDevTools(long browserId);

    /** Native window handle of the browser that opened this one; 0 if none. */
    public static native long getOpenerWindowHandle(long browserId);

    public static native boolean isPopup(long browserId);

    public static native boolean hasDocument(long browserId);

    public static native long getWindowHandle(long browserId);
}
