package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * A page's call "FQCN#method" reaches the handler that the program registered from jsHandlerItems, through the
 * bridge (CefJavaMethod over MainApp as field finder), and answers with JSON.
 */
class JsBridgeIT {

    static Object page(String method, String params) throws Exception {
        StartIT.cefStart();
        Class<?> function = EquinoxHost.type(StartIT.FRAMEWORK, "com.prirarix.pctool.framework.handle.CefJavaMethod$Function");
        return EquinoxHost.call(StartIT.bridge, "call", 1L,
                function.getConstructor(String.class, String.class).newInstance(method, params));
    }

    /** An object of the program made or found by e4 DI, as the program's own DIUtils.get does. */
    static Object di(String bundle, String type) throws Exception {
        Class<?> diUtils = EquinoxHost.type(StartIT.FRAMEWORK, "com.prirarix.pctool.framework.util.lang.DIUtils");
        return EquinoxHost.call(diUtils, "get", EquinoxHost.type(bundle, type));
    }

    @Test
    void workbenchHandlerSwitchesTheLanguage() throws Exception {
        String handler = "com.prirarix.pctool.mainapp.controller.jshandler.WorkbenchJsHandler";
        page(handler + "#changeLocale", "{\"locale\":\"en\"}");
        assertEquals("en", page(handler + "#getCurrentLocale", "{}"));
        page(handler + "#changeLocale", "{\"locale\":\"zh\"}");
        assertEquals("zh", page(handler + "#getCurrentLocale", "{}"));
    }

    @Test
    void titleBoxListsTheTabsOfTheSwitchedOnModules() throws Exception {
        // standard mode: the switches are read (014's FunctionSetting, whose id comes from 009's BaseEntity)
        String tabs = (String) page("com.prirarix.pctool.titlebox.controller.jshandler.TitleBoxJsHandler#loadNavigate", "{}");
        assertTrue(tabs.contains("\"key\":\"com.prirarix.pctool.home\""), tabs);
    }

    @Test
    void errorNoteIsStoredAndTheLogUploadPostsItToTheCloud() throws Exception {
        // the database is there: the navigation items ran the start-up scripts (InitDBService) first
        assertEquals("true", page("com.prirarix.pctool.framework.jshandler.ErrorJsHandler#saveError",
                "{\"errorId\":\"e-1\",\"msg\":\"the table froze\"}"));
        Object dao = di(StartIT.FRAMEWORK, "com.prirarix.pctool.common.dao.UnCatchExceptionLogDao");
        java.nio.file.Path uploads = EquinoxHost.cloud.received("anno/api/clientException/uploadLog");
        // the note is stored in the background, and sent at once when the network status is up
        List<?> unsent = List.of();
        for (int i = 0; i < 100 && unsent.isEmpty() && !Files.isDirectory(uploads); i++) {
            Thread.sleep(100);
            unsent = (List<?>) EquinoxHost.call(dao, "getUnSendLogList");
        }
        EquinoxHost.call(di(StartIT.FRAMEWORK, "com.prirarix.pctool.common.service.UncaughtExceptionService"), "uploadLogs");
        assertEquals(List.of(), EquinoxHost.call(dao, "getUnSendLogList"));
        try (Stream<java.nio.file.Path> posted = Files.list(uploads)) {
            assertTrue(posted.anyMatch(p -> {
                try {
                    return Files.readString(p, java.nio.charset.StandardCharsets.ISO_8859_1).contains("the table froze");
                } catch (java.io.IOException e) {
                    return false;
                }
            }));
        }
    }
}
