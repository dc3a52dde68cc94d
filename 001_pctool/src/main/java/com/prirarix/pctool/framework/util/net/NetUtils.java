/*
 * Tracks whether the application is online. The static initializer extracts the server host,
 * probes once, then reprobes every two seconds, caching the result in netStatus and posting a
 * NetStatusEvent through fireEvent. The fast checks read only that cached flag, while checkNet and
 * checkNetStatusDomain run a ping on each call.
 */
package com.prirarix.pctool.framework.util.net;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtils {

    private static final Logger log = LoggerFactory.getLogger(NetUtils.class);

    /**
     * 最大失败次数，超过则触发网络变化事件
     */
    private static final int MAX_TRY_TIMES = 3;

    /**
     * 当前网络状态
     */
    private static boolean netStatus = false;

    private static String pctoolDomaim = null;

    private static final String OFFLINE_TIPS = FrameworkNLSMessage.framework_network_error_tips;

    static {
        // 获取域名
        Pattern pattern = Pattern.compile("//(.+):\\d+");
        Matcher matcher = pattern.matcher(Constants.BASE_URL);
        if (matcher.find()) {
            pctoolDomaim = matcher.group(1);
        }
        netStatus = updateNetStatus();

        // Counts consecutive failed probes between events.
        AtomicInteger count = new AtomicInteger();
        ThreadUtils.scheduleAtFixedRate(() -> {
            boolean status = updateNetStatus();
            if (status) {
                count.set(0);
            } else {
                count.incrementAndGet();
            }

            // 触发事件
            int failCount = count.get();
            // Each success resets the count and posts online, so an online event goes out every
            // two seconds while up. Failures post nothing until the fourth in a row (4 > 3), which
            // posts offline and resets the count, so offline repeats about every eight seconds.
            if (failCount == 0) {
                // 接通触发事件
                fireEvent(status);
            } else if (failCount > MAX_TRY_TIMES) {
                // 断开连接超过最大次数触发事件
                count.set(0);
                fireEvent(status);
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    private NetUtils() {

    }

    private static void fireEvent(boolean status) {
        netStatus = status;
        EventBusUtils.post(new NetStatusEvent(status));
    }

    /**
     * This falls back to a second host when the first ping throws or fails to reach the host, and
     * reports offline when the second ping does the same.
     */
    public static void checkNet() throws BusinessException {
        try {
            if (!PingUtils.pingProcess(pctoolDomaim)) {
                throw new IllegalStateException(OFFLINE_TIPS);
            }
        } catch (Exception e) {
            try {
                if (!PingUtils.pingProcess("https://www.baidu.com")) {
                    throw new BusinessException(OFFLINE_TIPS);
                }
            } catch (Exception e2) {
                // Any failure of the second attempt, including the BusinessException above, ends
                // in the same offline BusinessException.
                throw new BusinessException(OFFLINE_TIPS);
            }
        }
    }

    /**
     * True as soon as the heartbeat answers, otherwise the result of one ping to the server host.
     * The second host is tried only when that ping throws, not when it returns false.
     */
    public static boolean updateNetStatus() {
        try {
            if (isHeartBeat()) {
                return true;
            }
            return PingUtils.pingOneByte(pctoolDomaim);
        } catch (Exception e) {
            log.error("updateNetStatus exception:", e);
            try {
                return PingUtils.pingReachable("https://www.baidu.com");
            } catch (Exception e2) {
                log.error("updateNetStatus e2:", e2);
                return false;
            }
        }
    }

    /**
     * Runs a fresh ping instead of reading the cached flag; any exception gives false.
     */
    public static boolean checkNetStatusDomain() {
        try {
            return PingUtils.pingProcess(pctoolDomaim);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Costs no network I/O, because it reflects the last posted event rather than the live link.
     */
    public static void checkNetWithFast() throws BusinessException {
        if (!netStatus) {
            throw new BusinessException(OFFLINE_TIPS);
        }
    }

    public static boolean verifyOnlineTips() {
        return verifyOnlineTips(OFFLINE_TIPS);
    }

    /**
     * When the cached flag is offline, shows an error-type alert with the given message and
     * returns false so the caller can stop.
     */
    public static boolean verifyOnlineTips(String connectTips) {
        if (!netStatus) {
            CefDialogUtils.showInnerAlert(FrameworkNLSMessage.framework_disconnect_network_tips, connectTips,
                    "error");
            return false;
        }
        return true;
    }

    public static boolean getNetStatus() {
        return netStatus;
    }

    /**
     * 心跳请求 判断当前网络是否通畅
     */
    private static boolean isHeartBeat() {
        // Sends a HEAD request with a three second timeout; any exception counts as unreachable.
        final String url = Constants.BASE_URL + "/anno/heartbeat/test";
        try {
            HttpResponse httpResponse =
                    HttpRequest.head(url).timeout(3000).execute();
            return httpResponse.isOk();
        } catch (Exception e) {
            return false;
        }
    }
}
