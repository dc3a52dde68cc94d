/*
 * Backs the points-center web pages: each method marked CefMethod is called from a page script to
 * open a dialog, fetch points data through the app HTTP client, or change the phone bound to
 * points. Two fields hold the open dialogs: dialog is the top-level one over the main window, and
 * childrenDialog is one nested inside it. The nested pages (rank, phone edit) use dialog as their
 * parent, so the points center or another top-level page has to be open first. After a successful
 * phone change, refresh events go to the affected pages, and requestClose closes the innermost
 * dialog first.
 */
package com.prirarix.pctool.titlebox.controller.jshandler;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.setting.utils.AppHttpClientService;
import com.prirarix.pctool.titlebox.dto.UserPointRankDto;
import com.prirarix.pctool.titlebox.enums.UserInfoEventEnum;
import com.prirarix.pctool.titlebox.i18n.TitleboxNLSMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 积分中心-控制器
 *
 */
@Creatable
@Singleton
public class UserPointJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPointJsHandler.class);
    /**
     * Top-level points dialog. It is the parent for nested pages, receives refresh events, and is
     * cleared to null by requestClose.
     */
    private CefDialog dialog;
    @Inject
    AppHttpClientService httpClientService;
    /**
     * Nested dialog. While it is non-null, requestClose closes only this dialog, and error
     * messages are shown in it.
     */
    private CefDialog childrenDialog;

    @Inject
    private StatisticsService statisticsService;

    /**
     * Path segment used in the statistics keys, e.g.
     * "pctool/com.prirarix.pctool.basic/user-info/point-center".
     */
    private static final String STAT_PAGE = "user-info/";

    /**
     * Module name set on every CustomEvent this handler dispatches.
     */
    private String moduleName = "userPoint";

    @CefMethod
    public void userPointCenterPageShow() {
        // Overwrites any earlier reference in dialog, so later nested pages and refresh events
        // target this window.
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(),
            true,
            new Rect(600, 400),
            TitleboxNLSMessage.titlebox_point_center,
            "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_point_center.vue",
            this, null);
        // Records the page opening; the message is the page-open template filled with the page
        // title.
        statisticsService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "point-center", String.format(TitleboxNLSMessage.titlebox_open_page, TitleboxNLSMessage.titlebox_point_center));
    }

    @CefMethod
    public UserPointRankDto getTop10PointList(){
        // Stays null if the request or the JSON parsing fails, so the calling page must handle a
        // null result.
        UserPointRankDto pointRankDto = null;
        try {
            String result = httpClientService.appPost("/selectAppPointTop10IncludeMine", null);
            pointRankDto = JsonUtils.toBean(result, UserPointRankDto.class);
        } catch (Exception e) {
            LOGGER.error("getTop10PointList error", e);
        }
        return pointRankDto;
    }

    @CefMethod
    public String getPointHistory(){
        String result = "";
        try {
            // The large page size is meant to fetch the full history in one page; the raw response
            // text is returned unparsed, or "" on failure.
            result = httpClientService.appPost("/getPointList", Collections.singletonMap("pageSize","99999999"));
        } catch (Exception e) {
            LOGGER.error("getPointHistory error", e);
        }
        return result;
    }

    @CefMethod
    public void userPointRankPageShow() {
        // Parented to dialog, so it opens from inside the points center; the reference replaces
        // any earlier child.
        childrenDialog = CefDialogUtils.openDialog(dialog,
                true,
                new Rect(600, 700),
                TitleboxNLSMessage.titlebox_point_rank,
                "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_point_rank.vue",
                this, null);
        statisticsService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "point-center/point-rank", String.format(TitleboxNLSMessage.titlebox_open_page, TitleboxNLSMessage.titlebox_point_rank));
    }

    @CefMethod
    public void rulePageShow(){
        // With no top-level dialog open, the rule page becomes the top-level dialog itself, so
        // requestClose closes it directly; otherwise it opens nested as the child.
        if(dialog == null){
            dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(),
                    true,
                    new Rect(600, 446),
                    TitleboxNLSMessage.titlebox_point_rule,
                    "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/rule_page.vue",
                    this, null);
        }else {
            childrenDialog = CefDialogUtils.openDialog(dialog,
                    true,
                    new Rect(600, 446),
                    TitleboxNLSMessage.titlebox_point_rule,
                    "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/rule_page.vue",
                    this, null);
        }

    }

    @CefMethod
    public void userPointHistoryPageShow(){
        // Falls back to the main window as parent when no top-level dialog is open, but it is
        // still stored as the child. This call uses the overload without the trailing null
        // argument.
        childrenDialog = CefDialogUtils.openDialog(dialog == null ? JfxCefUtils.getMainWindow():dialog,
                true,
                new Rect(630, 640),
                TitleboxNLSMessage.titlebox_point_history,
                "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_point_history.vue",
                this);
    }

    @CefMethod
    public void userPhoneUpdatePageShow(boolean isBandPhone){
        // When true, the form opens nested in the points dialog with the edit title; when false,
        // it opens over the main window as the top-level dialog with the bind title.
        if(isBandPhone){
            childrenDialog = CefDialogUtils.openDialog(dialog,
                    true,
                    new Rect(600, 286),
                    TitleboxNLSMessage.titlebox_edit_point_tel,
                    "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_phone_update.vue",
                    this, null);
        }else {
            dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(),
            true,
            new Rect(600, 286),
            TitleboxNLSMessage.titlebox_bind_point_tel,
            "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_phone_update.vue",
            this, null);
        }
    }

   @CefMethod
    public void unbindPhone(){
       // The map stays empty, so the request carries no parameters.
       Map<String,String> paramMap = new HashMap<>();
       try {
           httpClientService.appPost("/unbindPointPhone", paramMap);
       } catch (Exception e) {
           LOGGER.error(e.getMessage(), e);
           // Uses the overload that takes no dialog; the return skips the refresh event after a
           // failure.
           CefDialogUtils.showInnerMessage(e.getMessage(), CefDialogUtils.INNER_ERROR);
           return;
       }
       // On success, only the main window's page is told to reload point data, with type
       // "unbindPointPhone".
       JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
               new CustomEvent().setModule(moduleName).setEvent(
                               UserInfoEventEnum.USER_POINT_DATA_REFRESH.getText())
                       .setDetail(Collections.singletonMap("type", "unbindPointPhone")));
    }

    @CefMethod
    public void updatePointPhoneGetCode(String phone){
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("phone", phone);
        try {
            httpClientService.appPost("/retrievePointNewPhoneCode", paramMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Shows the error in the innermost open dialog; on success nothing is shown.
            CefDialogUtils.showInnerMessage(childrenDialog != null ? childrenDialog : dialog, e.getMessage(), CefDialogUtils.INNER_ERROR);
        }
    }


    @CefMethod
    public void updatePointPhone(@CefParam("phone") String phone,@CefParam("validCode") String validCode){
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("phone", phone);
        paramMap.put("validCode",validCode);
        try {
            httpClientService.appPost("/updatePointPhone", paramMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // A refusal (such as a wrong code) or a failed request is shown on the update form,
            // and no refresh is sent.
            CefDialogUtils.showInnerMessage(childrenDialog != null ? childrenDialog : dialog, e.getMessage(), CefDialogUtils.INNER_ERROR);
            return;
        }
        // A non-null child means the form was opened nested (the edit path), so both the
        // points-center page and the main window refresh with "getNewUserPoint". Otherwise the
        // form was the top-level bind form, and only the main window gets "getBindUserPoint".
        if(childrenDialog != null){
            JfxCefUtils.dispatchEvent(dialog.getEngine(),
                    new CustomEvent().setModule(moduleName).setEvent(
                                    UserInfoEventEnum.USER_POINT_DATA_REFRESH.getText())
                            .setDetail(Collections.singletonMap("type", "getNewUserPoint")));
            JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
                    new CustomEvent().setModule(moduleName).setEvent(
                                    UserInfoEventEnum.USER_POINT_DATA_REFRESH.getText())
                            .setDetail(Collections.singletonMap("type", "getNewUserPoint")));
        }else {
            JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
                    new CustomEvent().setModule(moduleName).setEvent(
                                    UserInfoEventEnum.USER_POINT_DATA_REFRESH.getText())
                            .setDetail(Collections.singletonMap("type", "getBindUserPoint")));
        }
    }

    @CefMethod
    public void requestClose() {
        // Closes one level per call. With a rank page open over the points center, the first call
        // closes the rank page, and a second call closes the points center.
        if(childrenDialog != null) {
            childrenClose();
            return;
        }

        dialog.requestClose();
        // Clearing the reference makes rulePageShow and userPointHistoryPageShow open their next
        // page as top-level.
        dialog = null;
    }

    @CefMethod
    public void childrenClose() {
        childrenDialog.requestClose();
        // Clearing the reference lets the next requestClose reach the top-level dialog.
        childrenDialog = null;
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Page scripts look fields up by name through the JfxCefUtils finder, not through this
        // object's own fields.
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
