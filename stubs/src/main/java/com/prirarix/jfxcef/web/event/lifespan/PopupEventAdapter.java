// Stand-in for the maker's Chromium wrapper (jfxcef): listener for PopupEvents (override handle).
package com.prirarix.jfxcef.web.event.lifespan;

public abstract class PopupEventAdapter {

    public void handle(PopupEvent event) {
    }
}
