/*
 * Base for login JavaScript handlers that finds the login service implementation at run time and
 * keeps it. The first call to getQualifierInstance loads a class named in LoginConstants from a
 * bundle also named there. It builds that class through Eclipse context injection and caches it in
 * a protected field. Later calls return the cached instance, whatever context they pass.
 */
package com.prirarix.pctool.login.controller.jshandler;

import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;
import com.prirarix.pctool.login.service.BaseLoginServiceInterface;
import com.prirarix.pctool.login.util.LoginConstants;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoginJsHandler extends DefaultCefWindowBinder<CefWindow> implements CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLoginJsHandler.class);

    /**
     * Shared with subclasses; null until getQualifierInstance first succeeds.
     */
    protected BaseLoginServiceInterface baseLoginServiceInterface;

    /**
     * 获取登录服务实现类
     */
    public BaseLoginServiceInterface getQualifierInstance(IEclipseContext eclipseContext) {
        if (baseLoginServiceInterface != null) {
            return baseLoginServiceInterface;
        }
        try {
            // Platform.getBundle returns null when the bundle is not installed, so that case ends
            // as an exception caught below.
            Class<?> aClass = Platform.getBundle(LoginConstants.EXTENSION_LOGIN_BUNDLE_ID)
                    .loadClass(LoginConstants.EXTENSION_LOGIN_SERVICE_CLASS_NAME);
            if (aClass == null) {
                throw new IllegalStateException(LoginNLSMessage.login_impl_class_not_found);
            }
            // ContextInjectionFactory.make creates the instance and fills its injected
            // dependencies from the given context.
            baseLoginServiceInterface =  (BaseLoginServiceInterface) ContextInjectionFactory.make(aClass, eclipseContext);

        } catch (Exception e) {
            // Every failure, including the IllegalStateException above, is logged and rethrown as
            // IllegalArgumentException. The cache stays null, so the next call tries the lookup
            // again.
            LOGGER.error(LoginNLSMessage.login_get_service_class_name_exception, e);
            throw new IllegalArgumentException(e);
        }
        return baseLoginServiceInterface;
    }

}
