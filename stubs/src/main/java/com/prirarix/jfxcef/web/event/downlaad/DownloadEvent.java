// Stand-in for the maker's Chromium wrapper (jfxcef): a download the browser is about to start.
package com.prirarix.jfxcef.web.event.downlaad;

import com.prirarix.jfxcef.web.event.AbstractChromeEvent;

public class DownloadEvent extends AbstractChromeEvent {

    private final long downloadId;

    private final String url;

    private final String suggestedName;

    public DownloadEvent(long browserId, long downloadId, String url, String suggestedName) {
        super(browserId);
        this.downloadId = downloadId;
        this.url = url;
        this.suggestedName = suggestedName;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getUrl() {
        return url;
    }

    public String getSuggestedName() {
        return suggestedName;
    }

    @Override
    public String toString() {
        return "DownloadEvent[downloadId=" + downloadId + ", url=" + url + ", suggestedName=" + suggestedName + "]";
    }
}
