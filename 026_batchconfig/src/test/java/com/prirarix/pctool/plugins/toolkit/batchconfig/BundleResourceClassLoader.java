package com.prirarix.pctool.plugins.toolkit.batchconfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

/**
 * Test JVM system class loader (as 024's and 025's): defines the class path's classes and, like Equinox, drops a
 * leading "/" from resource names and hands out jar entries as files (024's "/cbguser.json").
 */
public class BundleResourceClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    public BundleResourceClassLoader(ClassLoader parent) throws MalformedURLException {
        super(new URL[0], parent);
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            addURL(new File(entry).toURI().toURL());
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = getPlatformClassLoader().loadClass(name);
                } catch (ClassNotFoundException e) {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e2) {
                        c = getParent().loadClass(name);
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = super.getResource(strip(name));
        if (url != null && name.startsWith("/") && "jar".equals(url.getProtocol()) && !name.endsWith("/")) {
            try (InputStream in = url.openStream()) {
                Path file = Files.createTempDirectory("bundle-entry").resolve(strip(name));
                Files.createDirectories(file.getParent());
                Files.copy(in, file);
                return file.toUri().toURL();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return super.getResources(strip(name));
    }

    private static String strip(String name) {
        return name.length() > 1 && name.charAt(0) == '/' ? name.substring(1) : name;
    }
}
