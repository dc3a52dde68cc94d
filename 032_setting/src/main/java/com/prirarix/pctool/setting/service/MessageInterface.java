/*
 * Declares the operations the settings module uses for push messages: paged fetch, unread count,
 * marking read, and browser opening.
 */
package com.prirarix.pctool.setting.service;

import com.prirarix.pctool.setting.pojo.dto.UserMessagePageDto;

public interface MessageInterface {

    UserMessagePageDto getMessage(MessageQuery messageQuery);

    int getUnreadCount();

    boolean readPersonMessage(String msgId);

    boolean readPersonAllMessage();

    void goBrowse(String url);
}
