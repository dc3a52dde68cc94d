// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): listener for JavaQueryCanceledEvents (override handle).
package io.jfxcef.web.event.js;

public abstract class JavaQueryCanceledEventAdapter {

    public void handle(JavaQueryCanceledEvent event) {
    }
}
