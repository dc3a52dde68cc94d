/*
 * Exposes title bar actions to the embedded browser page through @CefMethod calls: the current
 * user, the navigation entries, tool and document switching, and window closing. loadNavigate
 * filters the shared navigation list by model type. It also sends the software title to the page
 * and schedules a network-status listener two seconds later; each call schedules one more
 * registration. Tool and document switches reach their modules as CustomEvents from a background
 * thread after a 300 ms pause. requestClose closes a recorded child dialog first, and only
 * otherwise the handler's own dialog.
 */
package com.prirarix.pctool.titlebox.controller.jshandler;

import cn.hutool.core.bean.BeanUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.extensionpoint.definition.context.NavigationContext;
import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.net.NetStatusEvent;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.home.constants.HomeSettingConstant;
import com.prirarix.pctool.home.entity.FunctionSetting;
import com.prirarix.pctool.home.service.FunctionSettingService;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.titlebox.i18n.TitleboxNLSMessage;
import com.prirarix.pctool.titlebox.service.SoftwareContextService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class TitleBoxJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TitleBoxJsHandler.class);

    private CefDialog dialog;

    @Inject
    private UserService userService;

    @Inject
    private FunctionSettingService functionSettingService;

    @Inject
    private SoftwareContextService softwareContextService;

    /**
     * Checked first by requestClose; childrenClose closes it and resets it to null.
     */
    private CefDialog childrenDialog;

    /**
     * Last network state sent to the page. It starts true, so no event goes out until a check
     * returns false; after that each change is sent once.
     */
    private final AtomicBoolean lastNetStatus = new AtomicBoolean(true);

    @CefMethod
    public UserDto getUserId() {
        return UserUtils.get();
    }

    @CefMethod
    public List<NavigateUrlWrapper> loadNavigate() {
        // setNavigate only reads this shared static list and returns copies of the kept entries in
        // a new list.
        List<NavigateUrlWrapper> navigateUrlWrappers = NavigationContext.NAVIGATE_URL_WRAPPERS;
        LOGGER.info("load navigateUrlWrappers.size={}", navigateUrlWrappers.size());
        navigateUrlWrappers = setNavigate(navigateUrlWrappers);

        // Sends the software title as a titleBox softwareInfo event before the list is returned.
        JfxCefUtils.dispatchEvent(
                new CustomEvent().setModule("titleBox").setEvent("softwareInfo").setDetail(softwareContextService.getTitle()));

        // push network status changes to the title box
        ThreadUtils.schedule(() -> {
            // Registration waits two seconds; the callback ignores its status argument and polls
            // NetUtils.updateNetStatus itself.
            NetStatusEvent.registerNetStatusEvent((status) -> {
                boolean updateNetStatus = NetUtils.updateNetStatus();
                // Only changes are sent: with true stored, a result of false stores false and
                // sends false once, and a later false sends nothing.
                if (lastNetStatus.get() != updateNetStatus) {
                    lastNetStatus.set(updateNetStatus);
                    JfxCefUtils.dispatchEvent(new CustomEvent().setModule("titleBox").setEvent("netStatus")
                            .setDetail(updateNetStatus));
                }
            });
        }, 2, TimeUnit.SECONDS);

        return navigateUrlWrappers;
    }

    /**
     * Picks entries by the pctool.modelType preference, default 1. Mode 1 keeps the home entry
     * plus entries whose key is the id of a function setting with status 1. Any other mode keeps
     * only home, CUSTOM_DEVICE, HEALTHY_INSPECT and TOOL. Kept entries are copied into new
     * NavigateUrlWrapper objects in input order.
     */
    private List<NavigateUrlWrapper> setNavigate(List<NavigateUrlWrapper> navigateUrlWrappers) {
        List<NavigateUrlWrapper> newWrapper = new ArrayList<>();
        int modelType = SystemPreferenceUtils.getAsInt("pctool.modelType", 1);
        // 标准模式下获取设置的可显示功能
        if (1 == modelType) {
            List<String> titleIds = functionSettingService.getAllFunctionList().stream()
                    .filter(s -> s.getStatus() == 1).map(FunctionSetting::getId).collect(Collectors.toList());
            navigateUrlWrappers.forEach(dto -> {
                // Home is kept even when no enabled function setting matches it; a null key throws
                // here.
                if (dto.getKey().equals(HomeSettingConstant.homeKey) || titleIds.contains(dto.getKey())) {
                    NavigateUrlWrapper urlWrapper = new NavigateUrlWrapper();
                    BeanUtil.copyProperties(dto, urlWrapper);
                    newWrapper.add(urlWrapper);
                }
            });
        } else {
            navigateUrlWrappers.forEach(dto -> {
                if (dto.getKey().equals(HomeSettingConstant.homeKey)
                        || dto.getKey().equals(HomeSettingConstant.FunctionEnum.CUSTOM_DEVICE.getId())
                        || dto.getKey().equals(HomeSettingConstant.FunctionEnum.HEALTHY_INSPECT.getId())
                        || dto.getKey().equals(HomeSettingConstant.FunctionEnum.TOOL.getId())) {
                    NavigateUrlWrapper urlWrapper = new NavigateUrlWrapper();
                    BeanUtil.copyProperties(dto, urlWrapper);
                    newWrapper.add(urlWrapper);
                }
            });
        }
        return newWrapper;
    }

    @CefMethod
    public void goTool(String toolName) {
        // Returns at once; a background thread sleeps 300 ms, then sends a toolkit switchActive
        // event naming the tool.
        ThreadUtils.run(() -> {
            ThreadUtils.sleep(300L);
            CustomEvent event = new CustomEvent();
            event.setModule("toolkit").setEvent("switchActive").setDetail(toolName);
            JfxCefUtils.dispatchEvent(event);
        });
    }

    /**
     * Same as goTool, but sends the int to the document module.
     */
    @CefMethod
    public void goDocument(int toolName) {
        ThreadUtils.run(() -> {
            ThreadUtils.sleep(300L);
            CustomEvent event = new CustomEvent();
            event.setModule("document").setEvent("switchActive").setDetail(toolName);
            JfxCefUtils.dispatchEvent(event);
        });
    }

    /**
     * Asks the main window to close; does nothing when there is none.
     */
    @CefMethod
    public void onBtnCloseClicked() {
        CefWindow mainWindow = JfxCefUtils.getMainWindow();
        if (mainWindow != null) {
            mainWindow.requestClose();
        }
    }

    @CefMethod
    public void requestClose() {
        if (childrenDialog != null) {
            childrenClose();
            return;
        }
        // Does nothing while dialog is unset; nothing in this class assigns it.
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @CefMethod
    public void openToolkitTab() {
        // Brings the main window up and focuses it, then sends it the toolkitTab toMenu event
        // carrying the localized toolkit label.
        CefWindow mainWindow = JfxCefUtils.getMainWindow();
        if (mainWindow != null) {
            mainWindow.showWindow();
            mainWindow.activeWindow();
            JfxCefUtils.dispatchEvent(mainWindow,
                    new CustomEvent("toolkitTab", "toMenu", TitleboxNLSMessage.titlebox_toolkit));
        }
    }

    /**
     * Needs a non-null childrenDialog; resetting it lets the next requestClose reach dialog.
     */
    @CefMethod
    public void childrenClose() {
        childrenDialog.requestClose();
        childrenDialog = null;
    }

    /**
     * Field lookups from the page go to JfxCefUtils.getFieldFinder by name.
     */
    @Override
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
