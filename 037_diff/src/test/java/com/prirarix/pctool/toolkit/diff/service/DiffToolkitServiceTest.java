package com.prirarix.pctool.toolkit.diff.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.common.ui.component.maskerpane.MaskerPaneExt;
import com.prirarix.pctool.toolkit.diff.util.CompareLogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The compare dialog as 034 opens it: its page, the JavaQuery calls back to CompareLogUtils, the result shown. */
class DiffToolkitServiceTest {

    private static final AtomicInteger MASKS_SHOWN = new AtomicInteger();

    @BeforeAll
    static void start() {
        // in the program Equinox serves platform:/plugin/<bundle>/<path>; here the class path (the bundles' jars) does
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String path = url.getPath().substring("/plugin/".length());
                URL resource = DiffToolkitServiceTest.class.getResource(path.substring(path.indexOf('/')));
                if (resource == null) {
                    throw new FileNotFoundException(url.toString());
                }
                return resource.openConnection();
            }
        });
        Platform.startup(() -> { });
    }

    @Test
    void comparesTwoConfigsWithTheLoadingMaskShownAndClosed() throws Exception {
        CompletableFuture<WebEngine> loaded = new CompletableFuture<>();
        CompletableFuture<Pane> panes = new CompletableFuture<>();
        Platform.runLater(() -> {
            WebView view = (WebView) new DiffToolkitService().showCompareTool().getDialogPane().lookup(".web-view");
            Pane pane = (Pane) view.getParent().getParent();
            pane.getChildren().addListener((ListChangeListener<Object>) change -> {
                while (change.next()) {
                    change.getAddedSubList().stream().filter(MaskerPaneExt.class::isInstance)
                            .forEach(masker -> MASKS_SHOWN.incrementAndGet());
                }
            });
            panes.complete(pane);
            WebEngine engine = view.getEngine();
            engine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    loaded.complete(engine);
                } else if (state == Worker.State.FAILED) {
                    loaded.completeExceptionally(engine.getLoadWorker().getException());
                }
            });
        });
        WebEngine engine = loaded.get(30, TimeUnit.SECONDS);
        Pane pane = panes.get();
        onFx(() -> engine.executeScript("document.getElementById('left').value = 'hostname sw1\\ninterface g0/1\\n vlan 10\\nend';"
                + "document.getElementById('right').value = 'hostname sw1\\ninterface g0/1\\n vlan 20\\n shutdown\\nend\\n';"
                + "document.getElementById('compare').click()"));
        String summary = "";
        for (int i = 0; i < 100 && summary.isEmpty(); i++) {
            Thread.sleep(100);
            summary = (String) onFx(() -> engine.executeScript("document.getElementById('summary').textContent"));
        }
        assertEquals("删除 1 行, 新增 2 行", summary);
        assertEquals("  hostname sw1\n  interface g0/1\n-  vlan 10\n+  vlan 20\n+  shutdown\n  end",
                onFx(() -> engine.executeScript("document.getElementById('result').textContent")));
        boolean masked = true;
        for (int i = 0; i < 50 && masked; i++) {
            Thread.sleep(100);
            masked = onFx(() -> pane.getChildren().stream().anyMatch(MaskerPaneExt.class::isInstance));
        }
        assertEquals(1, MASKS_SHOWN.get());
        assertEquals(false, masked);
    }

    @Test
    void closesTheLoadingMaskRightAfterItIsShown() throws Exception {
        CompareLogUtils compareLogUtils = new CompareLogUtils();
        StackPane pane = new StackPane();
        compareLogUtils.setPane(pane);
        // the page calls both on the FX thread, one right after the other around a quick comparison
        onFx(() -> {
            compareLogUtils.showLoading();
            compareLogUtils.closeLoading();
            return null;
        });
        Thread.sleep(500);
        assertEquals(false, onFx(() -> pane.getChildren().stream().anyMatch(MaskerPaneExt.class::isInstance)));
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
