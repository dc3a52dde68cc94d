/*
 * Shows a web page in an embedded Chromium view beneath a toolbar of refresh, back and forward
 * buttons and a progress bar. The constructor builds the layout and loads the URL, wires the
 * buttons and a load-state listener, and then starts a timed progress animation. On another
 * thread, the listener reads the engine's private navigation flags and uses them to enable or
 * disable back and forward. The progress thread watches the same engine's load state. It speeds up
 * once loading ends, and when it finishes it decides whether to warn that loading failed.
 */
package com.prirarix.pctool.common.ui.component.browser;

import com.jfoenix.controls.JFXProgressBar;
import com.prirarix.pctool.common.ui.component.notification.NotificationUtils;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import java.lang.reflect.Field;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @projectName PCTool
 * @description: Browser基于CEF，chrome内嵌控件
 */
public class Browser extends StackPane {
    private static final Logger LOGGER = LoggerFactory.getLogger(Browser.class);
    /**
     * 默认根StackPane样式
     */
    private static final String DEFAULT_STYLE_CLASS = "rfx-browser-vbox";
    /**
     * 默认资源文件
     */
    private static final String USER_AGENT_STYLESHEET = Browser.class
            .getResource("/css/browser.css").toExternalForm();

    private Button refreshBtn, backBtn, forwardBtn;
    private JFXProgressBar progressBar;

    private ChromeWebView webView;
    private ChromeWebEngine engine;

    /**
     * 构造方法
     *
     * @param url String
     */
    public Browser(String url) {
        // initUi must come first, because it creates the buttons, progress bar and engine that
        // initListener and startProgress use.
        initUi(url);
        initListener();

        startProgress();
    }

    private void initListener() {
        refreshBtn.setOnAction(event -> {
            // A reload restarts the progress animation from 10 percent.
            engine.reload();
            startProgress();
        });
        backBtn.setOnAction(event -> {
            engine.goBack();
        });

        forwardBtn.setOnAction(event -> {
            engine.goForward();
        });
        // Every load-state change, not only completion, triggers a new check of both navigation
        // buttons.
        engine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            ThreadUtils.run(() -> {
                try {
                    // After a 50 ms pause, reads canGoForward and canGoBack directly from the
                    // engine's private fields through reflection.
                    Thread.sleep(50);
                    Field canGoForwardField = engine.getClass().getDeclaredField("canGoForward");
                    canGoForwardField.setAccessible(true);
                    boolean canGoForward = (boolean) canGoForwardField.get(engine);
                    // setDisable is passed to the FX application thread through
                    // Platform.runLater.
                    Platform.runLater(() -> forwardBtn.setDisable(!canGoForward));

                    Field canGoBackField = engine.getClass().getDeclaredField("canGoBack");
                    canGoBackField.setAccessible(true);
                    boolean canGoBack = (boolean) canGoBackField.get(engine);
                    Platform.runLater(() -> backBtn.setDisable(!canGoBack));
                } catch (Exception e) {
                    // Any reflection failure, such as a missing field, is logged and leaves both
                    // buttons as they were.
                    LOGGER.error("", e);
                }
            });
        });
    }

    private void startProgress() {
        progressBar.setVisible(true);
        progressBar.setManaged(true);
        progressBar.setProgress(0.1);
        ThreadUtils.run(() -> {
            // progress counts percent from 10 up to 99, one per tick, and is shown as
            // progress/100; the 0.1 set above matches this start.
            double progress = 10;
            int step = 250;
            while (progress < 99) {
                // 加载结束后加快进度条推进
                if (engine.getLoadWorker().getState()
                        .equals(Worker.State.SUCCEEDED)
                        || engine.getLoadWorker().getState()
                        .equals(Worker.State.FAILED)) {
                    // Once the load has succeeded or failed, ticks drop from 250 ms to 3 ms. A
                    // page that never finishes takes 89 ticks of 250 ms, about 22 s, to reach 99.
                    step = 3;
                }
                try {
                    Thread.sleep(step);
                    progress++;
                    // For example, progress 42 gives 0.42; the separate variable gives the lambda
                    // a value it can capture.
                    Double progressTemp = progress / 100;
                    Platform.runLater(() -> progressBar.setProgress(progressTemp));
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the loop keeps going, so interruption
                    // does not end the animation.
                    LOGGER.error("", e);
                }
            }
            // step is copied so the lambda can capture it; a value of 3 means a finished load was
            // seen during the loop.
            int stepTemp = step;
            Platform.runLater(() -> {
                progressBar.setVisible(false);
                progressBar.setManaged(false);
                // 超时未加载完成或加载失败时提示
                if (stepTemp != 3 || engine.getLoadWorker().getState()
                        .equals(Worker.State.FAILED)) {
                    // The warning appears when no success or failure was seen before reaching 99,
                    // or when the final state is FAILED.
                    NotificationUtils.notification(Browser.this, "网页加载失败，请检查网页地址！");
                }
            });
        });
    }

    private void initUi(String url) {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        getStylesheets().add(USER_AGENT_STYLESHEET);

        VBox vBox = new VBox();
        HBox hBox = new HBox();
        hBox.getStyleClass().add("tool-bar");
        vBox.getChildren().add(hBox);

        refreshBtn = new Button("\uf021");
        refreshBtn.getStyleClass().addAll("font-awesome");
        hBox.getChildren().add(refreshBtn);

        backBtn = new Button("\uf060");
        backBtn.getStyleClass().addAll("font-awesome");
        hBox.getChildren().add(backBtn);

        forwardBtn = new Button("\uf061");
        forwardBtn.getStyleClass().addAll("font-awesome");
        hBox.getChildren().add(forwardBtn);

        progressBar = new JFXProgressBar();
        // Lets the bar stretch across the full width of the VBox.
        progressBar.setMaxWidth(Double.MAX_VALUE);

        vBox.getChildren().add(progressBar);

        webView = WebViewFactory.getWebView();
        webView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Pressing F12 inside the view opens the Chromium developer tools.
                if (event.getCode() == KeyCode.F12) {
                    webView.getEngine().showDevTools();
                }
            }
        });

        engine = webView.getEngine();
        // Loading starts here, before the view is added to the layout.
        engine.load(url);
        // The view takes all vertical space left below the toolbar and progress bar.
        VBox.setVgrow(webView, Priority.ALWAYS);
        vBox.getChildren().add(webView);

        getChildren().add(vBox);
    }

    /**
     * 内部资源释放
     */
    public void dispose() {
        // The engine was taken from this view, so it is called before webView.dispose.
        engine.load("");
        webView.dispose();
    }

    /**
     * 获取ChromeWebEngine对象
     *
     * @return ChromeWebEngine ，webEngine对象
     */
    public ChromeWebEngine getEngine() {
        return engine;
    }

}
