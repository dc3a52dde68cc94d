package com.prirarix.pctool.home;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

/**
 * One stand-in of the cloud server on this machine for the test JVM, and the settings file (pctool.config, read
 * once by 001 PropertiesUtils) that points pctool.base-url at it, with a fresh RSA key for 001's signed headers.
 * It answers the heartbeat with 200, every other request with {@link #status} and {@link #body}, and keeps the
 * last one.
 */
public final class CloudStandIn {

    public static volatile int status = 200;

    public static volatile String body = "";

    /** method and path of the last request */
    public static volatile String requested;

    /** body of the last request */
    public static volatile String received;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                if (exchange.getRequestURI().getPath().startsWith("/anno/heartbeat")) {
                    // 001's network check before a request
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                    return;
                }
                requested = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                received = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair keyPair = generator.generateKeyPair();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
            Base64.Encoder base64 = Base64.getEncoder();
            File config = File.createTempFile("pctool", ".properties");
            config.deleteOnExit();
            Files.write(config.toPath(), ("pctool.base-url=http://127.0.0.1:" + server.getAddress().getPort() + "\n"
                    + "pctool-cloud.appkeycipher=" + base64.encodeToString(cipher.doFinal("app-key".getBytes(StandardCharsets.UTF_8))) + "\n"
                    + "pctool-cloud.publickey=" + base64.encodeToString(keyPair.getPublic().getEncoded()) + "\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            System.setProperty("pctool.config", config.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private CloudStandIn() {
    }

    public static void reply(int status, String body) {
        CloudStandIn.status = status;
        CloudStandIn.body = body;
    }
}
