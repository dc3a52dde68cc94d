/*
 * Builds the list of home-page quick entries from plug-ins contributed to one extension point,
 * injecting each one from the shared Eclipse context. Elements whose class does not implement
 * IHomeQuickEntry are skipped. The list is then sorted by getOrder, ascending. If no elements are
 * contributed, an empty list is returned without sorting.
 */
package com.prirarix.pctool.home.extensionpoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @descripiton 快捷方式拓展
 *
 */
@Creatable
public class HomeQuickEntryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HomeQuickEntryService.class);

    private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.home.quick.entry";

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private IEclipseContext context;

    /**
     * 获取扩展列表
     * 
     * @return
     */
    public List<IHomeQuickEntry> getExtensionList() {
        List<IHomeQuickEntry> quickEntryList = new ArrayList<>();
        IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
        if (config.length == 0) {
            LOGGER.info("home IConfigurationElement is []");
            return quickEntryList;
        }
        try {
            for (IConfigurationElement e : config) {
                // Creates the class named in the "class" attribute; a CoreException here ends the
                // whole loop.
                Object obj = e.createExecutableExtension("class");
                if (obj instanceof IHomeQuickEntry) {
                    // make builds a second, injected instance of the same class, and only that
                    // instance is kept.
                    IHomeQuickEntry homeQuickEntry = (IHomeQuickEntry) ContextInjectionFactory.make(obj.getClass(), context);
                    quickEntryList.add(homeQuickEntry);
                }
            }
        } catch (CoreException exp) {
            LOGGER.error("获取设备action拓展列表错误", exp);
        }
        // Runs even after an error, so a partial list is still ordered. For orders 3, 1, 2 the
        // result is 1, 2, 3, and equal orders keep their registry order.
        quickEntryList = quickEntryList.stream().sorted(Comparator.comparing(quickEntry -> quickEntry.getOrder())).collect(Collectors.toList());
        return quickEntryList;
    }

}
