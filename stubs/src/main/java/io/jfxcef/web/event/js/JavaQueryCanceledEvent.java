// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): the page withdrew a JavaQuery call.
package io.jfxcef.web.event.js;

import io.jfxcef.web.event.AbstractChromeEvent;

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
