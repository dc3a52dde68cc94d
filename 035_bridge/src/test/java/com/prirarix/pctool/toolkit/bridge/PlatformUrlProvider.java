package com.prirarix.pctool.toolkit.bridge;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/** Outside Equinox: {@code platform:/plugin/<bundle>/<path>} is read from the test class path. */
public class PlatformUrlProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"platform".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                URL resource = ClassLoader.getSystemResource(url.getPath().replaceFirst("^/plugin/[^/]+/", ""));
                if (resource == null) {
                    throw new FileNotFoundException(url.toString());
                }
                return resource.openConnection();
            }
        };
    }
}
