// Stand-in for the maker's Chromium wrapper (jfxcef): listener for DownloadEvents (override handle).
package com.prirarix.jfxcef.web.event.downlaad;

public abstract class DownloadEventAdapter {

    public void handle(DownloadEvent event) {
    }
}
