package com.prirarix.pctool.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.inspect.extension.InspectExitValidate;
import com.prirarix.pctool.inspect.service.TaskDispatcher;
import com.prirarix.pctool.ui.workbench.extensionpoint.ExitValidateService;
import com.prirarix.pctool.ui.workbench.extensionpoint.IExitValidate;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

/**
 * Closing the program while inspecting: 042's ExitValidateService reads this bundle's contribution from
 * the plugin.xml files as the registry holds them, and the check vetoes the exit while the dispatcher holds a
 * (scheduled) inspection package.
 */
class ExitValidateJobTest {

    private static void contribute(IExtensionRegistry registry, Object token, URL pluginXml, String bundle) throws Exception {
        try (InputStream in = pluginXml.openStream()) {
            registry.addContribution(in, ContributorFactorySimple.createContributor(bundle), false, pluginXml.toString(), null, token);
        }
    }

    @Test
    void vetoesTheExitWhileAPackageIsScheduled() throws Exception {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
        URL workbenchJar = ExitValidateService.class.getProtectionDomain().getCodeSource().getLocation();
        contribute(registry, token, new URL("jar:" + workbenchJar + "!/plugin.xml"), "com.prirarix.pctool.ui.workbench");
        File classes = new File(InspectExitValidate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        contribute(registry, token, new File(classes, "plugin.xml").toURI().toURL(), "com.prirarix.pctool.inspect");
        IEclipseContext context = EclipseContextFactory.create();
        context.set(IExtensionRegistry.class, registry);

        List<IExitValidate> checks = ContextInjectionFactory.make(ExitValidateService.class, context).getExtensionList();
        assertEquals(1, checks.size());
        IExitValidate check = checks.get(0);
        assertTrue(check instanceof InspectExitValidate);

        TaskPackageConfigDto config = new TaskPackageConfigDto();
        config.setTaskName("夜间巡检");
        config.setSheduleTime(LocalDateTime.now().plusHours(1));
        TaskPackage scheduled = new TaskPackage(config);
        TaskDispatcher.getInstance().addTaskPackage(scheduled);
        assertFalse(check.validate());

        // deleting the scheduled task (the page's delete) lets the program close again
        TaskDispatcher.getInstance().removeScheduleTaskPackage(scheduled.getTaskPackageId());
        assertTrue(check.validate());
        registry.stop(token);
    }
}
