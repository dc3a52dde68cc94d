// Stand-in for the maker's Chromium wrapper (jfxcef): listener for ConsoleEvents (override handle).
package com.prirarix.jfxcef.web.event.display;

public abstract class ConsoleEventAdapter {

    public void handle(ConsoleEvent event) {
    }
}
