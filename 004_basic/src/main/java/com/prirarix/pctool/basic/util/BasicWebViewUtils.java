/*
 * Builds a padded StackPane holding a browser view that loads a given address, optionally wired to
 * a HomeUtils object. When homeUtils is given it receives the engine, and after each successful
 * load the page gets a paramsObj variable holding default context parameters as JSON, then its
 * initPage function is called.
 */
package com.prirarix.pctool.basic.util;

import com.prirarix.pctool.basic.ui.component.webview.BaseWebViewContextParams;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.fx.WebViewUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

public class BasicWebViewUtils {
	/**
	 * 创建webViewPane
	 * @param webUrl
	 * @param homeUtils
	 * @param width
	 * @param height
	 * @return
	 */
	public static StackPane createWebViewPane(String webUrl, HomeUtils homeUtils, double width, double height) {
		StackPane pane = new StackPane();
		ChromeWebView webView = WebViewFactory.getWebView();
		ChromeWebEngine engine = webView.getEngine();
		engine.load(webUrl);
		if (homeUtils != null) {
			homeUtils.setWebEngine(engine);
		}
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				// Only SUCCEEDED triggers the setup, and it repeats on every successful load of
				// this engine.
				if (newValue == Worker.State.SUCCEEDED) {
					if (homeUtils != null) {
						// 加载成功后的操作
						BaseWebViewContextParams contextParams = new BaseWebViewContextParams();
						String paramsJson = GsonUtils.getGson().toJson(contextParams);
						// paramsObj is defined before initPage runs so the page can read it; the
						// page must define initPage.
						webView.getEngine().executeScript("var paramsObj = " + paramsJson);
						webView.getEngine().executeScript("initPage()");
					}
				}
			}
		});
		WebViewUtils.javaMethodHandle(engine, homeUtils);
		pane.getChildren().add(webView);
		pane.setPrefSize(width, height);
		// Leaves 10 pixels of space above the browser view only.
		pane.setPadding(new Insets(10, 0, 0, 0));
		return pane;
	}
}
