// Stand-in for the maker's Chromium wrapper (jfxcef): the download hub that ChromeCore hands out.
package com.prirarix.jfxcef.web.event.downlaad;

import com.prirarix.jfxcef.jni.DownloadItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the browser's download notices to the registered listeners and to the internal handler.
 */
public class ChromeDownloadHandler {

    private final List<DownloadEventListener> listeners = new CopyOnWriteArrayList<>();

    private volatile InternalDownloadHandler internalDownloadHandler;

    public void addDownloadEventListener(DownloadEventListener listener) {
        listeners.add(listener);
    }

    public void setInternalDownloadHandler(InternalDownloadHandler handler) {
        this.internalDownloadHandler = handler;
    }

    /** A download is about to start: every listener is asked; false if one refuses. */
    public boolean beforeDownload(DownloadEvent event) {
        boolean allowed = true;
        for (DownloadEventListener listener : listeners) {
            allowed &= listener.handle(event);
        }
        return allowed;
    }

    /** The download started into the given file. */
    public void downloadStarted(long browserId, long downloadId, String filePath) {
        InternalDownloadHandler handler = internalDownloadHandler;
        if (handler != null) {
            handler.onInternalDownload(browserId, downloadId, filePath);
        }
    }

    /** A download changed state. */
    public boolean downloadUpdated(DownloadItem item) {
        InternalDownloadHandler handler = internalDownloadHandler;
        return handler != null && handler.onDownloadUpdated(item);
    }
}
