// Stand-in for the maker's Chromium wrapper (jfxcef): global listener for downloads of all browsers.
package com.prirarix.jfxcef.web.event.downlaad;

public interface DownloadEventListener {

    /** @return false to refuse the download */
    boolean handle(DownloadEvent event);
}
