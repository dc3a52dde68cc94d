// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): a page's JavaQuery call to Java.
package io.jfxcef.web.event.js;

import io.jfxcef.web.event.AbstractChromeEvent;

/**
 * A query sent by the page: the request text has the form {@code method=<method>,params=<params>}.
 * The answer goes back through the engine's javaQuerySuccess/javaQueryFailure with this query id.
 */
public class JavaQueryEvent extends AbstractChromeEvent {

    private static final String METHOD = "method=";

    private static final String PARAMS = ",params=";

    private final long queryId;

    private final String request;

    public JavaQueryEvent(long browserId, long queryId, String request) {
        super(browserId);
        this.queryId = queryId;
        this.request = request;
    }

    public long getQueryId() {
        return queryId;
    }

    public String getRequest() {
        return request;
    }

    /** The text between {@code method=} and {@code ,params=}; the whole request if it has another form. */
    public String getRequestMethod() {
        if (request == null || !request.startsWith(METHOD)) {
            return request;
        }
        int end = request.indexOf(PARAMS);
        return end < 0 ? request.substring(METHOD.length()) : request.substring(METHOD.length(), end);
    }

    /** The text after {@code ,params=}; null if the request carries none. */
    public String getRequestParams() {
        if (request == null || !request.startsWith(METHOD)) {
            return null;
        }
        int start = request.indexOf(PARAMS);
        return start < 0 ? null : request.substring(start + PARAMS.length());
    }

    @Override
    public String toString() {
        return "JavaQueryEvent[browserId=" + getBrowserId() + ", queryId=" + queryId + ", request=" + request + "]";
    }
}
