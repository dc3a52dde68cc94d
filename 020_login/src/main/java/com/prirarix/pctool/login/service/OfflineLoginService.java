/*
 * Controller for the offline-remind dialog. login opens the dialog with this object as its
 * controller, and parseLicense lets the user pick a .lic file, then reads and validates it.
 * licenseLogin logs in with the license stored by the last parseLicense call, so parseLicense must
 * succeed first. logout clears the current user, posts a LOGOUT event and reopens the dialog.
 */
package com.prirarix.pctool.login.service;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.misc.event.LoginEvent;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.FrameworkUtil;

/**
 * 离线登录Service <br>
 * 
 *
 */
@Creatable
public class OfflineLoginService implements CefJavaController {

    /**
     * Set by login and used by parseLicense and requestClose. Before login is called it is null,
     * and requestClose then fails.
     */
    private CefDialog dialog;
    private LicenseApplyDto licenseApplyDto;

    @Inject
    private UserService userService;

    @Inject
    LicenseApplyService licenseApplyService;

    @Inject
    private StatisticsService statisticsService;

    public void login() {
        String symbolicName = FrameworkUtil.getBundle(getClass()).getSymbolicName();
        statisticsService.pv("pctool/com.prirarix.pctool.license/offline-login", "用户打开离线登录页面");
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(632, 400), "登录",
                "http://platform/plugin/" + symbolicName + "/web/login/component/offline-remind.vue", this, null);
    }

    public void logout() {
        // The user is captured before being cleared so the event and the front end receive the
        // user who logged out.
        UserDto userDto = UserUtils.get();
        // 将原登录用户更新为注销状态
        userService.resetUserLoginStatus(userDto);

        // 设置后台线程读取的用户信息
        UserUtils.setUser(new UserDto());
        // 用户登出操作
        EventBusUtils.post(new LoginEvent(LoginEventType.LOGOUT, userDto));
        // 前端状态更新
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("logout").setEvent("logoutRefresh").setDetail(userDto));

        // After logout the offline login dialog opens again right away.
        login();
    }

    public LicenseApplyDto parseLicense() throws Exception {
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[] { "*.lic" }, "*");
        File licFile = FileDialogUtils.openFileDialog("", "导入授权文件", typeMap, dialog);
        // A null result is treated as no file chosen. The message is shown inside the dialog, then
        // the call fails.
        if (Objects.isNull(licFile)) {
            CefDialogUtils.showInnerMessage(dialog, "授权文件不能为空，请重新上传", "error");
            throw new BusinessException("授权文件不能为空，请重新上传");
        }

        // This call also stores the file in the license apply service, which licenseLogin later
        // copies.
        licenseApplyDto = licenseApplyService.getLicenseApplyDto(licFile);
        licenseApplyService.validate(licenseApplyDto);

        return licenseApplyDto;
    }

    public void licenseLogin() throws IOException {
        // Uses the DTO and file kept from the last parseLicense call.
        licenseApplyService.login(licenseApplyDto);
    }

    @CefMethod
    public void requestClose() {
        dialog.requestClose();
    }

    /**
     * The field name is passed to JfxCefUtils.getFieldFinder, and this instance is not consulted.
     */
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }

}
