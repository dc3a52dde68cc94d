/*
 * Gathers contributions to the com.prirarix.pctool.inspect.tool.ext extension point as
 * AbstractInspectExt objects. getExtensionList reads configuration elements from the injected
 * registry, instantiates each element's class attribute, and for matching types builds an injected
 * instance from the injected context. @Creatable lets the DI container create this service on
 * demand.
 */
package com.prirarix.pctool.inspect.extensionpoint;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class InspectExtService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectExtService.class);

    private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.inspect.tool.ext";

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private IEclipseContext context;

    public List<AbstractInspectExt> getExtensionList() {

        List<AbstractInspectExt> quickEntryList = new ArrayList<>();

        IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
        // With no contributions it logs and returns the empty list.
        if (config.length == 0) {
            LOGGER.info("IConfigurationElement is []");
            return quickEntryList;
        }

        // The try wraps the whole loop, so a CoreException on one element ends the loop and
        // returns only the extensions gathered before it.
        try {
            for (IConfigurationElement e : config) {
                // This first instance only serves the type test; make then builds a second
                // instance of the same class with injection from context, and only that one is
                // kept.
                final Object obj = e.createExecutableExtension("class");
                // Objects of any other type are skipped without a log entry.
                if (obj instanceof AbstractInspectExt) {
                    AbstractInspectExt extension = (AbstractInspectExt) ContextInjectionFactory.make(obj.getClass(), context);
                    quickEntryList.add(extension);
                }
            }
        } catch (CoreException exp) {
            LOGGER.error("get extension list error", exp);
        }
        return quickEntryList;
    }
}
