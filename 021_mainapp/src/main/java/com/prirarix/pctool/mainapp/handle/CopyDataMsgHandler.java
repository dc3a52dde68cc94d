/*
 * Handles WM_COPYDATA messages sent to the main window by reading a UTF-16 string out of the
 * COPYDATASTRUCT. If the string matches the configured URL protocol, its host and path become a
 * query method run through JfxCefUtils. If FileProtocolUtils accepts the string, the file protocol
 * handlers are notified. The two checks run independently, so one string can trigger both.
 */
package com.prirarix.pctool.mainapp.handle;

import cn.hutool.core.net.url.UrlQuery;

import com.prirarix.pctool.framework.handle.WindowMessageHandler;
import com.prirarix.pctool.framework.jna.WinDefEx;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileProtocolUtils;
import com.prirarix.pctool.framework.util.windows.URLProtocolUtils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 复制数据
 */
public class CopyDataMsgHandler implements WindowMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CopyDataMsgHandler.class);

    @Override
    public boolean useful(int uMsg) {
        return uMsg == WinUser.WM_COPYDATA;
    }

    @Override
    public WinDef.LRESULT handle(WinDef.HWND hWnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        //从COPYDATASTRUCT中取出数据
        final Pointer pointer = new Pointer(lParam.longValue());
        WinUser.COPYDATASTRUCT data = new WinUser.COPYDATASTRUCT(pointer);
        // Only messages with dwData 0 are processed; any other value is answered with
        // LRESULT_FALSE.
        if (data.dwData.longValue() != 0L) {
            return WinDefEx.LRESULT_FALSE;
        }

        // cbData counts bytes and each UTF-16 char takes two, so 24 bytes give 12 chars.
        char[] chars = data.lpData.getCharArray(0, data.cbData / 2);
        String url = new String(chars);
        LOGGER.info("windows message resp：WM_COPYDATA，data：{}", url);

        String protocol = System.getProperty("pctool.url-protocol.id");
        if (URLProtocolUtils.isValidProtocol(protocol)) {
            Pattern regex = Pattern.compile("^" + protocol + "://([^/]+)/([^?]+)(\\?\\S*)?");
            Matcher matcher = regex.matcher(url);
            if (matcher.find()) {
                ThreadUtils.run(() -> invokeUriProtocolQuery(matcher));
            }
        }

        if (FileProtocolUtils.isValidProtocol(url)) {
            ThreadUtils.run(() -> FileProtocolUtils.notifyHandlers(url));
        }

        // Null is returned after any accepted message, whether or not a handler matched.
        return null;
    }

    private static void invokeUriProtocolQuery(Matcher matcher) {
        UrlQuery urlQuery = UrlQuery.of(matcher.group(), StandardCharsets.UTF_8);
        // The method name is host#path, for example mod#open; an empty query map sends null
        // instead of JSON.
        String method = matcher.group(1) + "#" + matcher.group(2);
        Map<CharSequence, CharSequence> queryMap = urlQuery.getQueryMap();
        if (queryMap.isEmpty()) {
            JfxCefUtils.invokeQuery(method, null);
            return;
        }
        JfxCefUtils.invokeQuery(method, JsonUtils.toJson(queryMap));
    }
}
