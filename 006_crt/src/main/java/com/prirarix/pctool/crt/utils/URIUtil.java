package com.prirarix.pctool.crt.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A device address is a URI {@code protocol://host:port?name=value&...}; the login and line settings
 * travel as URL-encoded query parameters: username, password, superUsername, superPassword,
 * encoding, comPort and baudRate.
 */
public final class URIUtil {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SUPER_USERNAME = "superUsername";
    public static final String SUPER_PASSWORD = "superPassword";
    public static final String ENCODING = "encoding";
    public static final String COM_PORT = "comPort";
    public static final String BAUD_RATE = "baudRate";

    private static final List<String> AUTH_PARAMS = Arrays.asList(USERNAME, PASSWORD, SUPER_USERNAME, SUPER_PASSWORD);

    private static final int DEFAULT_BAUD_RATE = 9600;

    private URIUtil() {
    }

    /**
     * The query parameters as written in the URI, still URL-encoded, in their order.
     */
    public static Map<String, String> getQueryParams(URI uri) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            if (index < 0) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return params;
    }

    private static String getParam(URI uri, String name) {
        String value = getQueryParams(uri).get(name);
        return value == null ? null : decode(value);
    }

    public static String getUsername(URI uri) {
        return getParam(uri, USERNAME);
    }

    public static String getPassword(URI uri) {
        return getParam(uri, PASSWORD);
    }

    public static String getSuperUsername(URI uri) {
        return getParam(uri, SUPER_USERNAME);
    }

    public static String getSuperPassword(URI uri) {
        return getParam(uri, SUPER_PASSWORD);
    }

    public static String getComPort(URI uri) {
        return getParam(uri, COM_PORT);
    }

    /**
     * The serial line speed; 9600 when the URI names none.
     */
    public static Integer getBaudRate(URI uri) {
        String value = getParam(uri, BAUD_RATE);
        return value == null || value.isEmpty() ? DEFAULT_BAUD_RATE : Integer.valueOf(value.trim());
    }

    /**
     * The device's character set; UTF-8 when the URI names none.
     */
    public static Charset getEncoding(URI uri) {
        String value = getParam(uri, ENCODING);
        return value == null || value.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(value.trim());
    }

    /**
     * The same URI with another host and port (e.g. the local end of an SSH forward).
     */
    public static URI replaceUriAddress(URI uri, String host, int port) {
        String userInfo = uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo() + "@";
        String address = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        return URI.create(uri.getScheme() + "://" + userInfo + address + ":" + port + rawTail(uri));
    }

    private static String rawTail(URI uri) {
        StringBuilder sb = new StringBuilder(uri.getRawPath() == null ? "" : uri.getRawPath());
        if (uri.getRawQuery() != null) {
            sb.append('?').append(uri.getRawQuery());
        }
        if (uri.getRawFragment() != null) {
            sb.append('#').append(uri.getRawFragment());
        }
        return sb.toString();
    }

    /**
     * The URI text without the user names and passwords, for logs and task records.
     */
    public static String getStringWithoutAuth(URI uri) {
        StringJoiner query = new StringJoiner("&");
        getQueryParams(uri).forEach((name, value) -> {
            if (!AUTH_PARAMS.contains(name)) {
                query.add(name + "=" + value);
            }
        });
        String text = uri.getScheme() + "://" + (uri.getRawAuthority() == null ? "" : uri.getRawAuthority())
                + (uri.getRawPath() == null ? "" : uri.getRawPath());
        return query.length() == 0 ? text : text + "?" + query;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a device URI; settings left null are not written.
     */
    public static class Builder {
        private final String protocol;
        private final String host;
        private final int port;
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder(String protocol, String host, int port) {
            this.protocol = protocol;
            this.host = host;
            this.port = port;
        }

        private Builder set(String name, Object value) {
            if (value != null) {
                params.put(name, value.toString());
            }
            return this;
        }

        public Builder setUsername(String username) {
            return set(USERNAME, username);
        }

        public Builder setPassword(String password) {
            return set(PASSWORD, password);
        }

        public Builder setSuperUsername(String superUsername) {
            return set(SUPER_USERNAME, superUsername);
        }

        public Builder setSuperPassword(String superPassword) {
            return set(SUPER_PASSWORD, superPassword);
        }

        public Builder setEncoding(String encoding) {
            return set(ENCODING, encoding);
        }

        public Builder setComPort(String comPort) {
            return set(COM_PORT, comPort);
        }

        public Builder setBaudRate(Integer baudRate) {
            return set(BAUD_RATE, baudRate);
        }

        public URI build() throws URISyntaxException {
            StringBuilder sb = new StringBuilder(protocol).append("://");
            if (host != null) {
                sb.append(host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host);
            }
            if (port > 0) {
                sb.append(':').append(port);
            }
            StringJoiner query = new StringJoiner("&");
            params.forEach((name, value) -> query.add(name + "=" + encode(value)));
            if (query.length() > 0) {
                sb.append('?').append(query);
            }
            return new URI(sb.toString());
        }
    }
}
