// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): the browser is about to navigate.
package io.jfxcef.web.event.request;

import io.jfxcef.web.event.AbstractChromeEvent;

public class BrowserEvent extends AbstractChromeEvent {

    private final String url;

    public BrowserEvent(long browserId, String url) {
        super(browserId);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "BrowserEvent[url=" + url + "]";
    }
}
