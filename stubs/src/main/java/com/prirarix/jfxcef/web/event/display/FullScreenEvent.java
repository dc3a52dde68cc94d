// Stand-in for the maker's Chromium wrapper (jfxcef): the page entered or left full screen.
package com.prirarix.jfxcef.web.event.display;

import com.prirarix.jfxcef.web.event.AbstractChromeEvent;

public class FullScreenEvent extends AbstractChromeEvent {

    private final boolean fullScreen;

    public FullScreenEvent(long browserId, boolean fullScreen) {
        super(browserId);
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
