package com.prirarix.pctool.plugins.inspect;

import java.io.*;
import java.net.*;
import java.util.*;

/** Test JVM system class loader: like Equinox's bundle loader, drops a leading "/" from resource names. */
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
