// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): the page entered or left full screen.
package io.jfxcef.web.event.display;

import io.jfxcef.web.event.AbstractChromeEvent;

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
