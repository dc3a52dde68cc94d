package com.prirarix.pctool.app.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.app.Activator;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The main window's title: product name and this bundle's version (qualifier left out), with the
 * pctool.version.suffix setting appended when it is set.
 */
class MainAppServiceTest {

    @AfterEach
    void clear() throws Exception {
        System.clearProperty("pctool.version.suffix");
        new Activator().stop(null);
    }

    @Test
    void titleCarriesTheBundleVersionAndSuffix() throws Exception {
        Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Bundle.class},
                (proxy, method, args) -> "getVersion".equals(method.getName()) ? new Version("2.3.1.v20200101") : null);
        new Activator().start((BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BundleContext.class}, (proxy, method, args) -> bundle));
        MainAppService service = new MainAppService();

        assertEquals("小锐云服 Pro v2.3.1", service.getTitle());
        System.setProperty("pctool.version.suffix", "beta");
        assertEquals("v2.3.1_beta", service.getVersion());
    }
}
