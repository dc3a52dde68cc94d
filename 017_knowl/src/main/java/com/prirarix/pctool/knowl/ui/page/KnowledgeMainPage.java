/*
 * Singleton page that hosts an embedded Chrome web view showing the bundled /web HTML app and
 * links it to Java. initUi adds the web view, unpacks the /web resources to disk and blocks until
 * main.js exists. postAction then loads index.html, exposes the shared KnowledgeUtils to
 * JavaScript, runs initPage once loading succeeds and registers the login and network listeners.
 * Network reconnection and user login both lead to the page's reloadPage script, and favorite
 * changes re-run the page's favorite selection before delegating to UserFavoriteController.
 * knowledgeUtils is a static field, and getKnowledgeUtils blocks until postWebView has set it.
 */
package com.prirarix.pctool.knowl.ui.page;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.ui.component.webview.BaseWebViewContextParams;
import com.prirarix.pctool.basic.ui.controller.UserFavoriteController;
import com.prirarix.pctool.framework.util.net.NetStatusEvent;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.fx.WebViewUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.knowl.util.KnowledgeUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 知识库主页
 *
 */
@Singleton
public class KnowledgeMainPage extends BasePage {

    private ChromeWebView       webView;

    private Logger              LOGGER                               = LoggerFactory
                                                                             .getLogger(KnowledgeMainPage.class);

    @Inject
    private UserService         userService;

    @Inject
    private Stage               primaryStage;

    @Inject
    private IEventBroker        eventBroker;

    @Inject
    private StatService         statService;

    @Inject
    @LocalInstance
    private FXMLLoader          loader;

    @Inject
    private UserFavoriteController userFavoriteController;

    /**
     * Static, so it is shared by every instance; it is assigned only in postWebView and polled by
     * getKnowledgeUtils until it is non-null.
     */
    private static KnowledgeUtils knowledgeUtils                     = null;

    @Override
    public void initUi() {

        // webView is only assigned here, so the listener setup in postAction depends on initUi
        // having run first.
        webView = WebViewFactory.getWebView();
        getChildren().add(webView);
        initWebView();
    }

    @Override
    public void postAction() {

        initListener();

        // The network check runs off the caller's thread; a PctoolException from checkNet is
        // treated as offline and only shows the offline tip.
        ThreadUtils.run(() -> {
            try {
                NetUtils.checkNet();
            } catch (PctoolException e) {
                NetUtils.verfyOnlineTips();
            }
        });

    }

    private void initListener() {

        // Runs before registerLoginEvent so knowledgeUtils is already set when the login handler
        // calls setUser on it.
        postWebView();

        registerLoginEvent();

        // Only a connected (true) status triggers a refresh; a disconnect does nothing here.
        NetStatusEvent.registerNetStatusEvent((isContect) -> {
            if ((Boolean) isContect) {
                refresh();
            }
        });
    }

    /**
     * 刷新页面信息
     */
    public void refresh() {

        // Waits one second on a worker thread, then switches to the FX thread, because lookup,
        // LoadingUtils and executeScript all touch the scene or the web engine.
        ThreadUtils.run(() -> {
            try {
                Thread.sleep(1000);
                Platform.runLater(() -> {

                    // The reload happens only when no node with id lblFlag is found under this
                    // page; if that node exists, nothing is done.
                    Label lblFlag = (Label) lookup("#lblFlag");

                    if (lblFlag == null) {
                        LOGGER.info("网络已连接，重刷文档页面");
                        LoadingUtils.show(this);
                        try {
                            // Script errors, such as reloadPage not being defined in the page, are
                            // logged rather than propagated.
                            webView.getEngine().executeScript("reloadPage()");
                        } catch (Exception e) {
                            LOGGER.error("文档页面reloadPage()方法不存在");
                        }
                    }
                });

            } catch (InterruptedException e) {
                // If the sleep is interrupted, the reload is abandoned and this page's loading
                // mask is closed.
                LoadingUtils.close(this);
            }
        });
    }

    private void initWebView() {
        try {
            URL url = KnowledgeMainPage.class.getResource("/web").toURI().toURL();
            // 将web目录解出为本地文件
            FileLocator.toFileURL(url);
            // main.js is resolved separately to get its local file path for the readiness loop
            // below.
            URL validMainJs = KnowledgeMainPage.class.getResource("/web/js/main.js").toURI().toURL();
            URL mainJsUrl = FileLocator.toFileURL(validMainJs);
            File mainJsFile = new File(mainJsUrl.getFile());
            // 等待main.js文件就绪
            while (!mainJsFile.exists()) {
                try {
                    // Polls every 50 ms with no timeout, so initUi blocks until the file appears;
                    // interrupts are swallowed and the loop keeps waiting.
                    Thread.sleep(50l);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException | URISyntaxException e) {
            // Resolution failures are only logged, so initUi still returns with the web view
            // added.
            LOGGER.error("", e);
        }
    }

    private void postWebView() {
        // The KnowledgeUtils instance is filled in with this page's dependencies before the page
        // loads and before it is exposed to JavaScript.
        knowledgeUtils = initKnowledgeUtils(webView);
        ChromeWebEngine engine = webView.getEngine();

        try {
            URL url = getClass().getResource("/web/index.html").toURI().toURL();
            URL fileUrl = FileLocator.toFileURL(url);

            // Loads index.html from its extracted file URL, which relies on initWebView having
            // unpacked the /web directory.
            engine.load(fileUrl.toString());
        } catch (Exception e) {
            LOGGER.error("", e);
        }

        // 注入JS上下文
        WebViewUtils.javaMethodHandle(engine, knowledgeUtils);
        // On each SUCCEEDED state, the handler injects the context parameters object first, so it
        // exists before initPage runs, and then sets the load progress to 1.0.
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue,
                    Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    BaseWebViewContextParams contextParams = new BaseWebViewContextParams();
                    engine.executeScript(contextParams.toJsParamsObj());
                    engine.executeScript("initPage()");
                    KnowledgeMainPage.knowledgeUtils.setLoadProgress(1.0);
                }
            }
        });
    }

    private KnowledgeUtils initKnowledgeUtils(ChromeWebView webView) {
        KnowledgeUtils knowledgeUtils = KnowledgeUtils.getInstance();
        // The user is read from the static UserService.loginUser at this moment; later logins
        // replace it through the handler in registerLoginEvent.
        User user = UserService.loginUser;
        knowledgeUtils.setUser(user);
        knowledgeUtils.setWebView(webView);
        knowledgeUtils.setPrimaryStage(primaryStage);
        knowledgeUtils.setStatService(statService);
        knowledgeUtils.setLoader(loader);
        knowledgeUtils.setKonwledgeMainPane(this);
        return knowledgeUtils;
    }

    private void registerLoginEvent() {
        EventHandler userLoginHandler = new EventHandler() {

            @Override
            public void handleEvent(Event event) {
                // Looks up the label of the focused bottom-menu item; the web view is brought to
                // the front only when that label reads 产品资料.
                Label nameLbl = (Label) primaryStage.getScene().lookup(".bottom-menu-focus > .label");
                if (nameLbl.getText().equals("产品资料")) {
                    webView.toFront();
                }
                // Unlike initKnowledgeUtils, the login path takes getLoginUserOrDefault, then
                // reruns the page's reloadPage script.
                knowledgeUtils.setUser(userService.getLoginUserOrDefault());
                webView.getEngine().executeScript("reloadPage()");
            }
        };
        eventBroker.subscribe("eventbus/userLogin", userLoginHandler);

    }

    public KnowledgeUtils getKnowledgeUtils() {
        // Busy-waits in 100 ms steps with no timeout until postWebView has set the static field;
        // an interrupt is logged and the wait continues.
        while (Objects.isNull(knowledgeUtils)) {
            try {
                Thread.sleep(100l);
            } catch (InterruptedException e) {
                LOGGER.error("", e);
            }
        }
        return knowledgeUtils;
    }
    public void removeFavorite(String id) {
        // The page script vm.selectUserFavorite runs before the controller removes the entry with
        // this id.
        webView.getEngine().executeScript("vm.selectUserFavorite()");
        userFavoriteController.removeFavorite(id);
    }

    public void addFavorite() {
        // Same order as removeFavorite: the page script runs first, then the controller adds the
        // favorite.
        webView.getEngine().executeScript("vm.selectUserFavorite()");
        userFavoriteController.addFavorite();
    }
}
