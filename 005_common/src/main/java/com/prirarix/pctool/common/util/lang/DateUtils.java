package com.prirarix.pctool.common.util.lang;

import com.prirarix.pctool.common.util.misc.CommonProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates shown in the logs of the JavaFX pages and the platform server's clock.
 */
public class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * 当前时间，如 2024-05-01 08:30:00
     */
    public static String getFormatDate() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    /**
     * The platform server's time, read from the Date header of its reply; the local time when
     * the reply carries none.
     */
    public static Date getServerTime() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(CommonProperties.BASE_URL).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            long date = connection.getDate();
            return date == 0 ? new Date() : new Date(date);
        } finally {
            connection.disconnect();
        }
    }
}
