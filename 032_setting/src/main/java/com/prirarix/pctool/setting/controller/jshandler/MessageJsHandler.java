/*
 * JavaScript-callable handler for the message center page. It forwards paging, read-state and
 * unread-count requests to a message service, records a page view whenever messages are fetched,
 * and opens an embedded video dialog. The message service comes from MessageServiceFactory on a
 * background thread right after injection, so the other methods rely on that assignment having
 * completed. The video dialog opened by toVideo is kept in a field so that requestClose can close
 * it later, and its address carries a token made by AES-encrypting the logged-in user's id.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.OnlineLoginService;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;
import com.prirarix.pctool.setting.pojo.dto.MessageRequestDto;
import com.prirarix.pctool.setting.pojo.dto.UserMessagePageDto;
import com.prirarix.pctool.setting.service.AbstractMessageService;
import com.prirarix.pctool.setting.service.MessageQuery;
import com.prirarix.pctool.setting.service.MessageService;
import com.prirarix.pctool.setting.utils.AesEncryptUtils;
import com.prirarix.pctool.setting.utils.MessageServiceFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Js代码调用类
 *
 *
 */
@Creatable
@Singleton
public class MessageJsHandler implements CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageJsHandler.class);

    @Inject
    private StatisticsService statisticsService;
    // 系统消息
    private static final String SYSTEM_MSG = "0";
    // 个人消息
    public static final String PERSONAL_MSG = "1";
    /**
     * Set only by toVideo, so it holds the most recently opened video dialog.
     */
    private CefDialog dialog;
    private static final String KEY = "REPLACE_ME_KEY16";
    /**
     * Assigned asynchronously in init and used by every message call below.
     */
    private AbstractMessageService messageService;
    @Inject
    private OnlineLoginService onlineLoginService;
    @Inject
    private UserService userService;
    @Inject
    private MessageServiceFactory messageServiceFactory;

    @PostConstruct
    private void init() {
        // Runs the factory lookup off the calling thread; the field stays null until that task
        // finishes.
        ThreadUtils.run(() -> messageService = messageServiceFactory.getMessageService(MessageService.class));
    }

    /**
     * Captures the digits after "id=", e.g. "...?id=42&x=1" yields "42".
     */
    private static final Pattern PATTERN = Pattern.compile("id=(\\d+)");

    //    获取消息接口
    @CefMethod
    public UserMessagePageDto getMessage(MessageRequestDto request) {
        // A blank type defaults to system messages ("0"); personal messages ("1") must be
        // requested explicitly.
        if (StringUtils.isBlank(request.getMsgType())) {
            request.setMsgType(SYSTEM_MSG);
        }
        // Every fetch, including each page turn, counts as one view of the message center page.
        statisticsService.pv("pctool/com.prirarix.pctool.basic/message-center", SettingNLSMessage.setting_message_open_page);
        MessageQuery query = new MessageQuery();
        query.setPageNo(request.getPageNo());
        query.setMsgType(request.getMsgType());
        query.setPageSize(request.getPageSize());
        return messageService.getMessage(query);
    }

    @CefMethod
    public void requestClose() {
        dialog.requestClose();
    }

    /**
     * 更新消息已读未读
     */
    @CefMethod
    public boolean readPersonMessage(String msgId) {
        return messageService.readPersonMessage(msgId);
    }

    /**
     * 全部设为已读
     */
    @CefMethod
    public boolean readPersonAllMessage() {
        return messageService.readPersonAllMessage();
    }

    /**
     * 获取到未读消息的条数
     */
    @CefMethod
    public int getUnreadCount() {
        return messageService.getUnreadCount();
    }

    @CefMethod
    public void goBrowse(String url) {
        messageService.goBrowse(url);
    }

    /**
     * Returns the URL-encoded AES ciphertext of the login user's id, or an empty string if
     * encryption or encoding throws, so toVideo still builds an address.
     */
    public String getUserToken() {
        User user = userService.getLoginUser();
        String token = "";
        try {
            String encrypt = AesEncryptUtils.aesEncrypt(user.getUserId(), KEY);
            token = URLEncoder.encode(encrypt, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return token;
    }

    @CefMethod
    public void toVideo(String videoUrl) {
        // Only the first match is used; a URL without "id=" plus digits opens nothing and leaves
        // the dialog field unchanged.
        Matcher m = PATTERN.matcher(videoUrl);
        if (m.find()) {
            String videoId = m.group(1);
            // Replaces the dialog field, so requestClose then targets this new 832 by 600 modal
            // window.
            dialog = CefDialogUtils.openEmptyDialog(
                    JfxCefUtils.getMainWindow(),
                    true,
                    new Rect(832, 600),
                    SettingNLSMessage.setting_video_play
            );
            // The address carries the encoded token and the extracted video id as query
            // parameters.
            String baseUrl = "http://learning.example/api/prosso.aspx?token=" + getUserToken() + "&id=" + videoId;
            dialog.loadUrl(baseUrl);
            dialog.setTitle(SettingNLSMessage.setting_video_play);
        }
    }

}
