// Stand-in for the maker's Chromium wrapper, older package io.jfxcef (JavaFX generation): the browser
// node placed in a JavaFX scene. Here it holds a JavaFX WebView, which renders the page.
package io.jfxcef.web;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

/**
 * Browser node; create it on the JavaFX thread (usable from FXML).
 */
public class ChromeWebView extends StackPane {

    private final WebView webView;

    private final ChromeWebEngine engine;

    public ChromeWebView() {
        webView = new WebView();
        engine = new ChromeWebEngine(webView.getEngine());
        getChildren().add(webView);
    }

    public ChromeWebEngine getEngine() {
        return engine;
    }

    /** Releases the page; may be called from any thread. */
    public void dispose() {
        if (Platform.isFxApplicationThread()) {
            engine.dispose();
        } else {
            Platform.runLater(engine::dispose);
        }
    }
}
