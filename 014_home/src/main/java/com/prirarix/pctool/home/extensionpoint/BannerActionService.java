/*
 * Collects the banner action plug-ins contributed to one extension point of the platform's
 * extension registry. For each declared class whose instance implements IBannerAction, a new
 * instance is built through dependency injection from the injected Eclipse context. Results keep
 * the order the registry reports them in.
 */
package com.prirarix.pctool.home.extensionpoint;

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
 * 
 * @descripiton 扩张点服务
 *
 */
@Creatable
public class BannerActionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BannerActionService.class);

    private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.home.banner.action";

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private IEclipseContext context;

    /**
     * 获取拓展列表
     * 
     * @return
     */
    public List<IBannerAction> getExtensionList() {
        List<IBannerAction> quickEntryList = new ArrayList<>();
        IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
        if (config.length == 0) {
            LOGGER.info("IConfigurationElement is []");
            return quickEntryList;
        }
        try {
            for (IConfigurationElement e : config) {
                // Instantiates the class named by the element's "class" attribute; this throws
                // CoreException if the class cannot be loaded or created.
                Object obj = e.createExecutableExtension("class");
                if (obj instanceof IBannerAction) {
                    // The registry's object is used only for the type check and its class; the
                    // injected copy made here is the one returned.
                    IBannerAction extension = (IBannerAction) ContextInjectionFactory.make(obj.getClass(), context);
                    quickEntryList.add(extension);
                }
            }
            return quickEntryList;
        } catch (CoreException exp) {
            LOGGER.error("get extension list error", exp);
        }
        return quickEntryList;
    }


}
