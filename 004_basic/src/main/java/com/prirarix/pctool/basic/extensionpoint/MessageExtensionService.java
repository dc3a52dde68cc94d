/*
 * Returns injected instances of each class contributed to the message trigger extension point, in
 * registry order. Each element's class attribute is instantiated to check that it is a
 * MessageExtension. A second instance built by ContextInjectionFactory.make is the one kept.
 */
package com.prirarix.pctool.basic.extensionpoint;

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
public class MessageExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageExtensionService.class);

    private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.message.trigger";

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private IEclipseContext context;

    public List<MessageExtension> getExtensions() {
        List<MessageExtension> extensionList = new ArrayList<MessageExtension>();
        IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
        // With no contributions, the method logs and returns an empty mutable list.
        if (config.length == 0) {
            LOGGER.info("IConfigurationElement is []");
            return extensionList;
        }
        // A CoreException stops the loop, and the extensions already collected are returned.
        try {
            for (IConfigurationElement e : config) {
                final Object obj = e.createExecutableExtension("class");
                // Classes that do not extend MessageExtension are skipped silently.
                if (obj instanceof MessageExtension) {
                    final MessageExtension extension = (MessageExtension) ContextInjectionFactory.make(obj.getClass(),
                            context);
                    extensionList.add(extension);
                }
            }
        } catch (CoreException exp) {
            LOGGER.error("获取" + ENTENSION_POINT_ID + "拓展列表错误", exp);
        }

        return extensionList;
    }
}
