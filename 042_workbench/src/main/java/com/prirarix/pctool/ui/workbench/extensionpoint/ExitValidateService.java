/*
 * Gathers the exit checks registered under this extension point id and returns a new list on every
 * call. Each configuration element's class is created; when it implements IExitValidate, a
 * context-injected instance of the same class is built with ContextInjectionFactory.make and
 * added. No filtering takes place. The result is sorted ascending by getOrder.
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
public class ExitValidateService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExitValidateService.class);
	private static final String ENTENSION_POINT_ID = "com.prirarix.pctool.app.exit.validate";

	@Inject
	private IExtensionRegistry registry;
	@Inject
	private IEclipseContext context;

	public List<IExitValidate> getExtensionList() {

		List<IExitValidate> extensionList = new ArrayList<>();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(ENTENSION_POINT_ID);
		// With no registrations the result is an empty list.
		if (config.length == 0) {
			LOGGER.info("IConfigurationElement is []");
			return extensionList;
		}
		try {
			for (IConfigurationElement e : config) {
				final Object obj = e.createExecutableExtension("class");
				if (obj instanceof IExitValidate) {
					IExitValidate extension = (IExitValidate) ContextInjectionFactory.make(obj.getClass(), context);
					extensionList.add(extension);
				}
			}
		} catch (final CoreException exp) {
			LOGGER.error("get extension list error", exp);
		}
		// Ascending: checks with orders 3 and 1 come back as 1 then 3.
		extensionList = extensionList.stream().sorted(Comparator.comparing(extension -> extension.getOrder())).collect(Collectors.toList());
		return extensionList;
	}

}
