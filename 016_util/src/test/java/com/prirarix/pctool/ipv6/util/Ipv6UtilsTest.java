package com.prirarix.pctool.ipv6.util;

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

/** The IPv6 calculator as Ipv6Utils shows it: the page it loads from this bundle, used as a user would. */
class Ipv6UtilsTest {

    @BeforeAll
    static void start() {
        // in the program Equinox serves platform:/plugin/<bundle>/<path>; here this bundle's resources do
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String path = url.getPath().substring("/plugin/".length());
                return Ipv6UtilsTest.class.getResource(path.substring(path.indexOf('/'))).openConnection();
            }
        });
        Platform.startup(() -> { });
    }

    @Test
    void compressesAddressAndGivesPrefixRangeAndCount() throws Exception {
        CompletableFuture<WebEngine> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            WebEngine engine = ((WebView) Ipv6Utils.showIpv6(600, 400).lookup(".web-view")).getEngine();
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
            engine.executeScript("document.getElementById('ip').value = '2001:DB8:0:0:1::1';"
                    + "document.getElementById('prefix').value = '48';"
                    + "document.getElementById('calc').click()");
            shown.complete((String) engine.executeScript("['compressed', 'network', 'last', 'count']"
                    + ".map(function (id) { return document.getElementById(id).textContent; }).join(' ')"));
        });
        assertEquals("2001:db8::1:0:0:1 2001:db8::/48 2001:db8:0:ffff:ffff:ffff:ffff:ffff 1208925819614629174706176", shown.get(10, TimeUnit.SECONDS));
    }
}
