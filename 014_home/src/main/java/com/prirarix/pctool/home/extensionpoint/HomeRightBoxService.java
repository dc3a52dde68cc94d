/*
 * Gathers the right-hand home boxes contributed to one extension point and injects each from the
 * Eclipse context. Elements whose class does not implement IHomeRightBox are skipped. The
 * survivors are returned sorted by getOrder, ascending. If no elements are contributed, an empty
 * list comes back at once.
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
 * @descripiton 扩张点服务
 *
 */
@Creatable
public class HomeRightBoxService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HomeRightBoxService.class);

    private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.home.right.box";

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private IEclipseContext context;

    /**
     * 获取拓展列表
     * 
     * @return
     */
    public List<IHomeRightBox> getExtensionList() {
        List<IHomeRightBox> extensionList = new ArrayList<>();
        IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
        if (config.length == 0) {
            LOGGER.info("IConfigurationElement is []");
            return extensionList;
        }
        try {
            for (IConfigurationElement e : config) {
                // Loads and creates the class named by the "class" attribute, throwing
                // CoreException if that fails.
                Object obj = e.createExecutableExtension("class");
                if (obj instanceof IHomeRightBox) {
                    // The registry instance only supplies the class; the new instance made with
                    // context injection is the one stored.
                    IHomeRightBox extension = (IHomeRightBox) ContextInjectionFactory.make(obj.getClass(), context);
                    extensionList.add(extension);
                }
            }
        } catch (CoreException exp) {
            LOGGER.error("get extension list error", exp);
        }
        // Ascending by order, e.g. 5, 2, 9 becomes 2, 5, 9; equal orders keep registry order.
        extensionList = extensionList.stream().sorted(Comparator.comparing(extension -> extension.getOrder())).collect(Collectors.toList());
        return extensionList;
    }

}
