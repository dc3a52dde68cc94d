/*
 * Builds the device actions contributed to the device action extension point and returns them
 * sorted ascending by getOrder. For each configuration element, the class attribute is
 * instantiated once only to test its type. ContextInjectionFactory.make then creates a second,
 * injected instance of that class, and that instance is the one returned.
 */
package com.prirarix.pctool.basic.extensionpoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备的Action触发器扩展点服务类
 */
@Creatable
public class DeviceActionExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceActionExtensionService.class);

    private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.basic.device.action";

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private IEclipseContext context;

    public List<IDeviceAction> getDeviceActionExtensions() {
        List<IDeviceAction> actionList = new ArrayList<IDeviceAction>();
        // With no contributions, the method logs and returns an empty mutable list.
        IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
        if (config.length == 0) {
            LOGGER.info("IConfigurationElement is []");
            return actionList;
        }
        // A CoreException from any element ends the loop. The actions gathered before it are still
        // sorted and returned.
        try {
            for (IConfigurationElement e : config) {

                final Object obj = e.createExecutableExtension("class");
                // Contributions that do not implement IDeviceAction are skipped without logging.
                if (obj instanceof IDeviceAction) {
                    final IDeviceAction action = (IDeviceAction) ContextInjectionFactory.make(obj.getClass(), context);
                    actionList.add(action);
                }

            }
        } catch (CoreException exp) {
            LOGGER.error("获取设备action拓展列表错误", exp);
        }

        // Example: orders 3, 1, 2 come back as 1, 2, 3. The sort on this ordered stream is stable,
        // so equal orders keep registry order.
        actionList = actionList.stream()
                .sorted(Comparator.comparing(action -> action.getOrder()))
                .collect(Collectors.toList());
        return actionList;
    }

    private void executeExtension(final Object o) {
        ISafeRunnable runnable = new ISafeRunnable() {
            @Override
            public void handleException(Throwable e) {
                System.out.println("Exception in client");
            }

            @Override
            public void run() throws Exception {

            }
        };
        SafeRunner.run(runnable);
    }
}
