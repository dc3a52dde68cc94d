/*
 * Returns injected instances of each login extension contributed to the login extension point, in
 * registry order. The order() value is not applied here. Each element is instantiated once for a
 * type check, and ContextInjectionFactory.make then creates the instance that is returned.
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

/**
 * 用户登录后触发器扩展点服务类
 */
@Creatable
public class LoginExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginExtensionService.class);

    private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.basic.user.login";

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private IEclipseContext context;

    public List<AbstractLoginExtension> getExtensions() {
        List<AbstractLoginExtension> extensionList = new ArrayList<AbstractLoginExtension>();
        IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
        // With no contributions, the method logs and returns an empty mutable list.
        if (config.length == 0) {
            LOGGER.info("IConfigurationElement is []");
            return extensionList;
        }
        // A CoreException ends the loop, and any extensions built before it are still returned.
        try {
            for (IConfigurationElement e : config) {
                final Object obj = e.createExecutableExtension("class");
                // Only subclasses of AbstractLoginExtension are kept; other classes are ignored
                // without logging.
                if (obj instanceof AbstractLoginExtension) {
                    final AbstractLoginExtension extension = (AbstractLoginExtension) ContextInjectionFactory
                            .make(obj.getClass(), context);
                    extensionList.add(extension);
                }
            }
        } catch (CoreException exp) {
            LOGGER.error("获取" + ENTENSION_POINT_ID + "拓展列表错误", exp);
        }

        return extensionList;
    }
}
