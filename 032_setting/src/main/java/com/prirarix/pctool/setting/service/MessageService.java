/*
 * Talks to the app server for the user's push messages and acts on individual messages. getMessage
 * builds a paged query URL, posts it, and parses the "rows" array and the optional "total". It
 * then attaches a fresh unread count from getUnreadCount. The read-marking calls report success
 * only by the absence of an exception. messageHandler parses a message's payload and either opens
 * its link or shows it as an alert.
 */
package com.prirarix.pctool.setting.service;

import com.google.gson.JsonObject;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.enums.MessagePushType;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.setting.pojo.dto.UserMessageDto;
import com.prirarix.pctool.setting.pojo.dto.UserMessagePageDto;
import com.prirarix.pctool.setting.utils.AppHttpClientService;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class MessageService extends AbstractMessageService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageService.class);

    @Inject
    private AppHttpClientService appHttpClientService;

    @Inject
    private UserService userService;

    @Override
    public UserMessagePageDto getMessage(MessageQuery messageQuery) {
        String api = MessageFormat.format(Constants.APP_BASE_URL + "/selectPushMessage?msgType={0}&pageNo={1}&pageSize={2}",
                messageQuery.getMsgType(), messageQuery.getPageNo(), messageQuery.getPageSize());
        // The built URL is stored back on the query object, so the caller's MessageQuery is
        // changed and the error log below can report it.
        messageQuery.setApi(api);
        // These defaults are what the caller receives if the request or parsing fails: an empty
        // list with total 0, still carrying the requested page number and size.
        List<UserMessageDto> itemList = Collections.emptyList();
        int total = 0;
        try {
            String json = appHttpClientService.appPostWithBase("", messageQuery.getApi());
            JsonObject jsonObject = JsonUtils.toBean(json, JsonObject.class);
            // A response without "rows", or with a non-array value there, throws and falls through
            // to the catch with the empty defaults.
            String rowsJson = jsonObject.get("rows").getAsJsonArray().toString();
            itemList = JsonUtils.toList(rowsJson, UserMessageDto.class);
            total = jsonObject.has("total") ? jsonObject.get("total").getAsInt() : itemList.size();
        } catch (Exception e) {
            LOGGER.error("getMessage failed, url:{}", messageQuery.getApi(), e);
        }
        // Fetched with a separate request, even when the list request failed, so a page can show
        // an unread count without any rows.
        int unreadCount = getUnreadCount();

        // The total comes from the response, falling back to the number of rows returned.
        return UserMessagePageDto.builder().pageNo(messageQuery.getPageNo()).pageSize(messageQuery.getPageSize()).total(total)
                .data(itemList).unreadCount(unreadCount).build();

    }

    @Override
    public int getUnreadCount() {
        // Skips the request when no user is logged in and reports 0 unread.
        if (!userService.isLogin()) {
            return 0;
        }

        try {
            String apiPath = "/selectUnreadPushMessageCount";
            String data = appHttpClientService.appPost(apiPath);
            // The response body must be a bare integer; any other text throws
            // NumberFormatException and is reported as 0.
            return Integer.parseInt(data);
        } catch (Exception e) {
            LOGGER.error("get unread message failed", e);
            return 0;
        }
    }

    @Override
    public boolean readPersonMessage(String msgId) {
        try {
            // The msgId is appended as-is without URL encoding. The response body is ignored, so
            // true means only that no exception was thrown.
            appHttpClientService.appPost("/setPushMessageRead?msgId=" + msgId);
            return true;
        } catch (Exception e) {
            LOGGER.error("readPersonMessage failed", e);
            return false;
        }
    }

    @Override
    public boolean readPersonAllMessage() {
        try {
            // Same endpoint as readPersonMessage but with no msgId parameter.
            appHttpClientService.appPost("/setPushMessageRead");
            return true;
        } catch (Exception e) {
            LOGGER.error("readPersonAllMessage failed", e);
            return false;
        }
    }

    /**
     * Parses the payload JSON each time. HREF opens the link in a browser, TEXT and INFO show an
     * alert in the given dialog, and any other push type does nothing.
     */
    public void messageHandler(UserMessageDto userMessageDto, CefDialog cefDialog) {
        UserMessageDto.Payload payload = JsonUtils.toBean(userMessageDto.getPayload(), UserMessageDto.Payload.class);

        MessagePushType pushType = MessagePushType.get(payload.getPushType());

        switch (pushType) {
        case HREF:
            hrefHandle(payload);
            break;
        case TEXT:
        case INFO:
            // The raw pushType string is passed as the alert's type argument.
            CefDialogUtils.showInnerAlert(cefDialog, payload.getPushTitle(), payload.getPushContent(), payload.getPushType());
            break;
        default:
            break;
        }
    }

    /**
     * A malformed href only logs the URISyntaxException, so the user sees nothing happen.
     */
    private void hrefHandle(UserMessageDto.Payload payload) {
        try {
            DesktopUtils.browse(new URI(payload.getHref()));
        } catch (URISyntaxException e) {
            LOGGER.error("", e);
        }
    }


}
