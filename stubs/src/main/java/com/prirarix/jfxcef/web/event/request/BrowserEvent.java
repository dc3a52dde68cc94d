// Stand-in for the maker's Chromium wrapper (jfxcef): the browser is about to navigate.
package com.prirarix.jfxcef.web.event.request;

import com.prirarix.jfxcef.web.event.AbstractChromeEvent;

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
