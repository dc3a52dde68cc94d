package com.prirarix.pctool.toolkit.subnet.util;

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

/** The subnet calculator as SubNetUtils shows it: the page it loads from this bundle, used as a user would. */
class SubNetUtilsTest {

    @BeforeAll
    static void start() {
        // in the program Equinox serves platform:/plugin/<bundle>/<path>; here this bundle's resources do
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String path = url.getPath().substring("/plugin/".length());
                return SubNetUtilsTest.class.getResource(path.substring(path.indexOf('/'))).openConnection();
            }
        });
        Platform.startup(() -> { });
    }

    @Test
    void calculatesNetworkBroadcastAndHostsFromDottedMask() throws Exception {
        CompletableFuture<WebEngine> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            WebEngine engine = ((WebView) SubNetUtils.showSubNet(700, 600).lookup(".web-view")).getEngine();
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
            engine.executeScript("document.getElementById('ip').value = '10.1.2.3';"
                    + "document.getElementById('mask').value = '255.255.252.0';"
                    + "document.getElementById('calc').click()");
            shown.complete((String) engine.executeScript("['network', 'broadcast', 'firstHost', 'lastHost', 'hosts']"
                    + ".map(function (id) { return document.getElementById(id).textContent; }).join(' ')"));
        });
        assertEquals("10.1.0.0/22 10.1.3.255 10.1.0.1 10.1.3.254 1022", shown.get(10, TimeUnit.SECONDS));
    }
}
