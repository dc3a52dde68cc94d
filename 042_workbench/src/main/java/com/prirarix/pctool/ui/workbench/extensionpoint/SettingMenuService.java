/*
 * Gathers the settings-menu extensions registered under this extension point id and returns a new
 * list on every call. Each configuration element's class is created. When it is an
 * AbstractSettingMenuExtension, a context-injected instance of the same class is built and kept if
 * validate returns true. The list is sorted ascending by getOrder, and SettingTopMenu shows it in
 * that order.
 */
package com.prirarix.pctool.ui.workbench.extensionpoint;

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

@Creatable
public class SettingMenuService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SettingMenuService.class);
	private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.ui.workbench.setting.menu";

	@Inject
	private IExtensionRegistry registry;
	@Inject
	private IEclipseContext context;

	public List<AbstractSettingMenuExtension> getExtensionList() {

		List<AbstractSettingMenuExtension> extensionList = new ArrayList<>();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
		// With no registrations the result is an empty list, which leaves the settings popup with
		// no items.
		if (config.length == 0) {
			LOGGER.info("IConfigurationElement is []");
			return extensionList;
		}
		try {
			for (IConfigurationElement e : config) {
				final Object obj = e.createExecutableExtension("class");
				if (obj instanceof AbstractSettingMenuExtension) {
					// The returned object is this injected instance, so primaryStage and context
					// are set before open is ever called.
					AbstractSettingMenuExtension extension = (AbstractSettingMenuExtension) ContextInjectionFactory.make(obj.getClass(), context);
					if (extension.validate()) {
						extensionList.add(extension);
					}
				}
			}
		} catch (final CoreException exp) {
			LOGGER.error("get extension list error", exp);
		}
		// Ascending and stable: orders 1, 0, 0 give the two 0 entries in registry order, then the
		// 1.
		extensionList = extensionList.stream().sorted(Comparator.comparing(extension -> extension.getOrder())).collect(Collectors.toList());
		return extensionList;
	}

}
