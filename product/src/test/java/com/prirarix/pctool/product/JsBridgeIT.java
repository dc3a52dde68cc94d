package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * A page's call "FQCN#method" reaches the handler that the program registered from jsHandlerItems, through the
 * bridge (CefJavaMethod over MainApp as field finder), and answers with JSON. MainApp's own registration steps run
 * here on the context the start made; on Windows they run after the CefWindow is built.
 */
class JsBridgeIT {

    static Object bridge;

    static Class<?> function;

    @BeforeAll
    static void registerAsTheProgramDoes() throws Exception {
        StartIT.cefStart();
        Bundle mainapp = EquinoxHost.bundle("com.prirarix.pctool.mainapp");
        Bundle framework = EquinoxHost.bundle(StartIT.FRAMEWORK);
        Class<?> mainAppType = mainapp.loadClass("com.prirarix.pctool.mainapp.MainApp");
        Object mainApp = mainAppType.getConstructor().newInstance();
        Field e4Context = mainAppType.getDeclaredField("e4Context");
        e4Context.setAccessible(true);
        e4Context.set(mainApp, EquinoxHost.call(
                framework.loadClass("com.prirarix.pctool.framework.util.lang.DIUtils"), "getE4Context"));
        Object registry = EquinoxHost.service("org.eclipse.core.runtime.IExtensionRegistry");
        for (String step : new String[] {"loadNavigationExtensionPoints", "loadJsHandlerExtensionPoints"}) {
            for (Method m : mainAppType.getDeclaredMethods()) {
                if (m.getName().equals(step)) {
                    m.setAccessible(true);
                    m.invoke(mainApp, registry);
                }
            }
        }
        Class<?> javaMethod = framework.loadClass("com.prirarix.pctool.framework.handle.CefJavaMethod");
        function = framework.loadClass("com.prirarix.pctool.framework.handle.CefJavaMethod$Function");
        bridge = EquinoxHost.call(javaMethod, "bindObject", mainApp);
    }

    static Object page(String method, String params) throws Exception {
        return EquinoxHost.call(bridge, "call", 1L,
                function.getConstructor(String.class, String.class).newInstance(method, params));
    }

    @Test
    void workbenchHandlerSwitchesTheLanguage() throws Exception {
        String handler = "com.prirarix.pctool.mainapp.controller.jshandler.WorkbenchJsHandler";
        page(handler + "#changeLocale", "{\"locale\":\"en\"}");
        assertEquals("en", page(handler + "#getCurrentLocale", "{}"));
        page(handler + "#changeLocale", "{\"locale\":\"zh\"}");
        assertEquals("zh", page(handler + "#getCurrentLocale", "{}"));
    }
}
