/*
 * Keeps a shared online flag up to date by probing TCP port 443 on the host taken from the base
 * URL every 500 ms. After a change it posts a NetStatusEvent and notifies NetworkObservable
 * observers. Callers can probe on demand, check the cached flag cheaply, or get a warning dialog
 * when offline.
 */
package com.prirarix.pctool.common.util.network;

import com.prirarix.pctool.framework.util.net.NetStatusEvent;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetUtils {
    private static boolean netStatus = false;
    private static String pctoolDomaim;
    private static final String OFFLINE_TIPS = "检测到当前并无网络连接，无法使用在线功能！";
    /**
     * Counts consecutive failed probes; a successful probe resets it to zero.
     */
    private static AtomicInteger packetLostCount = new AtomicInteger(0);

    static {
        Pattern pattern = Pattern.compile("//(.+):\\d+");
        Matcher matcher = pattern.matcher(CommonProperties.BASE_URL);
        if (matcher.find()) {
            pctoolDomaim = matcher.group(1);
        }

        ThreadUtils.scheduleAtFixedRate(() -> {
            // Each run starts from true, so the first and second failures in a row still report
            // online; only the third consecutive failure (about 1.5 s) reports offline.
            boolean status = true;
            try {
                checkNet();
                status = true;
                packetLostCount.set(0);
            } catch (Exception e) {
                if (packetLostCount.incrementAndGet() >= 3) {
                    status = false;
                }
            } finally {
                // The event and the observers fire only on an actual change, not on every probe.
                if (netStatus != status) {
                    netStatus = status;
                    EventBusUtils.getEventBus().post(new NetStatusEvent(status));
                    NetworkObservable.getInstance().notifyObservers(status);
                }
            }
        }, 0, 500, TimeUnit.MILLISECONDS);

    }

    public static void checkNet() throws PctoolException {
        try {
            PingUtils.trySocketConnect(pctoolDomaim, 443);
        } catch (Exception e) {
            throw new PctoolException(OFFLINE_TIPS);
        }
    }

    /**
     * Updates the flag directly without posting an event or notifying observers.
     */
    public static boolean updateNetStaus() {
        try {
            checkNet();
            netStatus = true;
            return true;
        } catch (Exception e) {
            netStatus = false;
            return false;
        }
    }

    /**
     * Uses only the cached flag, so it never blocks on the network.
     */
    public static void checkNetWithFast() throws PctoolException {
        if (!netStatus) {
            throw new PctoolException(OFFLINE_TIPS);
        }
    }

    public static boolean verfyOnlineTips() {
        return verfyOnlineTips(OFFLINE_TIPS);
    }

    public static boolean verfyOnlineTips(String connectTips) {
        if (!netStatus) {
            DialogUtils.warn(connectTips);
            return false;
        }
        return true;
    }

    public static boolean getNetStatus() {
        return netStatus;
    }
}
