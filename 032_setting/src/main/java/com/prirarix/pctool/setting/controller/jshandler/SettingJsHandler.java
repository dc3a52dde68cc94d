/*
 * JavaScript-callable handler behind the settings page. It discovers setting pages contributed
 * through the settingItems extension point, builds each one through Eclipse context injection,
 * sorts them and caches them in the shared SettingContext list, which the page reads and the open
 * methods search. Opening a page stores the new dialog in the static baseDialog inherited from
 * AbstractSettingJsHandler, which requestClose and the help download later use. Other entry points
 * report the version string, record usage statistics and post settings trigger events on the event
 * bus.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.prirarix.pctool.common.misc.event.SettingsTriggerEvent;
import com.prirarix.pctool.common.misc.event.enums.SettingsTriggerEventType;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.extensionpoint.definition.context.SettingContext;
import com.prirarix.pctool.extensionpoint.definition.items.setting.AbstractSettingExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.SettingUrlWrapper;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CreatableSingleton;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.setting.extension.impl.SystemPreferenceExtensionPointImpl;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;
import com.prirarix.pctool.setting.pojo.dto.CollectDataEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CreatableSingleton
public class SettingJsHandler extends AbstractSettingJsHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingJsHandler.class);

    private static final String SETTING_EXTENSION_POINT_ID = "com.prirarix.pctool.extensionpoint.definition.settingItems";

    @Inject
    private IEclipseContext e4Context;

    @Inject
    private IExtensionRegistry registry;

    @Inject
    private StatisticsService statisticsService;


    @Override
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }

    @CefMethod
    public List<SettingUrlWrapper> getSettingsForExtensions() {
        // The list is loaded lazily on the first call; later calls return the cached shared list
        // without rescanning the registry.
        if (SettingContext.isEmpty()) {
            getSettingsForExtensionList();
        }
        return SettingContext.SETTING_URL_WRAPPERS;
    }

    /**
     * 获取所有插件提供的页面信息
     */
    public List<SettingUrlWrapper> getSettingsForExtensionList() {
        List<SettingUrlWrapper> settings = new ArrayList<>();
        IConfigurationElement[] config = registry.getConfigurationElementsFor(SETTING_EXTENSION_POINT_ID);

        // Returns before clearing, so an earlier cached list survives when no contributions are
        // found.
        if (config.length == 0) {
            LOGGER.info("IConfigurationElement is []");
            return settings;
        }

        try {
            // Cleared before rebuilding so repeated loads do not accumulate duplicate pages.
            SettingContext.SETTING_URL_WRAPPERS.clear();
            for (IConfigurationElement e : config) {
                // This instance only reveals the contributed class; the usable instance is created
                // in the next step.
                Object obj = e.createExecutableExtension("class");
                // Obtain the extension
                if (obj instanceof AbstractSettingExtensionPoint) {
                    // A second instance is built through ContextInjectionFactory so its injected
                    // fields are filled from e4Context.
                    AbstractSettingExtensionPoint extension = (AbstractSettingExtensionPoint) ContextInjectionFactory.make(obj.getClass(), e4Context);
                    SettingUrlWrapper setting = extension.createSetting();
                    settings.add(setting);
                }
            }
        } catch (CoreException exp) {
            // A failure stops the loop, but the pages built before it are still sorted and
            // published below.
            LOGGER.error("get extension list error", exp);
        }
        // Ascending by getSort; wrappers with equal sort values keep registry order because
        // sorting an ordered stream is stable.
        settings = settings.stream()
                .sorted(Comparator.comparing(SettingUrlWrapper::getSort))
                .collect(Collectors.toList());
        SettingContext.SETTING_URL_WRAPPERS.addAll(settings);
        return settings;
    }

    @CefMethod
    public void openDialog(String settingId) {
        // findFirst short-circuits, so only the wrappers checked up to the match receive a random
        // id; later id-less wrappers keep null until a later search reaches them.
        Optional<SettingUrlWrapper> optional = SettingContext.SETTING_URL_WRAPPERS.stream().filter(o -> {
            // 没有id的页面先分配一个随机id
            if (o.getId() == null) {
                o.setId(UUID.randomUUID().toString());
            }
            return o.getId().equals(settingId);
        }).findFirst();
        // An unknown id only logs an error; no dialog opens and baseDialog keeps its previous
        // value.
        if (!optional.isPresent()) {
            LOGGER.error(SettingNLSMessage.setting_extension_point_not_found);
            return;
        }
        SettingUrlWrapper settingUrlWrapper = optional.get();
        // Width and height are truncated to int, e.g. 832.9 becomes 832; the new dialog replaces
        // the shared baseDialog and receives this handler.
        baseDialog = CefDialogUtils.openDialog(
                JfxCefUtils.getMainWindow(),
                true,
                new Rect((int) settingUrlWrapper.getRect().getWidth(), (int) settingUrlWrapper.getRect().getHeight()),
                settingUrlWrapper.getLabel(),
                settingUrlWrapper.getPath(),
                this,
                null
        );

    }

    @CefMethod
    public void openSystemPreferenceDialog() {
        // Matches by page path rather than by id, picking the page whose path equals the system
        // preference page path.
        Optional<SettingUrlWrapper> optional = SettingContext.SETTING_URL_WRAPPERS.stream().filter(o -> {
            if (o.getId() == null) {
                o.setId(UUID.randomUUID().toString());
            }
            return SystemPreferenceExtensionPointImpl.systemPreferenceExtensionPagePath.equals(o.getPath());
        }).findFirst();
        if (!optional.isPresent()) {
            LOGGER.error(SettingNLSMessage.setting_extension_point_not_found);
            return;
        }
        SettingUrlWrapper settingUrlWrapper = optional.get();
        // Same as openDialog except for the extra parameter offline=1 handed to the dialog.
        baseDialog = CefDialogUtils.openDialog(
                JfxCefUtils.getMainWindow(),
                true,
                new Rect((int) settingUrlWrapper.getRect().getWidth(), (int) settingUrlWrapper.getRect().getHeight()),
                settingUrlWrapper.getLabel(),
                settingUrlWrapper.getPath(),
                this,
                Collections.singletonMap("offline", "1")
        );
    }

    @CefMethod
    public String initVersion() {
        // Application name and version joined by one space.
        return SoftwareContext.APPLICATION_NAME + " " + SoftwareContext.VERSION;
    }

    @CefMethod
    public void collectFuncData(CollectDataEntity entity) {
        // Records one page view under the entity's id string with its audit message.
        statisticsService.pv(entity.getIdString(), entity.getAuditMsg());
    }

    @CefMethod
    public void triggerClick(Integer triggerType) {
        // The integer is mapped to an event type by SettingsTriggerEventType.get before the event
        // is posted.
        EventBusUtils.post(new SettingsTriggerEvent(SettingsTriggerEventType.get(triggerType)));
    }

    @CefMethod
    public void requestClose(){
        // Closes the dialog last opened by openDialog or openSystemPreferenceDialog.
        baseDialog.requestClose();
    }
}
