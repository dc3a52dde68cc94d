/*
 * Serves the user-info pages in the embedded browser: sign-in points, point info, avatar,
 * favorites, offline login, and the favorites and level dialogs. Remote data comes from
 * AppHttpClientService posts parsed with JsonUtils, while local user data goes through UserService
 * and UserUtils. Results reach the page as plain values, as Response wrappers carrying ErrorCode
 * values, or as CustomEvents dispatched to other modules. toMyfavoritePage and levelPageShow both
 * store their dialog in the one dialog field, so requestClose closes whichever opened last.
 */
package com.prirarix.pctool.titlebox.controller.jshandler;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.misc.event.LoginEvent;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.setting.utils.AppHttpClientService;
import com.prirarix.pctool.titlebox.constant.ErrorCode;
import com.prirarix.pctool.titlebox.dto.UserFavoriteListDto;
import com.prirarix.pctool.titlebox.dto.UserPointDto;
import com.prirarix.pctool.titlebox.i18n.TitleboxNLSMessage;
import com.prirarix.pctool.titlebox.service.UserInfoService;
import com.prirarix.pctool.titlebox.util.response.Response;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class UserInfoJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserInfoJsHandler.class);

    /**
     * Last dialog opened by toMyfavoritePage or levelPageShow; null before either.
     */
    private CefDialog dialog;

    private static final String STAT_PAGE = "user-info/";

    @Inject
    private AppHttpClientService httpClientService;

    /**
     * Nothing in this class assigns it; childrenClose only clears it.
     */
    private CefDialog childrenDialog;

    @Inject
    private UserService userService;

    @Inject
    private UserInfoService userInfoService;

    @Inject
    private StatisticsService statisticsService;

    /**
     * Favorites requested per page by myFavoriteList.
     */
    private static final int PAGE_SIZE = 30;

    @CefMethod
    public Integer signIn() {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("opType", "PRO_SIGN_IN");
        try {
            httpClientService.appPost("/addPoint", paramMap);
            statisticsService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "sign-in",
                    TitleboxNLSMessage.titlebox_sign_in_get_points);
        } catch (Exception e) {
            LOGGER.error("addPoint", e);
            return ErrorCode.FAILURE;
        }
        return ErrorCode.SUCCESS;
    }

    @CefMethod
    public Response<UserPointDto> getUserPointInfo() {
        UserDto userDto = UserUtils.get();
        // A user whose id equals its userId, or a guest, gets the offline-mode failure without any
        // request.
        if (Objects.equals(userDto.getId(), userDto.getUserId()) || UserType.GUEST.equals(userDto.getUserType())) {
            return Response.fail(TitleboxNLSMessage.titlebox_offline_login_model, ErrorCode.FAILURE);
        }

        String pointStr = "";
        try {
            pointStr = httpClientService.appPost("/getUserPoint", null);
        } catch (Exception e) {
            LOGGER.error("getUserPoint", e);
            // The exception message is passed to the page as the failure text.
            return Response.fail(e.getMessage(), ErrorCode.FAILURE);
        }
        // On success the JSON body is mapped to UserPointDto and wrapped as a success.
        UserPointDto userPointDto = JsonUtils.toBean(pointStr, UserPointDto.class);
        return Response.success(userPointDto);
    }

    @CefMethod
    public void userInfoCheck() {

    }

    private static String extractString(String s) {
        for (int i = 0; i < 2; i++) {
            s = s.substring(0, s.lastIndexOf("/"));
        }
        return s;
    }

    @CefMethod
    public String getUserImage() {
        User user = userService.getLoginUserOrDefault();
        // Joins the workspace directory with the stored relative photo path from updateUserPhoto.
        return (PathUtils.getWorkspaceDir() + File.separator + user.getPhotoUrl()).replace("\\\\", "/");
    }

    @CefMethod
    public Response<Integer> updateUserPhoto() {
        // Lets the user pick a .jpg or .png file, suggesting photo.png, over the main window.
        File file = FileDialogUtils.openFileDialog("photo.png", TitleboxNLSMessage.titlebox_select_avator, Collections.singletonMap(TitleboxNLSMessage.titlebox_image, Lists.newArrayList("*.jpg", "*.png")),JfxCefUtils.getMainWindow());
        if(null == file){
            // Cancelling gives a failure with an empty message.
            return Response.fail("",ErrorCode.FAILURE);
        }

        User user = userService.getLoginUserOrDefault();

        // The relative path is userId\photo\file name: user 42 picking a.png gives 42\photo\a.png
        // under the workspace directory.
        String photoUrl = user.getUserId() + "\\" + "photo" + "\\" + file.getName();

        String destPath = PathUtils.getWorkspaceDir() + "\\" + photoUrl;
        try {
            // The file is copied before the record changes, so a failed copy leaves photoUrl
            // untouched in the database.
            FileUtils.saveFileToLocal(file, destPath);
            user.setPhotoUrl(photoUrl);
            userService.updateByPrimaryKey(user);
            return Response.success();
        } catch (Exception e) {
            LOGGER.error("upload user avactor error", e);
            return Response.fail(TitleboxNLSMessage.titlebox_upload_avator_failed,ErrorCode.FAILURE);
        }
    }

    @CefMethod
    public UserDto getUserInfo() {
        return UserUtils.get();
    }

    @CefMethod
    public void toMyfavoritePage() {
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(800, 446),
                TitleboxNLSMessage.titlebox_my_favority,
                "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/user_favorite.vue", this, null);
        statisticsService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "user-collection",
                String.format(TitleboxNLSMessage.titlebox_open_page, TitleboxNLSMessage.titlebox_my_favority));
    }

    @CefMethod
    public void toDocumentModule(@CefParam("favId") String favId, @CefParam("favUrl") String favUrl,
                                 @CefParam("favTitle") String favTitle) {
        // Sends the favorite as a document jump event right away, with favId, favUrl and favTitle
        // in a map.
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("document").setEvent("jump")
                .setDetail(Maps.newHashMap("favId", favId, "favUrl", favUrl, "favTitle", favTitle)));
    }

    @CefMethod
    public void toDocumentFavorite(@CefParam("favId") String favId, @CefParam("favUrl") String favUrl,
                                   @CefParam("favTitle") String favTitle) {

        // Same data as a document favorite event, sent 300 ms later by the scheduler; the call
        // returns first.
        ThreadUtils.schedule(() -> JfxCefUtils.dispatchEvent(new CustomEvent().setModule("document")
                .setEvent("favorite").setDetail(Maps.newHashMap("favId", favId, "favUrl", favUrl, "favTitle", favTitle))), 300L,
                TimeUnit.MILLISECONDS);
    }

    @CefMethod
    public UserFavoriteListDto myFavoriteList(String pageNo) {
        String favoriteStr = "";
        try {
            // pageNo goes into the query as given: pageNo 2 requests
            // /selectUserFavorite?pageNo=2&pageSize=30. A failed post returns null to the page.
            favoriteStr = httpClientService.appPost("/selectUserFavorite?pageNo=" + pageNo + "&pageSize=" + PAGE_SIZE,
                    null);
        } catch (Exception e) {
            LOGGER.error("selectUserFavorite", e);
            return null;
        }
        // Logs the whole response body at info level before mapping it.
        LOGGER.info(favoriteStr);
        return JsonUtils.toBean(favoriteStr, UserFavoriteListDto.class);
    }

    @CefMethod
    public void offlineUserLogin() {
        // Clears the stored login state, logs in the offline user, and makes it the current user
        // before announcing it. Any exception is logged and stops the remaining steps, leaving
        // earlier ones done.
        try {
            userService.resetUserLoginStatus();
            User user = userInfoService.offlineUserLogin();
            UserDto userDto = new UserDto();
            BeanUtilsExt.copyProperties(userDto, user);
            userDto.setUserType(user.getUserType());
            UserUtils.setUser(userDto);

            // Posts a LOGIN event on the event bus, then refreshes both the offlineLogin and login
            // pages with the new user.
            EventBusUtils.post(new LoginEvent(LoginEventType.LOGIN, userDto));// 登录
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("offlineLogin").setEvent("statusRefresh")
                    .setDetail(userDto));
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("login").setEvent("statusRefresh").setDetail(userDto));
        } catch (Exception e) {
            LOGGER.error("offline login error", e);
        }

    }

    @CefMethod
    public void levelPageShow() {
        // Overwrites dialog, so requestClose now targets this level dialog.
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(600, 436),
                TitleboxNLSMessage.titlebox_point_level_rule,
                "http://platform/plugin/com.prirarix.pctool.titlebox/web/userinfo/component/level_page.vue", this, null);
    }

    @CefMethod
    public void requestClose() {
        if (childrenDialog != null) {
            childrenClose();
            return;
        }
        // Throws if neither page dialog was opened.
        dialog.requestClose();
    }

    @CefMethod
    public void childrenClose() {
        // Needs a non-null childrenDialog; it is then cleared.
        childrenDialog.requestClose();
        childrenDialog = null;
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups by name are delegated to JfxCefUtils.getFieldFinder.
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
