/*
 * Backs the certificate pages shown in embedded-browser dialogs: listing, viewing, binding and
 * unbinding the user's certificates through app HTTP posts and UserCertificateService, with
 * statistics for pages opened. userCertificatePageShow opens the main dialog and keeps it in
 * dialog. certificateAddPageShow opens the add page as its child, and addUserCertificate refreshes
 * the main page, so both need the main dialog opened first. requestClose closes the child first if
 * present, else the main dialog.
 */
package com.prirarix.pctool.titlebox.controller.jshandler;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.setting.utils.AppHttpClientService;
import com.prirarix.pctool.titlebox.dto.CertificateTypeEnum;
import com.prirarix.pctool.titlebox.dto.UserCertificateAdd;
import com.prirarix.pctool.titlebox.dto.UserCertificateDto;
import com.prirarix.pctool.titlebox.i18n.TitleboxNLSMessage;
import com.prirarix.pctool.titlebox.service.UserCertificateService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class UserCertificateJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserCertificateJsHandler.class);

    /**
     * Path segment inside the statistics keys, as in .../user-info/user-certificate.
     */
    private static final String STAT_PAGE = "user-info/";

    /**
     * Main certificate dialog; null until userCertificatePageShow runs, then used as parent and
     * event target.
     */
    private CefDialog dialog;

    @Inject
    private StatisticsService statisticsService;

    @Inject
    private AppHttpClientService httpClientService;

    @Inject
    private UserCertificateService userCertificateService;

    /**
     * Add-certificate dialog opened over dialog; set by certificateAddPageShow, cleared by
     * childrenClose.
     */
    private CefDialog childrenDialog;

    @CefMethod
    public String getCertificateList() {
        // Stays null when the post throws; the error is only logged, so the page gets null.
        String result = null;
        try {
            result = httpClientService.appPost("/getCertificateList", null);
        } catch (Exception e) {
            LOGGER.error("get certification error", e);
        }
        return result;
    }

    /**
     * 获取资质列表
     *
     * @param type
     */
    @CefMethod
    public List<UserCertificateDto> getAllCertificateList(Integer type) {
        // The lookup by type is done entirely by CertificateTypeEnum, with no server call.
        return CertificateTypeEnum.getCertificateByType(type);
    }

    /**
     * 跳转至我的资质页面
     */
    @CefMethod
    public void userCertificatePageShow() {
        // Opens a 600×446 dialog with this handler as its controller, replacing any earlier dialog
        // reference, then records a func statistic.
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(600, 446),
                TitleboxNLSMessage.titlebox_my_certificate,
                "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_certificate.vue", this, null);
        statisticsService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "user-certificate",
                String.format(TitleboxNLSMessage.titlebox_open_page, TitleboxNLSMessage.titlebox_my_certificate));
    }

    /**
     * 根据资质id获取资质详情
     *
     * @param code
     */
    @CefMethod
    public String getCertificateImgUrl(String code) {
        String result = null;
        try {
            // The certificate code is sent as id; null comes back on failure.
            result = httpClientService.appPost("/getCertificateImgUrl", Collections.singletonMap("id", code));
        } catch (Exception e) {
            LOGGER.error("get certificate img url error", e);
        }
        // The page view is counted even when the request failed.
        statisticsService.pv("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "certificate-detail",
                TitleboxNLSMessage.titlebox_view_certificate_detail);
        return result;
    }

    /**
     * 解绑资质
     *
     * @param id
     */
    @CefMethod
    public void unbindCertificate(String id) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("id", id);
        try {
            // Failure is logged only; the page gets no signal either way.
            httpClientService.appPost("/unbindCertificate", paramMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @CefMethod
    public void certificateAddPageShow() {
        // The parent is dialog, so the main page must be open first.
        childrenDialog = CefDialogUtils.openDialog(dialog, true, new Rect(600, 446),
                TitleboxNLSMessage.titlebox_bind_new_certificate,
                "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_certificate_add.vue", this, null);
    }

    @CefMethod
    public Map<String, Object> addUserCertificate(@CefParam("userCertificate") UserCertificateAdd userCertificate) {
        Map<String, Object> result = userCertificateService.addCertificate(userCertificate);
        // The refresh goes to the main dialog's engine whatever the service returned; dialog must
        // be set or this throws.
        JfxCefUtils.dispatchEvent(dialog.getEngine(), new CustomEvent().setModule("userCertificate")
                .setEvent("dataRefresh").setDetail(null));
        return result;
    }

    /**
     * 获取资质文件路径
     *
     */
    @CefMethod
    public String getUserCertificateFilePath() {
        return userCertificateService.getCertificateFilePath();
    }

    @CefMethod
    public void requestClose() {
        if (childrenDialog != null) {
            childrenClose();
            return;
        }
        // Throws if no main dialog was ever opened.
        dialog.requestClose();
    }

    @CefMethod
    public void childrenClose() {
        childrenDialog.requestClose();
        childrenDialog = null;
    }

    @Override
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
