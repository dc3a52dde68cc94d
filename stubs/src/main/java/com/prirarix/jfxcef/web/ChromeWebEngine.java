// Stand-in for the maker's Chromium wrapper (jfxcef): the engine of one native CEF browser. It
// drives the browser through CefLib by browser id (natives absent here) and carries the page's
// JavaQuery calls to the Java listener and the answers back to the page.
package com.prirarix.jfxcef.web;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.event.display.ConsoleEventAdapter;
import com.prirarix.jfxcef.web.event.display.FullScreenEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryEventAdapter;
import com.prirarix.jfxcef.web.event.js.JsReturnValueListener;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventAdapter;
import com.prirarix.jfxcef.web.event.request.BrowserEventAdapter;
import com.prirarix.jfxcef.web.interfaces.IChromeWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Worker;

/**
 * Page side of JavaQuery: {@code window.javaQuery({request:'method=<m>,params=<p>', onSuccess:function(response){},
 * onFailure:function(code, message){}})} returns a query id; {@code window.javaQueryCancel(id)} withdraws it.
 * The answer is sent to the page as {@code window.__javaQueryAnswer(id, ok, ...)}.
 */
public class ChromeWebEngine {

    /** Query method by which a wrapped script of {@link #evaluateScript} hands its value back. */
    private static final String RETURN_VALUE_METHOD = "__jsReturnValue";

    protected IChromeWebView webView;

    private final LoadWorker loadWorker = new LoadWorker();

    private final ReadOnlyStringWrapper location = new ReadOnlyStringWrapper(this, "location", "");

    private final AtomicLong returnValueIds = new AtomicLong();

    private final Map<Long, JsReturnValueListener<?>> returnValueListeners = new ConcurrentHashMap<>();

    private volatile JavaQueryEventAdapter javaQueryListener;

    private volatile JavaQueryCanceledEventAdapter javaQueryCanceledListener;

    private volatile ConsoleEventAdapter consoleListener;

    private volatile FullScreenEventAdapter fullScreenListener;

    private volatile DownloadEventAdapter downloadListener;

    private volatile BrowserEventAdapter browserListener;

    private volatile PopupEventAdapter popupListener;

    private volatile String userStyleSheetLocation;

    public ChromeWebEngine(IChromeWebView webView) {
        this.webView = webView;
    }

    private long browserId() {
        IChromeWebView view = webView;
        return view == null ? -1 : view.getBrowserId();
    }

    public void load(String url) {
        location.set(url == null ? "" : url);
        loadWorker.update(Worker.State.SCHEDULED, url, null);
        CefLib.loadUrl(browserId(), url);
    }

    public void load(String url, boolean isSecure) {
        load(url);
    }

    public void loadContent(String html) {
        load("data:text/html;charset=utf-8;base64," + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
    }

    public void reload() {
        CefLib.reload(browserId());
    }

    public void goBack() {
        executeScript("history.back()");
    }

    public void goForward() {
        executeScript("history.forward()");
    }

    public void executeScript(String script) {
        CefLib.executeJavaScript(browserId(), script);
    }

    /** Runs the script; its value comes back to the listener through the JavaQuery channel. */
    public void evaluateScript(String script, JsReturnValueListener<?> listener) {
        long id = returnValueIds.incrementAndGet();
        returnValueListeners.put(id, listener);
        executeScript("(function(){var v=(function(){return eval(" + jsString(script) + ");})();"
                + "window.javaQuery({request:'method=" + RETURN_VALUE_METHOD + ",params=" + id + ":'+JSON.stringify(v===undefined?null:v)});})()");
    }

    /**
     * A query arrived from the page (the browser calls this). Values of evaluateScript go to their
     * listener; every other query goes to the JavaQuery listener.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onJavaQuery(long queryId, String request) {
        JavaQueryEvent event = new JavaQueryEvent(browserId(), queryId, request);
        if (RETURN_VALUE_METHOD.equals(event.getRequestMethod())) {
            String params = event.getRequestParams();
            int colon = params.indexOf(':');
            JsReturnValueListener listener = returnValueListeners.remove(Long.parseLong(params.substring(0, colon)));
            if (listener != null) {
                listener.onReturnValue(params.substring(colon + 1));
            }
            javaQuerySuccess(queryId, "");
            return;
        }
        JavaQueryEventAdapter listener = javaQueryListener;
        if (listener != null) {
            listener.handle(event);
        }
    }

    /** The page withdrew a query (the browser calls this). */
    public void onJavaQueryCanceled(long queryId) {
        JavaQueryCanceledEventAdapter listener = javaQueryCanceledListener;
        if (listener != null) {
            listener.handle(new JavaQueryCanceledEvent(browserId(), queryId));
        }
    }

    public void javaQuerySuccess(long queryId, String response) {
        executeScript("window.__javaQueryAnswer&&window.__javaQueryAnswer(" + queryId + ",true," + jsString(response) + ")");
    }

    public void javaQueryFailure(long queryId, int errorCode, String errorMessage) {
        executeScript("window.__javaQueryAnswer&&window.__javaQueryAnswer(" + queryId + ",false," + errorCode + ","
                + jsString(errorMessage) + ")");
    }

    public void setJavaQueryListener(JavaQueryEventAdapter queryListener) {
        this.javaQueryListener = queryListener;
    }

    public void setJavaQueryCanceledListener(JavaQueryCanceledEventAdapter listener) {
        this.javaQueryCanceledListener = listener;
    }

    public void setConsoleListener(ConsoleEventAdapter listener) {
        this.consoleListener = listener;
    }

    public void setFullScreenListener(FullScreenEventAdapter listener) {
        this.fullScreenListener = listener;
    }

    public void setDownloadListener(DownloadEventAdapter listener) {
        this.downloadListener = listener;
    }

    public void setBrowserListener(BrowserEventAdapter listener) {
        this.browserListener = listener;
    }

    public void setPopupListener(PopupEventAdapter listener) {
        this.popupListener = listener;
    }

    public void showDevTools() {
        CefLib.showDevTools(browserId());
    }

    /** Adds the style sheet at location to the page. */
    public void setUserStyleSheetLocation(String location) {
        this.userStyleSheetLocation = location;
        executeScript("(function(){var l=document.createElement('link');l.rel='stylesheet';l.href=" + jsString(location)
                + ";document.head.appendChild(l);})()");
    }

    public Worker<Void> getLoadWorker() {
        return loadWorker;
    }

    public ReadOnlyStringProperty locationProperty() {
        return location.getReadOnlyProperty();
    }

    public String getLocation() {
        return location.get();
    }

    public void dispose() {
        javaQueryListener = null;
        javaQueryCanceledListener = null;
        consoleListener = null;
        fullScreenListener = null;
        downloadListener = null;
        browserListener = null;
        popupListener = null;
        returnValueListeners.clear();
        webView = null;
    }

    /** The text as a JavaScript string literal. */
    static String jsString(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
