/*
 * Gives the message-service contract default behaviour so that subclasses need only implement
 * getMessage. The unread count defaults to 0 and both read operations default to false. goBrowse
 * opens a URL in the system browser through java.awt.Desktop.
 */
package com.prirarix.pctool.setting.service;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageService implements MessageInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMessageService.class);

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean readPersonMessage(String msgId) {
        return false;
    }

    @Override
    public boolean readPersonAllMessage() {
        return false;
    }

    /**
     * 打开浏览器访问
     *
     * @param url 原始链接（建议使用编码后的URL）
     */
    @Override
    public void goBrowse(String url) {
        // Returns silently in headless or unsupported environments, so the caller gets no signal
        // that nothing opened.
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            // URI.create throws IllegalArgumentException on a malformed string, and only
            // IOException is caught below.
            URI uri = URI.create(url);
            try {
                desktop.browse(uri);
            } catch (IOException e) {
                LOGGER.error("Failed to open the message URL using the system default browser, url:{}", url, e);
            }
        }
    }

}
