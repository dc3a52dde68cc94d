package com.prirarix.pctool.common.util.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download link helpers.
 */
public class DownloadUtils {

    private DownloadUtils() {
    }

    /**
     * The address a download link redirects to (its Location header as sent, which may start
     * with "//"); the link itself when it does not redirect.
     */
    public static String getRedirectUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                return location;
            }
            return url;
        } finally {
            connection.disconnect();
        }
    }
}
