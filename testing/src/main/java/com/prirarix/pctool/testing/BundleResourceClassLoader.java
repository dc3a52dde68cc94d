package com.prirarix.pctool.testing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

/**
 * The parts' tests' JVM system class loader (-Djava.system.class.loader in their poms): defines the class path's
 * classes itself and, like Equinox's bundle class loader, drops a leading "/" from resource names and hands out
 * jar entries as files (as FileLocator.toFileURL does), so the bundles' {@code getResource("/area.json")} calls find
 * their resources outside Equinox too.
 */
public class BundleResourceClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    public BundleResourceClassLoader(ClassLoader parent) {
        super(classPath(), parent);
    }

    private static URL[] classPath() {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        try {
            for (int i = 0; i < entries.length; i++) {
                urls[i] = new File(entries[i]).toURI().toURL();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return urls;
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
        // a file inside a jar (another part's bundle) comes back as a file, as FileLocator.toFileURL
        // gives it in Equinox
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
