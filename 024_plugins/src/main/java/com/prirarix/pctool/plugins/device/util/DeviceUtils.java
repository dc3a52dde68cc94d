/*
 * Turns remaining work into a localized time estimate: remaining items times per-item cost in
 * milliseconds, divided by the pool size, then split into hours and minutes, or hours, minutes and
 * seconds.
 */
package com.prirarix.pctool.plugins.device.util;

import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Minutes are rounded to the nearest value and raised to 1 if lower, so zero minutes never
     * appears; total 10, current 4, poolSize 2, perCost 600000 gives 1,800,000 ms, which is 0 h 30
     * min.
     */
    public static String getEstimatedTime(Integer total, Integer current, Integer poolSize, Double perCost) {
        double estimatedTime = (total - current) * perCost / poolSize;
        int hour = (int) Math.floor(estimatedTime / (1000 * 60 * 60));
        int minute = (int) Math.round((estimatedTime - hour * 3600 * 1000) / (1000 * 60));
        if (minute <= 0) {
            minute = 1;
        }
        return CharSequenceUtil.format(DeviceNLSMessage.device_hour_minute, hour, minute);
    }

    public static String getEstimatedTimes(Integer total, Integer current, Integer poolSize, Double perCost) {
        double estimatedTime = (total - current) * perCost / poolSize;
        int hour = (int) Math.floor(estimatedTime / (1000 * 60 * 60));
        double minute = (estimatedTime - hour * 3600 * 1000) / (1000 * 60);
        // Rounding UP to two decimals, then turning the fraction into whole seconds: 90,500 ms is
        // 1.5083 min, rounded to 1.51, so 1 min 30 s. Seconds are raised to 1 if lower.
        BigDecimal bigDecimal = BigDecimal.valueOf(minute).setScale(2, RoundingMode.UP);
        BigDecimal bigDecimalSub = bigDecimal.subtract(BigDecimal.valueOf(bigDecimal.intValue()));
        int second = bigDecimalSub.multiply(BigDecimal.valueOf(60)).intValue();
        if (second <= 0) {
            second = 1;
        }
        return CharSequenceUtil.format(DeviceNLSMessage.device_hour_minute_second, hour, bigDecimal.intValue(), second);
    }
}
