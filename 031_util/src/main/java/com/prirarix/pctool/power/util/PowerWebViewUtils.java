/*
 * Builds a JavaFX pane holding a Chrome-based web view that loads the power page, for a caller to
 * place in a scene.
 */
package com.prirarix.pctool.power.util;

import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

public class PowerWebViewUtils {

    public static StackPane showPower() {
        ChromeWebView webView = WebViewFactory.getWebView();
        ChromeWebEngine engine = webView.getEngine();
        // The platform:/plugin address names a page inside the given plugin bundle, not a
        // file-system path.
        engine.load("platform:/plugin/com.prirarix.pctool.toolkit.power/web/sub_power.html");

        StackPane pane = new StackPane();
        pane.getChildren().add(webView);
        pane.setPrefSize(600, 400);
        // Insets run top, right, bottom, left, so this adds only a 10-pixel gap above the web
        // view.
        pane.setPadding(new Insets(10, 0, 0, 0));

        return pane;
    }

}
