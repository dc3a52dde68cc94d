package com.prirarix.pctool.ui.workbench.extensionpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.Test;

/**
 * The bundle's plugin.xml, read by the Equinox registry, declares the points under the ids the
 * services read and contributes the settings button to the top menu.
 */
class PluginXmlTest {

    @Test
    void declaresTheIdsTheServicesRead() throws Exception {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
        try (InputStream in = new FileInputStream("plugin.xml")) {
            registry.addContribution(in, ContributorFactorySimple.createContributor("com.prirarix.pctool.ui.workbench"),
                    false, "plugin.xml", null, token);
        }
        for (String id : new String[] {"com.prirarix.pctool.ui.workbench.top.menu",
                "com.prirarix.pctool.ui.workbench.bottom.menu", "com.prirarix.pctool.ui.workbench.setting.menu",
                "com.prirarix.pctool.app.exit.validate"}) {
            assertNotNull(registry.getExtensionPoint(id), id);
        }
        IConfigurationElement[] top = registry.getConfigurationElementsFor("com.prirarix.pctool.ui.workbench.top.menu");
        assertEquals(1, top.length);
        assertEquals("com.prirarix.pctool.ui.workbench.extension.SettingTopMenu", top[0].getAttribute("class"));
        registry.stop(token);
    }
}
