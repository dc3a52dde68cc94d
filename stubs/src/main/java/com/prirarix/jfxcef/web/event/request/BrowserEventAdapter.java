// Stand-in for the maker's Chromium wrapper (jfxcef): listener for BrowserEvents (override handle).
package com.prirarix.jfxcef.web.event.request;

public abstract class BrowserEventAdapter {

    public void handle(BrowserEvent event) {
    }
}
