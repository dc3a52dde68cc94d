// Stand-in for the maker's Chromium wrapper (jfxcef): a page console message.
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.AbstractChromeEvent;

public class ConsoleEvent extends AbstractChromeEvent {

    private final String message;

    public ConsoleEvent(long browserId, String message) {
        super(browserId);
        this.message = message;
    }

    @Override
    public String toString() {
        return "ConsoleEvent[" + message + "]";
    }
}
