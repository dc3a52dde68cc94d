// Stand-in for the maker's Chromium wrapper (jfxcef): follows the downloads the browser runs itself.
package com.prirarix.jfxcef.web.event.downlaad;

import com.prirarix.jfxcef.jni.DownloadItem;

public abstract class InternalDownloadHandler {

    /** A download changed state (see {@link DownloadItem#getState()}); false: the update was skipped. */
    public abstract boolean onDownloadUpdated(DownloadItem item);

    /** The browser started a download into the given file. */
    public abstract void onInternalDownload(long browserId, long downloadId, String filePath);
}
