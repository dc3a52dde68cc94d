// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): listener for JavaQueryEvents (override handle).
package io.jfxcef.web.event.js;

public abstract class JavaQueryEventAdapter {

    public void handle(JavaQueryEvent event) {
    }
}
