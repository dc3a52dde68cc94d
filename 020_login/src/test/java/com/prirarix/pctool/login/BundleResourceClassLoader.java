package com.prirarix.pctool.login;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * Test JVM system class loader (-Djava.system.class.loader): defines the class path's classes itself and, like
 * Equinox's bundle class loader, drops a leading "/" from resource names, so the bundle's
 * {@code getClassLoader().getResource("/area.json")} calls find their resources outside Equinox too.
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
        return super.getResource(strip(name));
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return super.getResources(strip(name));
    }

    private static String strip(String name) {
        return name.length() > 1 && name.charAt(0) == '/' ? name.substring(1) : name;
    }
}
