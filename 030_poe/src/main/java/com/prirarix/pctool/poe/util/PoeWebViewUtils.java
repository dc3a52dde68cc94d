/*
 * Builds a JavaFX pane that hosts a Chromium-based web view showing a calculator page bundled in a
 * plug-in.
 */
package com.prirarix.pctool.poe.util;

import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

public class PoeWebViewUtils {
	
	/**
	 * Each call gets a web view from the factory, loads the page, and wraps it in a pane sized to
	 * the given width and height.
	 */
	public static StackPane showPoe(double width, double height) {
		ChromeWebView webView = WebViewFactory.getWebView();
		ChromeWebEngine webEngine = webView.getEngine();
		webEngine.load("platform:/plugin/com.prirarix.pctool.toolkit.poe/web/poecalculator.html");
		StackPane stackPane = new StackPane();
		stackPane.getChildren().add(webView);
		stackPane.setPrefSize(width, height);
		// Only the top gets 10 units of padding; the other sides stay flush.
		stackPane.setPadding(new Insets(10, 0, 0, 0));
		return stackPane;
	}

}
