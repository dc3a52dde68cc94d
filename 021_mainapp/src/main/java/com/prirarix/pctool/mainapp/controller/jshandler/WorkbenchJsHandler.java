/*
 * Exposes main-window operations to the embedded browser page, where each @CefMethod is callable
 * from JavaScript. The methods cover the window buttons, hiding to the tray, tab-change events, a
 * network check, navigation extensions and the UI language. Reading the language falls through
 * several sources in turn. Changing it stores the value in the system preference group and then
 * reloads the NLS texts. getCefJavaField passes field lookups to JfxCefUtils.
 */
package com.prirarix.pctool.mainapp.controller.jshandler;

import cn.hutool.core.util.StrUtil;

import com.prirarix.pctool.common.misc.event.TabChangeEvent;
import com.prirarix.pctool.extensionpoint.definition.context.NavigationContext;
import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;
import com.prirarix.pctool.nls.i18n.NLSLocale;

import java.util.Collections;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class WorkbenchJsHandler implements CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkbenchJsHandler.class);

    @Inject
    private IExtensionRegistry registry;

    /**
     * 首选项语言国际化Key
     */
    private static final String GROUP_SYSTEM_NODE = "system";
    /**
     * Preference group and key under which changeLocale stores the language and getCurrentLocale
     * reads it back.
     */
    private static final String LOCALE_NODE_KEY = "user.lang";

    @CefMethod
    public void onBtnMinClicked() {
        CefWindow mainWindow = JfxCefUtils.getMainWindow();
        mainWindow.minimizedWindow();
    }

    @CefMethod
    public void onBtnMidClicked() {
        CefWindow mainWindow = JfxCefUtils.getMainWindow();
        mainWindow.restoreWindow();
    }

    @CefMethod
    public void onBtnCloseClicked() {
        CefWindow mainWindow = JfxCefUtils.getMainWindow();
        mainWindow.requestClose();
    }

    @CefMethod
    public void openDialog() {
        FileDialogUtils.openFileDialog("1.png", "test", Collections.emptyMap(), JfxCefUtils.getMainWindow());
    }

    @CefMethod
    public void exitAppToSystemTray() {
        CefWindow mainWindow = JfxCefUtils.getMainWindow();
        // Hides the main window rather than closing it, unlike onBtnCloseClicked.
        mainWindow.hideWindow();
    }

    @CefMethod
    public void onTabChange(@CefParam("key") String key) {
        // Only posts the key; no check for null or unknown keys happens here.
        EventBusUtils.post(new TabChangeEvent(key));
    }

    @CefMethod
    public Integer checkNet() {
        // Returns 1 when NetUtils reports the network is up; otherwise it also sends a net/netFail
        // event with no detail to the main window page before returning 0.
        if (!NetUtils.updateNetStatus()) {
            JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(), new CustomEvent()
                    .setModule("net")
                    .setEvent("netFail")
                    .setDetail(null));
            return 0;
        }
        return 1;
    }

    @CefMethod
    public List<NavigateUrlWrapper> getNavigatorExtension() {
        // Returns the shared NavigationContext list itself, not a copy.
        return NavigationContext.NAVIGATE_URL_WRAPPERS;
    }

    /**
     * 获取当前语言
     */
    @CefMethod
    public String getCurrentLocale() {
        // Lookup order is as follows. A non-blank language.debug system property wins outright and
        // skips validation. Next comes the stored preference, then the language system property
        // with a default of zh, then the JVM default locale.
        String languageDebug = System.getProperty("language.debug");
        if(StrUtil.isNotBlank(languageDebug)){
            LOGGER.warn("workbench jshandler get locale from [ debug model ], value:{}",languageDebug);
            return languageDebug;
        }


        String locale = PreferenceUtils.get(GROUP_SYSTEM_NODE, LOCALE_NODE_KEY);
        LOGGER.info("workbench jshandler get locale from preference, value:{}",locale);
        if (StrUtil.isEmptyIfStr(locale)) {
            locale = System.getProperty("language", "zh");
            LOGGER.info("workbench jshandler get locale from rssp.ini, value:{}",locale);

        }

        // Reached only when the language property is set but empty, because getProperty with a
        // default never returns null; for example, -Dlanguage= gives an empty string here, so
        // Locale.getDefault().toString(), such as en_US, is used.
        if(StrUtil.isEmptyIfStr(locale)){
            locale = Locale.getDefault().toString();
            LOGGER.info("workbench jshandler get locale from Locale.getDefault(), value:{}",locale);

        }

        // Every non-debug result is checked, so a bad stored preference makes this throw instead
        // of returning.
        if (!NLSLocale.verifyLocale(locale)) {
            throw new IllformedLocaleException("locale format unsupport, pls check");
        }
        return locale;
    }

    /**
     * 更改语言
     */
    @CefMethod
    public void changeLocale(@CefParam("locale") String locale) {
        // Validation comes first so an unsupported value is never written to preferences.
        if (!NLSLocale.verifyLocale(locale)) {
            throw new IllformedLocaleException("locale format unsupport, pls check");
        }

        // The value is stored before the reload so that a later getCurrentLocale returns it.
        PreferenceUtils.put(GROUP_SYSTEM_NODE, LOCALE_NODE_KEY, locale);
        //刷新国际化文本
        AbstractNlsMessage.reload(new Locale(locale));
    }

    @Override
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
