/*
 * Creates message service instances of a requested class and injects them from the Eclipse
 * context. If the class cannot be created, a MessageService is used instead.
 */
package com.prirarix.pctool.setting.utils;

import com.prirarix.pctool.setting.service.AbstractMessageService;
import com.prirarix.pctool.setting.service.MessageService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the factory of {@link AbstractMessageService}
 */
@Singleton
@Creatable
public class MessageServiceFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageServiceFactory.class);
	/**
	 * The context whose objects are injected into each new service.
	 */
	@Inject
	private IEclipseContext context;

	public <T extends AbstractMessageService> AbstractMessageService getMessageService(Class<T> messageServiceClass) {
		AbstractMessageService messageService = null;
		try {
			// Needs an accessible no-argument constructor. Any failure, such as an abstract class,
			// falls back to MessageService, so the caller may get a different type than it asked
			// for.
			messageService = messageServiceClass.newInstance();
		} catch (Exception e) {
			LOGGER.error("Failed to obtain the specified implementation of AbstractMessageService", e);
			messageService = new MessageService();
		}
		// Runs for both the requested instance and the fallback, so @Inject members are filled in
		// before the service is returned.
		ContextInjectionFactory.inject(messageService, context);
		return messageService;
	}

}
