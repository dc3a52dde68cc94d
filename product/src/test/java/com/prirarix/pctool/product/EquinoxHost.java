package com.prirarix.pctool.product;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import standin.cloud.CloudStandIn;

/**
 * Runs the product installation that the build writes to target/product in Equinox, the way the start command
 * does, and reaches the bundles' classes and services by name (they are not on the test class path).
 */
final class EquinoxHost {

    private static BundleContext context;

    static CloudStandIn cloud;

    private EquinoxHost() {
    }

    static synchronized BundleContext start() throws Exception {
        if (context == null) {
            File product = new File(System.getProperty("product.dir", "target/product"));
            startCloud();
            Map<String, String> props = new HashMap<>();
            props.put("osgi.configuration.area", new File(product, "configuration").getAbsolutePath());
            props.put("osgi.install.area", product.getAbsolutePath());
            EclipseStarter.setInitialProperties(props);
            context = EclipseStarter.startup(new String[] {"-consoleLog"}, null);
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

    static Bundle bundle(String symbolicName) throws Exception {
        return Arrays.stream(start().getBundles()).filter(b -> symbolicName.equals(b.getSymbolicName())).findFirst()
                .orElseThrow(() -> new AssertionError("bundle not installed: " + symbolicName));
    }

    static Object service(String className) throws Exception {
        ServiceReference<?> ref = start().getServiceReference(className);
        return ref == null ? null : start().getService(ref);
    }

    /** Calls a public method by name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }
}
