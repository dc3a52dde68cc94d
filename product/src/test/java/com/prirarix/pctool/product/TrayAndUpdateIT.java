package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The tray menu that trayItems contributions build (MainApp.initializeTray's steps, without the Win32 notify icon),
 * and the update check that its entry runs, against the cloud stand-in; the JavaFX generation's version, changelog and
 * update check, from the installation's profile and the build's p2 repository.
 */
class TrayAndUpdateIT {

    @Test
    void trayEntriesAreBuiltFromTheContributionsAndTheUpdateCheckAsksTheCloud() throws Exception {
        StartIT.cefStart();
        Object registry = EquinoxHost.service("org.eclipse.core.runtime.IExtensionRegistry");
        Object e4Context = EquinoxHost.call(EquinoxHost.type(StartIT.FRAMEWORK, "com.prirarix.pctool.framework.util.lang.DIUtils"), "getE4Context");
        Class<?> injection = EquinoxHost.type("org.eclipse.e4.core.contexts", "org.eclipse.e4.core.contexts.ContextInjectionFactory");
        TreeMap<Object, Object> menu = new TreeMap<>();
        for (Object element : (Object[]) EquinoxHost.call(registry, "getConfigurationElementsFor",
                "com.prirarix.pctool.extensionpoint.definition.trayItems")) {
            Object item = EquinoxHost.call(element, "createExecutableExtension", "class");
            injection.getMethod("inject", Object.class, injection.getClassLoader()
                    .loadClass("org.eclipse.e4.core.contexts.IEclipseContext")).invoke(null, item, e4Context);
            Object wrapper = EquinoxHost.call(item, "createTrayExtension");
            menu.put(EquinoxHost.call(wrapper, "getId"), EquinoxHost.call(wrapper, "getLabel"));
        }
        // check for updates (002) and exit (021), in id order
        assertEquals(List.of(10, 999), new ArrayList<>(menu.keySet()));

        // the check-update entry shows the Win32 main window, then runs the manual check
        Path asked = EquinoxHost.cloud.received("anno/api/updater/productId/crossUpdateByModule.xml");
        for (File earlier : Files.isDirectory(asked) ? asked.toFile().listFiles() : new File[0]) {
            earlier.delete();
        }
        Object service = JsBridgeIT.di("com.prirarix.pctool.p2", "com.prirarix.pctool.p2.service.P2UpdateService");
        Class<?> source = EquinoxHost.type("com.prirarix.pctool.p2", "com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum");
        EquinoxHost.call(service, "checkUpdate", source.getField("MANUAL_CHECK").get(null), true);
        for (int i = 0; i < 100 && !(Files.isDirectory(asked) && asked.toFile().list().length > 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, Files.isDirectory(asked), "the update check reached the cloud stand-in");
        // it posts the modules of the installation's p2 profile with their versions
        assertEquals("[{\"productId\":\"pctool\",\"moduleId\":\"app\",\"clientVersion\":\"1.0.0\"}]",
                Files.readString(asked.resolve(asked.toFile().list()[0])));
    }

    @Test
    void theJavaFxApplicationsVersionAndChangelogAreInstalledAndItsUpdateCheckReadsTheRepository() throws Exception {
        StartIT.cefStart();
        Object agent = EquinoxHost.service("org.eclipse.equinox.p2.core.IProvisioningAgent");
        Object service = EquinoxHost.type("com.prirarix.pctool.p2", "com.prirarix.pctool.p2.P2UpdateService")
                .getConstructor().newInstance();
        // About and the update check: the installed version of the JavaFX application's feature
        assertEquals("1.0.0", EquinoxHost.call(service, "getCurrentVersion", agent).toString());
        String repository = new File(System.getProperty("product.dir", "target/product"), "../repository").toURI().toString();
        assertEquals("1.0.0", EquinoxHost.call(service, "getLatestVersion", agent, repository).toString());
        // the version history: the feature's changelog
        Object changelog = EquinoxHost.call(EquinoxHost.type("com.prirarix.pctool.p2", "com.prirarix.pctool.p2.util.ChangelogUtils"),
                "getChangelogFromLocal", agent, "com.prirarix.pctool.app.feature.feature.group");
        Object item = ((List<?>) EquinoxHost.call(changelog, "getChangelogItems")).get(0);
        assertEquals("1.0.0", EquinoxHost.call(item, "getVersion").toString());
        assertEquals(3, ((List<?>) EquinoxHost.call(item, "getChangeItems")).size());
    }
}
