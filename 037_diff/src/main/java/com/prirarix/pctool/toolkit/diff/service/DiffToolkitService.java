/*
 * Builds the non-modal "设备配置对比" dialog: a padded StackPane hosts a Chrome web view that loads the
 * compare-tool page from the diff plugin bundle. A single CompareLogUtils instance receives the
 * engine and pane, and after each successful page load it is passed with the engine to
 * WebViewUtils.javaMethodHandle. The dialog is returned so the caller can manage it further.
 */
package com.prirarix.pctool.toolkit.diff.service;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.fx.WebViewUtils;
import com.prirarix.pctool.toolkit.diff.util.CompareLogUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

/**
 * 提供配置差异对比功能的service
 */
public class DiffToolkitService {

    /**
     * 配置差异对比弹窗
     *
     * @return 配置差异对比弹窗
     */
    public JFXAlert<Void> showCompareTool() {
        // One helper instance is shared by the load listener and the setter calls below, so the
        // page and the pane-based methods work on the same object.
        CompareLogUtils compareLogUtils = new CompareLogUtils();
        StackPane pane = new StackPane();
        pane.setPrefSize(880, 580);
        pane.setPadding(new Insets(10, 0, 0, 0));
        ChromeWebView webView = WebViewFactory.getWebView();
        ChromeWebEngine engine = webView.getEngine();
        engine.load("platform:/plugin/com.prirarix.pctool.toolkit.diff/web/compareTool/index.html");
        pane.getChildren().add(webView);
        // The listener runs on every state change but acts only on SUCCEEDED, so the helper is
        // handed over after each completed load and never after a failed or cancelled one.
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    WebViewUtils.javaMethodHandle(webView.getEngine(), compareLogUtils);
                }
            }
        });
        // The pane must be set before the page calls openTxt or the loading methods, since each of
        // them uses it.
        compareLogUtils.setEngine(engine);
        compareLogUtils.setPane(pane);
        // Modality.NONE keeps other windows usable while the dialog is open.
        JFXAlert<Void> dialog = DialogUtils.showWithWebView("设备配置对比", pane, Modality.NONE);
        dialog.setTitle("设备配置对比");
        return dialog;
    }
}
