package com.prirarix.pctool.product;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import standin.cloud.CloudStandIn;

/**
 * Runs the product installation that the build writes to target/product in Equinox, the way the start command
 * does: the framework in a class loader of its own (as Equinox's launcher loads it) over the plain class path. The
 * bundles' classes, and the framework's own types, are reached by name.
 */
final class EquinoxHost {

    /** Bundle states (org.osgi.framework.Bundle). */
    static final int INSTALLED = 1;
    static final int ACTIVE = 32;

    private static Object context;

    static CloudStandIn cloud;

    private EquinoxHost() {
    }

    /** The system bundle's BundleContext. */
    static synchronized Object start() throws Exception {
        if (context == null) {
            File product = new File(System.getProperty("product.dir", "target/product"));
            startCloud();
            File[] osgi = new File(product, "plugins").listFiles((dir, name) -> name.startsWith("org.eclipse.osgi_"));
            ClassLoader framework = new URLClassLoader(new URL[] {osgi[0].toURI().toURL()},
                    ClassLoader.getSystemClassLoader());
            Class<?> starter = framework.loadClass("org.eclipse.core.runtime.adaptor.EclipseStarter");
            Map<String, String> props = new HashMap<>();
            props.put("osgi.configuration.area", new File(product, "configuration").getAbsolutePath());
            props.put("osgi.install.area", product.getAbsolutePath());
            call(starter, "setInitialProperties", props);
            context = call(starter, "startup", new String[] {"-consoleLog"}, null);
        }
        return context;
    }

    /**
     * The cloud stand-in, and the settings that point the program at it (in the working folder's
     * config/pctool.properties, as the program reads them): its address and a request-signing key made for it.
     */
    private static void startCloud() throws Exception {
        Path data = Paths.get("cloud");
        Files.createDirectories(data.resolve("anno/heartbeat"));
        Files.writeString(data.resolve("anno/heartbeat/test"), "ok");
        cloud = new CloudStandIn(0, data);
        cloud.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        Files.createDirectories(Paths.get("config"));
        Files.writeString(Paths.get("config/pctool.properties"), "pctool.base-url=http://127.0.0.1:" + cloud.getPort()
                + "\npctool-cloud.appid=pctool\npctool-cloud.appkeycipher="
                + Base64.getEncoder().encodeToString(cipher.doFinal("it-app-key".getBytes(StandardCharsets.UTF_8)))
                + "\npctool-cloud.publickey=" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())
                + "\n");
    }

    static Object[] bundles() throws Exception {
        return (Object[]) call(start(), "getBundles");
    }

    static Object bundle(String symbolicName) throws Exception {
        for (Object b : bundles()) {
            if (symbolicName.equals(call(b, "getSymbolicName"))) {
                return b;
            }
        }
        throw new AssertionError("bundle not installed: " + symbolicName);
    }

    /** A class as the named bundle loads it. */
    static Class<?> type(String symbolicName, String className) throws Exception {
        return (Class<?>) call(bundle(symbolicName), "loadClass", className);
    }

    static Object service(String className) throws Exception {
        Object ref = call(start(), "getServiceReference", className);
        return ref == null ? null : call(start(), "getService", ref);
    }

    /** Calls a public method by name on an object (or a static one on a class) with arguments it accepts. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + Arrays.toString(args));
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i].isPrimitive() ? boxed(params[i]) : params[i];
            if (args[i] != null && !p.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        return primitive == long.class ? Long.class : primitive == int.class ? Integer.class
                : primitive == boolean.class ? Boolean.class : Object.class;
    }
}
