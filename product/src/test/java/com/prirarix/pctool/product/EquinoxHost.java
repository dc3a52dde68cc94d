package com.prirarix.pctool.product;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Runs the product installation that the build writes to target/product in Equinox, the way the start command
 * does, and reaches the bundles' classes and services by name (they are not on the test class path).
 */
final class EquinoxHost {

    private static BundleContext context;

    private EquinoxHost() {
    }

    static synchronized BundleContext start() throws Exception {
        if (context == null) {
            File product = new File(System.getProperty("product.dir", "target/product"));
            Map<String, String> props = new HashMap<>();
            props.put("osgi.configuration.area", new File(product, "configuration").getAbsolutePath());
            props.put("osgi.install.area", product.getAbsolutePath());
            EclipseStarter.setInitialProperties(props);
            context = EclipseStarter.startup(new String[] {"-consoleLog"}, null);
        }
        return context;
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
