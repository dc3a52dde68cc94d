/*
 * Gathers the top-bar extensions registered under this extension point id and returns a new list
 * on every call. Each configuration element's class is created. When it is an
 * AbstractTopMenuExtension, a context-injected instance of the same class is built; if validate is
 * true, init is called and the instance is kept. The list is sorted by getOrder in descending
 * order, unlike the other services.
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
public class TopMenuService {
	private static final Logger LOGGER = LoggerFactory.getLogger(TopMenuService.class);
	private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.ui.workbench.top.menu";

	@Inject
	private IExtensionRegistry registry;
	@Inject
	private IEclipseContext context;

	public List<AbstractTopMenuExtension> getExtensionList() {

		List<AbstractTopMenuExtension> extensionList = new ArrayList<>();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
		// With no registrations the result is an empty list.
		if (config.length == 0) {
			LOGGER.info("IConfigurationElement is []");
			return extensionList;
		}
		try {
			for (IConfigurationElement e : config) {
				final Object obj = e.createExecutableExtension("class");
				if (obj instanceof AbstractTopMenuExtension) {
					AbstractTopMenuExtension extension = (AbstractTopMenuExtension) ContextInjectionFactory.make(obj.getClass(), context);
					if (extension.validate()) {
						// init runs only for kept extensions and before sorting, so each node
						// exists before any caller asks for getNode.
						extension.init();
						extensionList.add(extension);
					}
				}
			}
		} catch (final CoreException exp) {
			LOGGER.error("get extension list error", exp);
		}
		// The lambda's parameter type is spelled out so that chaining reversed compiles.
		// Descending order: SettingTopMenu at 1 comes before entries at 0.
		extensionList = extensionList.stream().sorted(Comparator.comparing((AbstractTopMenuExtension extension) -> extension.getOrder()).reversed())
				.collect(Collectors.toList());
		return extensionList;
	}

}
