// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): listener for DownloadEvents (override handle).
package io.jfxcef.web.event.downlaad;

public abstract class DownloadEventAdapter {

    public void handle(DownloadEvent event) {
    }
}
