/*
 * Builds a Telnet, SSH or serial connection from a URI's scheme, attaches the given screen
 * simulation and returns it unopened; any other scheme yields null. The Path overload opens a
 * UTF-8 FileLockWriter log file for the connection. It returns an anonymous subclass whose close()
 * also closes that writer, while the Writer overload adds no such closing step. A process-wide
 * default socket factory is kept here for SSH and Telnet connections that have none of their own.
 */
package com.prirarix.pctool.crt.connection;

import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.crt.io.FileLockWriter;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;

/**
 * Features: Generate connections
 */
public class ConnectionFactory {

    private ConnectionFactory() {
    }

    /**
     * Shared across threads; while unset, SSH and Telnet connections without their own factory
     * fall back to a SocketExposure built with no factory.
     */
    private final static AtomicReference<SocketFactory> defaultSocketFactory
        = new AtomicReference<>();

    public static void setDefaultSocketFactory(SocketFactory socketFactory) {
        defaultSocketFactory.set(socketFactory);
    }

    public static SocketFactory getDefaultSocketFactory() {
        return defaultSocketFactory.get();
    }

    public static Connection create(URI uri, Path path,
                                    ScreenSimulate screenSimulate)
        throws IOException {
        Connection connection = null;
        String scheme = uri.getScheme();
        // Persistent file

        if (null != path) {
            // Missing parent directories are created before the log file is opened; for example,
            // logs/a/b.log creates logs/a.
            Path parent = path.getParent();
            if (!Files.exists(parent)) {
                Files.createDirectories(parent);
            }
        }
        // Matching is exact for telnet and ssh but a substring test for serial, so any scheme
        // containing serial picks SerialConnection.
        if (scheme.equals("telnet")) {

            // The log file writer is opened here, before open() is ever called, so it exists even
            // if the connection never connects.
            FileLockWriter pipeWriter = null == path ? null :
                new FileLockWriter(path.toFile(), StandardCharsets.UTF_8);

            connection = new TelnetConnection(uri, pipeWriter) {
                @Override
                public void close() {
                    // Errors from super.close() are swallowed so the pipe writer below is still
                    // closed.
                    try {
                        super.close();
                    } catch (Exception ignore) {
                    }
                    IoUtil.close(pipeWriter);
                }
            };
            connection.setScreenSimulate(screenSimulate);

        } else if (scheme.equals("ssh")) {

            FileLockWriter pipeWriter = null == path ? null :
                new FileLockWriter(path.toFile(), StandardCharsets.UTF_8);

            connection = new SshConnection(uri, pipeWriter) {
                @Override
                public void close() {
                    try {
                        super.close();
                    } catch (Exception ignore) {
                    }
                    IoUtil.close(pipeWriter);
                }
            };
            connection.setScreenSimulate(screenSimulate);

        } else if (scheme.contains("serial")) {

            FileLockWriter pipeWriter = null == path ? null :
                new FileLockWriter(path.toFile(),
                    StandardCharsets.UTF_8);

            connection = new SerialConnection(uri, pipeWriter) {
                @Override
                public void close() {
                    try {
                        super.close();
                    } catch (Exception ignore) {
                    }
                    IoUtil.close(pipeWriter);
                }
            };
            connection.setScreenSimulate(screenSimulate);

        }
        return connection;
    }

    /**
     * Unlike the Path overload, the returned connection's close() has no added step that closes
     * pipeWriter.
     */
    public static Connection create(URI uri, Writer pipeWriter,
                                    ScreenSimulate screenSimulate) {
        Connection connection = null;
        String scheme = uri.getScheme();
        if (scheme.equals("telnet")) {
            // telnet
            connection = new TelnetConnection(uri, pipeWriter);
            connection.setScreenSimulate(screenSimulate);
        } else if (scheme.equals("ssh")) {
            // ssh
            connection = new SshConnection(uri, pipeWriter);
            connection.setScreenSimulate(screenSimulate);
        } else if (scheme.contains("serial")) {
            connection = new SerialConnection(uri, pipeWriter);
            connection.setScreenSimulate(screenSimulate);
        }
        return connection;
    }
}
