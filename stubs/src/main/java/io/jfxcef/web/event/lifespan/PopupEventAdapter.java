// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): listener for PopupEvents (override handle).
package io.jfxcef.web.event.lifespan;

public abstract class PopupEventAdapter {

    public void handle(PopupEvent event) {
    }
}
