// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): listener for BrowserEvents (override handle).
package io.jfxcef.web.event.request;

public abstract class BrowserEventAdapter {

    public void handle(BrowserEvent event) {
    }
}
