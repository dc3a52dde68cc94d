// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): listener for FullScreenEvents (override handle).
package io.jfxcef.web.event.display;

public abstract class FullScreenEventAdapter {

    public void handle(FullScreenEvent event) {
    }
}
