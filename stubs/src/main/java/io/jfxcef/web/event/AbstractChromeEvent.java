// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): common part of the browser events.
package io.jfxcef.web.event;

/**
 * A browser event; a handler consumes it to stop the browser's default action.
 */
public abstract class AbstractChromeEvent {

    private final long browserId;

    private boolean consumed;

    protected AbstractChromeEvent(long browserId) {
        this.browserId = browserId;
    }

    public long getBrowserId() {
        return browserId;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
