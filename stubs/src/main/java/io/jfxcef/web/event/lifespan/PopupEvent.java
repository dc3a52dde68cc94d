// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): the page asks to open a popup window.
package io.jfxcef.web.event.lifespan;

import io.jfxcef.web.event.AbstractChromeEvent;

public class PopupEvent extends AbstractChromeEvent {

    public PopupEvent(long browserId) {
        super(browserId);
    }

    @Override
    public String toString() {
        return "PopupEvent[browserId=" + getBrowserId() + "]";
    }
}
