// Stand-in for the maker's Chromium wrapper (jfxcef): the state of one browser download.
package com.prirarix.jfxcef.jni;

/**
 * One download. State: 0 in progress, 1 finished, -1 cancelled, below -1 failed.
 */
public class DownloadItem {

    private final long id;

    private final long browserId;

    private final int state;

    private final String savePath;

    public DownloadItem(long id, long browserId, int state, String savePath) {
        this.id = id;
        this.browserId = browserId;
        this.state = state;
        this.savePath = savePath;
    }

    public long getId() {
        return id;
    }

    public long getBrowserId() {
        return browserId;
    }

    public int getState() {
        return state;
    }

    public String getSavePath() {
        return savePath;
    }

    @Override
    public String toString() {
        return "DownloadItem[id=" + id + ", browserId=" + browserId + ", state=" + state + ", savePath=" + savePath + "]";
    }
}
