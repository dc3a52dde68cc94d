package com.prirarix.pctool.power.util;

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

/** The switch power calculator as PowerWebViewUtils shows it: the page it loads from this bundle, used as a user would. */
class PowerWebViewUtilsTest {

    @BeforeAll
    static void start() {
        // in the program Equinox serves platform:/plugin/<bundle>/<path>; here this bundle's resources do
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String path = url.getPath().substring("/plugin/".length());
                return PowerWebViewUtilsTest.class.getResource(path.substring(path.indexOf('/'))).openConnection();
            }
        });
        Platform.startup(() -> { });
    }

    @Test
    void addsBasePortAndPoePowerAndGivesHeat() throws Exception {
        CompletableFuture<WebEngine> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            WebEngine engine = ((WebView) PowerWebViewUtils.showPower().lookup(".web-view")).getEngine();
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
            engine.executeScript("document.getElementById('base').value = '40';"
                    + "document.getElementById('ports').value = '48';"
                    + "document.getElementById('perPort').value = '0.5';"
                    + "document.getElementById('poe').value = '100';"
                    + "document.getElementById('calc').click()");
            shown.complete((String) engine.executeScript("['total', 'heat']"
                    + ".map(function (id) { return document.getElementById(id).textContent; }).join(' ')"));
        });
        assertEquals("164 559.57", shown.get(10, TimeUnit.SECONDS));
    }
}
