// Stand-in for the maker's remote-access library (mbs): the connection string of a remote desktop.
package com.prirarix.mbs.wdsp.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ConnectionStrUtils {

    private ConnectionStrUtils() {
    }

    /** {@code wdsp://:<password>@<host>:<port>} */
    public static String toRemoteConnectionStr(String password, String host, int port) {
        return "wdsp://:" + URLEncoder.encode(password == null ? "" : password, StandardCharsets.UTF_8) + "@" + host + ":" + port;
    }
}
