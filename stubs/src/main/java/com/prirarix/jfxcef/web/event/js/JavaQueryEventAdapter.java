// Stand-in for the maker's Chromium wrapper (jfxcef): listener for JavaQueryEvents (override handle).
package com.prirarix.jfxcef.web.event.js;

public abstract class JavaQueryEventAdapter {

    public void handle(JavaQueryEvent event) {
    }
}
