/*
 * Serves the home page's front end through CEF-callable methods: reading the user type, listing
 * and saving the quick-function settings, and opening and closing the settings dialog. Saved
 * settings go to FunctionSettingService, which also gets the module visibility for each title that
 * has a module id; afterwards an update event tells the main window to reload. The single dialog
 * field links openSettingDialog and requestClose, so a second open replaces the reference to the
 * first dialog.
 */
package com.prirarix.pctool.home.controller.jshandler;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.home.constants.HomeSettingConstant;
import com.prirarix.pctool.home.dto.FunctionSettingDto;
import com.prirarix.pctool.home.entity.FunctionSetting;
import com.prirarix.pctool.home.i18n.HomeNLSMessage;
import com.prirarix.pctool.home.service.FunctionSettingService;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class HomeJsHandler implements CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(HomeJsHandler.class);

    @Inject
    SQLManager sqlManager;

    @Inject
    FunctionSettingService functionSettingService;

    /**
     * 功能管理窗口
     */
    private CefDialog dialog;

    /**
     * 获取用户类型
     *
     * @return 用户类型
     */
    @CefMethod
    public Integer getUserType() {
        return UserUtils.getUserType().getValue();
    }

    /**
     * 保存设置详情
     *
     * @param list 功能设置列表
     * @return boolean
     */
    @CefMethod
    public boolean saveAllSetting(List<FunctionSettingDto> list) {
        // Only title and status are copied into the entities; a true status becomes 1 (OPEN) and
        // false becomes 0 (CLOSE).
        functionSettingService.saveAll(list.stream()
                .map(s -> {
                    FunctionSetting func = new FunctionSetting();
                    func.setTitle(s.getTitle());
                    func.setStatus(s.isStatus() ? HomeSettingConstant.SettingStatus.OPEN.getValue()
                            : HomeSettingConstant.SettingStatus.CLOSE.getValue());
                    return func;
                })
                .collect(Collectors.toList()));
        // A second pass over the same list sets module visibility; unknown titles and titles
        // without a module id, such as the inspect entry, are skipped.
        list.forEach(s -> {
            String moduleId = HomeSettingConstant.FunctionEnum.getModuleIdByTitle(s.getTitle());
            if (StringUtils.isNotBlank(moduleId)) {
                functionSettingService.updateVersion(moduleId, s.isStatus());
            }
        });
        // The event goes to the main window's engine, not the dialog; the method returns true on
        // every path that completes.
        JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(), new CustomEvent()
                .setModule("functionSetting")
                .setEvent("update")
                .setDetail(null));
        return true;
    }

    /**
     * 获取功能列表数据
     *
     * @return 功能列表数据
     */
    @CefMethod
    public List<FunctionSettingDto> getFunctionDtoList() {
        return functionSettingService.getAllFunctionList().stream()
                .map(s -> {
                    FunctionSettingDto func = new FunctionSettingDto();
                    func.setTitle(s.getTitle());
                    // A stored 1 maps to true and any other value, including 0, maps to false;
                    // only title and status reach the front end.
                    func.setStatus(HomeSettingConstant.SettingStatus.OPEN.getValue() == s.getStatus());
                    return func;
                })
                .collect(Collectors.toList());
    }

    /**
     * 打开功能设置窗口
     */
    @CefMethod
    public void openSettingDialog() {
        // Opens a 1232 by 700 dialog with the settings page and passes this handler so the page
        // can call back into it; the dialog is kept for requestClose.
        dialog = CefDialogUtils.openDialog(true, Rect.of(1232, 700), HomeNLSMessage.home_text__common_tool_configurations,
                "http://platform/plugin/com.prirarix.pctool.home/web/home/component/setting.vue", this);
    }

    /**
     * 刷新首页快速设置插件
     */
    @CefMethod
    public void refreshSetting() {
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("home").setEvent("quickSettingRefresh").setDetail(null));
    }

    /**
     * 请求关闭前端页面弹窗
     */
    @CefMethod
    public void requestClose() {
        // Clearing the field after closing makes a repeated call do nothing.
        if (null != dialog) {
            dialog.requestClose();
            dialog = null;
        }
    }

    @Override
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }

}
