/*
 * Gathers the bottom-menu extensions registered under this extension point id and returns a new
 * list on every call. For each configuration element it creates the declared class. When that
 * object is an AbstractBottomMenuExtension, it builds a second, context-injected instance of the
 * same class and keeps that instance if isValidate is true. The list is sorted ascending by
 * getOrder.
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
public class BottomMenuService {
	private static final Logger LOGGER = LoggerFactory.getLogger(BottomMenuService.class);
	private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.ui.workbench.bottom.menu";

	@Inject
	private IExtensionRegistry registry;
	@Inject
	private IEclipseContext context;

	public List<AbstractBottomMenuExtension> getExtensionList() {

		List<AbstractBottomMenuExtension> extensionList = new ArrayList<>();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
		// With no registrations the method returns an empty list without sorting.
		if (config.length == 0) {
			LOGGER.info("IConfigurationElement is []");
			return extensionList;
		}
		try {
			for (IConfigurationElement e : config) {
				// This object is used only for the type check; the returned extension is a
				// different instance.
				final Object obj = e.createExecutableExtension("class");
				if (obj instanceof AbstractBottomMenuExtension) {
					// make builds the class through the context's injection, so its @Inject fields
					// such as contentPane and context are filled.
					AbstractBottomMenuExtension extension = (AbstractBottomMenuExtension) ContextInjectionFactory.make(obj.getClass(), context);
					if (extension.isValidate()) {
						extensionList.add(extension);
					}
				}
			}
		} catch (final CoreException exp) {
			LOGGER.error("get extension list error", exp);
		}
		// Ascending and stable: orders 2, 0, 1 come out as 0, 1, 2, and equal orders keep registry
		// order.
		extensionList = extensionList.stream().sorted(Comparator.comparing(extension -> extension.getOrder())).collect(Collectors.toList());
		return extensionList;
	}

}
