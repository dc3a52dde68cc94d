// Stand-in for the maker's Chromium wrapper (jfxcef): the page asks to open a popup window.
package com.prirarix.jfxcef.web.event.lifespan;

import com.prirarix.jfxcef.web.event.AbstractChromeEvent;

public class PopupEvent extends AbstractChromeEvent {

    public PopupEvent(long browserId) {
        super(browserId);
    }

    @Override
    public String toString() {
        return "PopupEvent[browserId=" + getBrowserId() + "]";
    }
}
