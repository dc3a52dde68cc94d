package com.prirarix.pctool.common.ui.component.webview;

import io.jfxcef.web.ChromeWebView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * Makes the browser views of the JavaFX pages. A view must be built on the JavaFX thread; called
 * from another thread, this builds it there and waits for it.
 */
public class WebViewFactory {

    private WebViewFactory() {
    }

    public static ChromeWebView getWebView() {
        if (Platform.isFxApplicationThread()) {
            return new ChromeWebView();
        }
        FutureTask<ChromeWebView> task = new FutureTask<>(ChromeWebView::new);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("创建浏览器视图被中断", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("创建浏览器视图失败", e.getCause());
        }
    }
}
