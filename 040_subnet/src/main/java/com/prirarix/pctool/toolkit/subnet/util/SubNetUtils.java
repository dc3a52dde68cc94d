/*
 * Builds a StackPane of the given preferred size with 10 px top padding, holding a web view that
 * loads the bundled subnet calculator page.
 */
package com.prirarix.pctool.toolkit.subnet.util;

import static com.prirarix.pctool.toolkit.subnet.util.SubnetContants.BUNDLE_PATH_PREFIX;

import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

public class SubNetUtils {

    public static StackPane showSubNet(double width, double height) {
        // 创建根 Pane
        StackPane rootPane = new StackPane();

        ChromeWebView view = WebViewFactory.getWebView();
        ChromeWebEngine engine = view.getEngine();
        // The prefix plus path yields
        // "platform:/plugin/com.prirarix.pctool.toolkit.subnet/web/sub_calc.html".
        engine.load(BUNDLE_PATH_PREFIX + "/web/sub_calc.html");

        rootPane.getChildren().add(view);

        rootPane.setPrefSize(width, height);
        rootPane.setPadding(new Insets(10, 0, 0, 0));
        return rootPane;
    }
}
