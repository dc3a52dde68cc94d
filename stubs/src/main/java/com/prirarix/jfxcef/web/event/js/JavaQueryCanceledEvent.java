// Stand-in for the maker's Chromium wrapper (jfxcef): the page withdrew a JavaQuery call.
package com.prirarix.jfxcef.web.event.js;

import com.prirarix.jfxcef.web.event.AbstractChromeEvent;

public class JavaQueryCanceledEvent extends AbstractChromeEvent {

    private final long queryId;

    public JavaQueryCanceledEvent(long browserId, long queryId) {
        super(browserId);
        this.queryId = queryId;
    }

    public long getQueryId() {
        return queryId;
    }
}
