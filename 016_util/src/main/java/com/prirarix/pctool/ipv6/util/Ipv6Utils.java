/*
 * Builds a JavaFX pane holding a Chromium-backed web view that loads a bundled IPv6 HTML page,
 * sized to the caller's width and height.
 */
package com.prirarix.pctool.ipv6.util;

import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

public class Ipv6Utils {
    public static StackPane showIpv6(double width, double height) {
        StackPane pane = new StackPane();

        ChromeWebView webView = WebViewFactory.getWebView();
        ChromeWebEngine engine = webView.getEngine();

        String path = "platform:/plugin/com.prirarix.pctool.toolkit.ipv6/web/sub_ipv6.html";

        // The web view is obtained from the factory and starts loading before it is added to the
        // pane.
        engine.load(path);
        pane.getChildren().add(webView);
        pane.setPrefSize(width, height);
        // Only the top inset is 10; the other sides stay zero.
        pane.setPadding(new Insets(10, 0, 0, 0));

        return pane;
    }
}
