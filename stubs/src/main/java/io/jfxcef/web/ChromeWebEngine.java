// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): the engine
// of a ChromeWebView. It hands on to the JavaFX WebEngine and carries the page's JavaQuery calls to
// the Java listener and the answers back to the page. (JavaFX sits on the class path, so its webkit
// page internals are reachable: they tell when a new page starts and when a load was stopped.)
package io.jfxcef.web;

import io.jfxcef.web.event.display.FullScreenEventAdapter;
import io.jfxcef.web.event.downlaad.DownloadEvent;
import io.jfxcef.web.event.downlaad.DownloadEventAdapter;
import io.jfxcef.web.event.js.JavaQueryCanceledEvent;
import io.jfxcef.web.event.js.JavaQueryCanceledEventAdapter;
import io.jfxcef.web.event.js.JavaQueryEvent;
import io.jfxcef.web.event.js.JavaQueryEventAdapter;
import io.jfxcef.web.event.lifespan.PopupEvent;
import io.jfxcef.web.event.lifespan.PopupEventAdapter;
import io.jfxcef.web.event.request.BrowserEvent;
import io.jfxcef.web.event.request.BrowserEventAdapter;

import com.sun.javafx.webkit.Accessor;
import com.sun.webkit.LoadListenerClient;
import com.sun.webkit.WebPage;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.stage.Stage;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page side of JavaQuery (defined in every page this engine shows):
 * {@code var id = window.javaQuery({request:'method=<m>,params=<p>', persistent:false,
 * onSuccess:function(response){}, onFailure:function(code, message){}})}; instead of {@code request} the page may
 * give {@code method} and {@code params} (a non-string params is sent as JSON). {@code window.javaQueryCancel(id)}
 * withdraws a query. Each query reaches the JavaQuery listener as a {@link JavaQueryEvent}; the listener's
 * {@link #javaQuerySuccess}/{@link #javaQueryFailure} call runs the page callback (always later, on the JavaFX
 * thread). A persistent query may be answered with success more than once.
 */
public class ChromeWebEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeWebEngine.class);

    private static final AtomicLong BROWSER_IDS = new AtomicLong();

    private static final String BRIDGE_NAME = "__jfxcefBridge";

    private static final String BRIDGE_SCRIPT = "(function(){"
            + "if(window.javaQuery&&window.javaQuery.__jfxcef){return;}"
            + "var b=window." + BRIDGE_NAME + ",pending={};"
            + "window.javaQuery=function(q){"
            + "var r=q.request;"
            + "if(r===undefined||r===null){var p=q.params;"
            + "if(p!==undefined&&p!==null&&typeof p!=='string'){p=JSON.stringify(p);}"
            + "r='method='+q.method+',params='+(p===undefined||p===null?'':p);}"
            + "var id=Number(b.nextId());pending[id]=q;b.query(String(id),String(r));return id;};"
            + "window.javaQuery.__jfxcef=true;"
            + "window.javaQueryCancel=function(id){if(pending[id]){delete pending[id];b.cancel(String(id));}};"
            + "window.__javaQueryAnswer=function(id,ok,a,m){var q=pending[id];if(!q){return;}"
            + "if(!ok||!q.persistent){delete pending[id];}"
            + "if(ok){if(q.onSuccess){q.onSuccess(a);}}else if(q.onFailure){q.onFailure(a,m);}};"
            + "})()";

    private final WebEngine engine;

    private final long browserId = BROWSER_IDS.incrementAndGet();

    private final AtomicLong queryIds = new AtomicLong();

    /** Held here: the page keeps only a weak reference to it. */
    private final JavaQueryBridge bridge = new JavaQueryBridge();

    // read by 005 Browser (by reflection) for its back/forward buttons
    private boolean canGoBack;

    private boolean canGoForward;

    /** Page loads started so far; a stopped load with no start after it was not replaced. */
    private int pageStarts;

    /** The load a browser listener refused (stopped here, not by WebView). */
    private String refusedUrl;

    private volatile JavaQueryEventAdapter javaQueryListener;

    private volatile JavaQueryCanceledEventAdapter javaQueryCanceledListener;

    private volatile FullScreenEventAdapter fullScreenListener;

    private volatile DownloadEventAdapter downloadListener;

    private volatile BrowserEventAdapter browserListener;

    private volatile PopupEventAdapter popupListener;

    ChromeWebEngine(WebEngine engine) {
        this.engine = engine;
        WebPage page = Accessor.getPageFor(engine);
        page.addLoadListenerClient(new LoadListenerClient() {

            @Override
            public void dispatchLoadEvent(long frame, int state, String url, String contentType, double progress, int errorCode) {
                if (frame != page.getMainFrame()) {
                    return;
                }
                if (state == PAGE_STARTED) {
                    pageStarts++;
                } else if (state == LOAD_STOPPED) {
                    loadStopped(url);
                }
            }

            @Override
            public void dispatchResourceLoadEvent(long frame, int state, String url, String contentType, double progress,
                    int errorCode) {
                // the first resource of a new document starts while it is parsed: define javaQuery before
                // the page's own scripts run
                if (state == RESOURCE_STARTED && frame == page.getMainFrame()) {
                    installBridge();
                }
            }
        });
        // the document is ready (for pages without resources) and loaded
        engine.documentProperty().addListener(observable -> installBridge());
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                installBridge();
            }
        });
        WebHistory history = engine.getHistory();
        history.currentIndexProperty().addListener(observable -> updateHistoryFlags());
        history.getEntries().addListener((javafx.collections.ListChangeListener<WebHistory.Entry>) change -> updateHistoryFlags());
        engine.locationProperty().addListener((observable, oldUrl, newUrl) -> beforeBrowse(newUrl));
        engine.setCreatePopupHandler(features -> createPopup());
    }

    /**
     * WebView stops a page load it cannot show (an attachment, a file type it does not render); a load
     * stopped for another reason is followed at once by the next page start, or was stopped here.
     */
    private void loadStopped(String url) {
        if (url != null && url.equals(refusedUrl)) {
            refusedUrl = null;
            return;
        }
        int starts = pageStarts;
        Platform.runLater(() -> {
            if (starts == pageStarts && url != null && !url.isEmpty()) {
                String path = url.split("[?#]", 2)[0];
                download(url, URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
            }
        });
    }

    private void installBridge() {
        try {
            JSObject window = (JSObject) engine.executeScript("window");
            window.setMember(BRIDGE_NAME, bridge);
            engine.executeScript(BRIDGE_SCRIPT);
        } catch (RuntimeException e) {
            LOGGER.debug("JavaQuery not installed in {}", engine.getLocation(), e);
        }
    }

    private void updateHistoryFlags() {
        WebHistory history = engine.getHistory();
        int index = history.getCurrentIndex();
        canGoBack = index > 0;
        canGoForward = index < history.getEntries().size() - 1;
    }

    private void beforeBrowse(String url) {
        BrowserEventAdapter listener = browserListener;
        if (listener == null || url == null || url.isEmpty()) {
            return;
        }
        BrowserEvent event = new BrowserEvent(browserId, url);
        listener.handle(event);
        if (event.isConsumed()) {
            refusedUrl = url;
            engine.getLoadWorker().cancel();
        }
    }

    private WebEngine createPopup() {
        PopupEventAdapter listener = popupListener;
        if (listener != null) {
            PopupEvent event = new PopupEvent(browserId);
            listener.handle(event);
            if (event.isConsumed()) {
                return null;
            }
        }
        // not consumed: the page opens in a window of its own, as a browser popup does
        ChromeWebView popup = new ChromeWebView();
        Stage stage = new Stage();
        stage.setScene(new Scene(popup, 1024, 768));
        stage.titleProperty().bind(popup.getEngine().titleProperty());
        stage.setOnHidden(e -> popup.dispose());
        stage.show();
        return popup.getEngine().engine;
    }

    /** Runs the action on the JavaFX thread: now if called there, else later. */
    private static void onFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    public void load(String url) {
        onFxThread(() -> engine.load(url));
    }

    public void load(String url, boolean isSecure) {
        load(url);
    }

    public void reload() {
        onFxThread(engine::reload);
    }

    public void goBack() {
        onFxThread(() -> {
            if (engine.getHistory().getCurrentIndex() > 0) {
                engine.getHistory().go(-1);
            }
        });
    }

    public void goForward() {
        onFxThread(() -> {
            WebHistory history = engine.getHistory();
            if (history.getCurrentIndex() < history.getEntries().size() - 1) {
                history.go(1);
            }
        });
    }

    /** Runs the script in the page; errors of the script are logged, as a browser console would show them. */
    public void executeScript(String script) {
        onFxThread(() -> {
            try {
                engine.executeScript(script);
            } catch (JSException e) {
                LOGGER.warn("script error in {}: {}", engine.getLocation(), e.getMessage());
            }
        });
    }

    public void javaQuerySuccess(long queryId, String response) {
        Platform.runLater(() -> executeScript("window.__javaQueryAnswer&&window.__javaQueryAnswer(" + queryId + ",true,"
                + jsString(response) + ")"));
    }

    public void javaQueryFailure(long queryId, int errorCode, String errorMessage) {
        Platform.runLater(() -> executeScript("window.__javaQueryAnswer&&window.__javaQueryAnswer(" + queryId + ",false,"
                + errorCode + "," + jsString(errorMessage) + ")"));
    }

    public void setJavaQueryListener(JavaQueryEventAdapter queryListener) {
        this.javaQueryListener = queryListener;
    }

    public void setJavaQueryCanceledListener(JavaQueryCanceledEventAdapter listener) {
        this.javaQueryCanceledListener = listener;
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

    /** JavaFX WebView has no developer tools: only logged. */
    public void showDevTools() {
        LOGGER.info("developer tools are not available in this browser ({})", engine.getLocation());
    }

    public Worker<Void> getLoadWorker() {
        return engine.getLoadWorker();
    }

    public ReadOnlyStringProperty titleProperty() {
        return engine.titleProperty();
    }

    public String getTitle() {
        return engine.getTitle();
    }

    public ReadOnlyStringProperty locationProperty() {
        return engine.locationProperty();
    }

    public String getLocation() {
        return engine.getLocation();
    }

    /** Stops the page and drops the listeners (on the JavaFX thread). */
    void dispose() {
        javaQueryListener = null;
        javaQueryCanceledListener = null;
        fullScreenListener = null;
        downloadListener = null;
        browserListener = null;
        popupListener = null;
        engine.load(null);
    }

    /** The text as a JavaScript string literal. */
    private static String jsString(String text) {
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
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** The object the page calls (public: the page reaches it by reflection). */
    public final class JavaQueryBridge {

        public String nextId() {
            return String.valueOf(queryIds.incrementAndGet());
        }

        public void query(String id, String request) {
            long queryId = Long.parseLong(id);
            JavaQueryEventAdapter listener = javaQueryListener;
            if (listener == null) {
                javaQueryFailure(queryId, -1, "no Java handler for " + request);
                return;
            }
            listener.handle(new JavaQueryEvent(browserId, queryId, request));
        }

        public void cancel(String id) {
            JavaQueryCanceledEventAdapter listener = javaQueryCanceledListener;
            if (listener != null) {
                listener.handle(new JavaQueryCanceledEvent(browserId, Long.parseLong(id)));
            }
        }

        /** The page starts a download (see {@link ChromeWebEngine#download}). */
        public void download(String url, String suggestedName) {
            ChromeWebEngine.this.download(url, suggestedName);
        }
    }

    /** A download of the page: handed to the download listener. */
    void download(String url, String suggestedName) {
        DownloadEventAdapter listener = downloadListener;
        if (listener != null) {
            listener.handle(new DownloadEvent(browserId, queryIds.incrementAndGet(), url, suggestedName));
        }
    }
}
