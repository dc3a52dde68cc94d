// Stand-in for the maker's Chromium wrapper (jfxcef): listener for FullScreenEvents (override handle).
package com.prirarix.jfxcef.web.event.display;

public abstract class FullScreenEventAdapter {

    public void handle(FullScreenEvent event) {
    }
}
