package com.prirarix.pctool.poe.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PoE calculator as PoeWebViewUtils shows it: the page it loads from this bundle, used as a user would. */
class PoeWebViewUtilsTest {

    @BeforeAll
    static void start() {
        // in the program Equinox serves platform:/plugin/<bundle>/<path>; here this bundle's resources do
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String path = url.getPath().substring("/plugin/".length());
                return PoeWebViewUtilsTest.class.getResource(path.substring(path.indexOf('/'))).openConnection();
            }
        });
        Platform.startup(() -> { });
    }

    @Test
    void addsUpPortPowerAgainstTheBudget() throws Exception {
        CompletableFuture<WebEngine> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            WebEngine engine = ((WebView) PoeWebViewUtils.showPoe(600, 400).lookup(".web-view")).getEngine();
            engine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    loaded.complete(engine);
                } else if (state == Worker.State.FAILED) {
                    loaded.completeExceptionally(engine.getLoadWorker().getException());
                }
            });
        });
        WebEngine engine = loaded.get(30, TimeUnit.SECONDS);
        CompletableFuture<String> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            engine.executeScript("document.getElementById('budget').value = '370';"
                    + "document.getElementById('af').value = '10';"
                    + "document.getElementById('bt4').value = '3';"
                    + "document.getElementById('calc').click()");
            shown.complete((String) engine.executeScript("['required', 'remaining', 'verdict']"
                    + ".map(function (id) { return document.getElementById(id).textContent; }).join(' ')"));
        });
        assertEquals("424 -54 PoE 功率不足", shown.get(10, TimeUnit.SECONDS));
    }
}
