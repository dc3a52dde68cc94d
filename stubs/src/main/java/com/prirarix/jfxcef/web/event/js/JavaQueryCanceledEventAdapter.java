// Stand-in for the maker's Chromium wrapper (jfxcef): listener for JavaQueryCanceledEvents (override handle).
package com.prirarix.jfxcef.web.event.js;

public abstract class JavaQueryCanceledEventAdapter {

    public void handle(JavaQueryCanceledEvent event) {
    }
}
