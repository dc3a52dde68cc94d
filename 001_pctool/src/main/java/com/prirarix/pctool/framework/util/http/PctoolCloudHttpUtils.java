/*
 * Thin wrappers that send cloud HTTP requests through HttpUtils or HttpClientUtils, each attaching
 * a freshly signed header set from the private nested PctoolCloudHeaderUtils. Every public call
 * builds its headers at call time, so each request gets its own timestamp, nonce and signature.
 * The overloads without isUserToken default it to false, and the user-token variant adds a JWT
 * header only when a user is present. The nested class reads the app id, the enciphered app key
 * and the ignore switch once, when it is first used, and keeps them as shared static state.
 */
package com.prirarix.pctool.framework.util.http;

import com.google.common.collect.Maps;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.network.HttpClientUtils;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.exception.FormatException;
import com.prirarix.pctool.framework.util.codec.HmacUtils;
import com.prirarix.pctool.framework.util.codec.RsaUtils;
import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class PctoolCloudHttpUtils {
    private PctoolCloudHttpUtils() {
    }

    /**
     * Passes false for isUserToken, so these headers never carry the user's JWT token; the same
     * default applies to every short overload below.
     */
    public static HttpUtils.Response<String> postForm(String url, Map<String, ?> map) throws IOException {
        return postForm(url, map, false);
    }

    public static HttpUtils.Response<String> postForm(String url, Map<String, ?> map, boolean isUserToken) throws IOException {
        return HttpUtils.postForm(url, map, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static HttpUtils.Response<String> postJson(String url, Object json) throws IOException {
        return postJson(url, json, false);
    }

    public static HttpUtils.Response<String> postJson(String url, Object json, boolean isUserToken) throws IOException {
        return HttpUtils.postJson(url, json, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static HttpUtils.Response<String> postFormFast(String url, Map<String, ?> params) throws IOException {
        return postFormFast(url, params, false);
    }

    public static HttpUtils.Response<String> postFormFast(String url, Map<String, ?> params, boolean isUserToken) throws IOException {
        return HttpUtils.postFormFast(url, params, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static void download(String url, Map<String, ?> params, File fileSavePath) throws IOException {
        download(url, params, false, fileSavePath);
    }

    public static void download(String url, Map<String, ?> params, boolean isUserToken, File fileSavePath) throws IOException {
        // Adapts a fixed target file to the general download: the name function ignores the name
        // it is given and always returns fileSavePath, and the predicate accepts every pair of
        // values.
        download(url, params, isUserToken, (name) -> fileSavePath, (a, b) -> true);
    }

    public static void download(String url, Map<String, ?> params, boolean isUserToken, Function<String, File> fileSavePath, BiPredicate<Long, Long> consumer) throws IOException {
        HttpUtils.download(url, params, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken), fileSavePath, consumer);
    }

    public static void download(String url, Map<String, ?> params, boolean isUserToken, Function<String, File> fileSavePath, Consumer<Header> headerExtraConsumer, BiPredicate<Long, Long> consumer) throws IOException {
        HttpUtils.download(url, params, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken), fileSavePath, headerExtraConsumer, consumer);
    }

    public static HttpUtils.Response<String> postMultipart(String url, Map<String, ?> map) throws IOException {
        return postMultipart(url, map, false);
    }

    public static HttpUtils.Response<String> postMultipart(String url, Map<String, ?> map, boolean isUserToken) throws IOException {
        // A null callback is forwarded to HttpUtils.postMultipart, which is then left to decide
        // how a missing ProgressCallback is handled.
        return postMultipart(url, map, isUserToken, null);
    }

    public static HttpUtils.Response<String> postMultipart(String url, Map<String, ?> map, boolean isUserToken, ProgressCallback callback) throws IOException {
        return HttpUtils.postMultipart(url, map, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken), callback);
    }

    public static HttpUtils.Response<String> getJson(String url) throws IOException {
        return getJson(url, false);
    }

    public static HttpUtils.Response<String> getJson(String url, boolean isUserToken) throws IOException {
        // The null literal is typed as the Map parameter of the three-argument overload, so the
        // request is sent without query parameters.
        return getJson(url, null, isUserToken);
    }

    public static HttpUtils.Response<String> getJson(String url, Map<String, ?> params) throws IOException {
        return getJson(url, params, false);
    }

    public static HttpUtils.Response<String> getJson(String url, Map<String, ?> params, boolean isUserToken) throws IOException {
        return HttpUtils.getJson(url, params, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static int pctoolPostFile(String api, String params, File file) {
        return pctoolPostFile(api, params, file, false);
    }

    public static int pctoolPostFile(String api, String params, File file, boolean isUserToken) {
        return HttpClientUtils.pctoolPostFile(api, params, file, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static String get(String url) throws IOException {
        return get(url, false);
    }

    public static String get(String url, boolean isUserToken) throws IOException {
        return HttpClientUtils.get(url, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static String pctoolPostUrl(String url, String json) throws IOException {
        return pctoolPostUrl(url, json, false);
    }

    public static String pctoolPostUrl(String url, String json, boolean isUserToken) throws IOException {
        return HttpClientUtils.pctoolPostUrl(url, json, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static String pctoolGet(String api, Map<String, Object> pramas) throws IOException {
        return pctoolGet(api, pramas, false);
    }

    public static String pctoolGet(String api, Map<String, Object> pramas, boolean isUserToken) throws IOException {
        return HttpClientUtils.pctoolGet(api, pramas, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    public static String pctoolPost(String api, String json) throws IOException {
        return pctoolPost(api, json, false);
    }

    public static String pctoolPost(String api, String json, boolean isUserToken) throws IOException {
        return HttpClientUtils.pctoolPost(api, json, PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken));
    }

    /**
     * 获取带签名的请求头列表
     * @return headerList
     */
    public static List<Header> getPctoolCloudHeaderList(boolean isUserToken) {
        // Public entry point for callers that need the signed headers themselves, because the
        // nested class that builds them is private.
        return PctoolCloudHeaderUtils.getPctoolCloudHeaderList(isUserToken);
    }
    /**
     * Map form of the same signed headers, built by its own call, so its nonce and timestamp
     * differ from those of any header list.
     */
    public static Map<String, String> getPctoolCloudHeader(boolean isUserToken) {
        return PctoolCloudHeaderUtils.getPctoolCloudHeader(isUserToken);
    }

    private static class PctoolCloudHeaderUtils {
        public static final String X_API_APP_ID = "X-API-App-Id";
        public static final String X_API_TIMESTAMP = "X-API-Timestamp";
        public static final String X_API_SIGNATURE = "X-API-Signature";
        public static final String X_API_JWT_TOKEN = "X-API-JWT-token";
        public static final String X_API_NONCE = "X-API-Nonce";
        public static final String X_API_VERSION = "X-API-Version";
        public static final String IGNORE_CHECK = "IGNORE_CHECK";

        /**
         * Read once from the system property pctool.cloud.ignore when the nested class is
         * initialised; anything other than "true" (ignoring case) gives false, and later changes
         * to the property are not seen.
         */
        private static final Boolean PCTOOL_CLOUD_IGNORE = Boolean.parseBoolean(System.getProperty("pctool.cloud.ignore", Boolean.FALSE.toString()));
        private static final String PCTOOL_CLOUD_APPID = PropertiesUtils.getStringFromProperties("pctool-cloud.appid");
        private static final String PCTOOL_CLOUD_APP_KEY = PropertiesUtils.getStringFromProperties("pctool-cloud.appkeycipher");

        public static Map<String, String> getPctoolCloudHeader() {
            // A bare null cannot bind to the boolean parameter, so this resolves to the private
            // String overload and produces headers without a token.
            return getPctoolCloudHeader(null);
        }

        public static Map<String, String> getPctoolCloudHeader(boolean isUserToken) {
            UserDto userDto = UserUtils.get();
            // The token is requested only when the caller asks for it and UserUtils.get() returns
            // a user; otherwise the call silently falls back to headers without a token instead of
            // failing.
            if (isUserToken && Objects.nonNull(userDto)) {
                return getPctoolCloudHeader(UserUtils.getUserToken());
            }
            return getPctoolCloudHeader(null);
        }

        private static Map<String, String> getPctoolCloudHeader(String token) {

            // The timestamp is in whole epoch seconds, and the nonce is a random UUID with its
            // dashes removed, leaving 32 hex characters.
            long timestamp = Instant.now().getEpochSecond();
            String appId = PCTOOL_CLOUD_APPID;
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String signature;
            try {
                // The app key is decrypted on every call, and the signed text is the plain
                // concatenation appId + nonce + timestamp; for example, app id "A", nonce "n" and
                // timestamp 100 give "An100".
                signature = HmacUtils.hmacMd5(RsaUtils.decrypt(PCTOOL_CLOUD_APP_KEY), appId + nonce + timestamp);
            } catch (Exception e) {
                // Any failure in decryption or signing becomes a FormatException whose message
                // holds the cause's text; the original exception is not attached as a cause.
                throw new FormatException("Rsa decryption failed" + e);
            }
            // A HashMap keeps no header order, unlike the list form below, which keeps insertion
            // order.
            Map<String, String> headers = Maps.newHashMap();
            headers.put(X_API_APP_ID, appId);
            headers.put(X_API_TIMESTAMP, String.valueOf(timestamp));
            headers.put(X_API_NONCE, nonce);
            headers.put(X_API_SIGNATURE, signature);
            headers.put(X_API_VERSION, SoftwareContext.VERSION);

            // A user can be present while getUserToken returns null; in that case the JWT header
            // is left out, just as for a request without a user token.
            if (Objects.nonNull(token)) {
                headers.put(X_API_JWT_TOKEN,token);
            }

            // The header is added only when the property is true, so its value is always the
            // string "true".
            if (Boolean.TRUE.equals(PCTOOL_CLOUD_IGNORE)) {
                headers.put(IGNORE_CHECK, PCTOOL_CLOUD_IGNORE.toString());
            }
            return headers;
        }

        /**
         * 获取不带用户令牌的请求头列表
         * @return headerList
         */
        public static List<Header> getPctoolCloudHeaderList() {
            return getPctoolCloudHeaderList(null);
        }

        public static List<Header> getPctoolCloudHeaderList(boolean isUserToken) {
            UserDto userDto = UserUtils.get();
            if (isUserToken && Objects.nonNull(userDto)) {
                return getPctoolCloudHeaderList(UserUtils.getUserToken());
            }
            return getPctoolCloudHeaderList(null);
        }

        private static List<Header> getPctoolCloudHeaderList(String token) {

            long timestamp = Instant.now().getEpochSecond();
            String appId = PCTOOL_CLOUD_APPID;
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String signature;
            try {
                // Signed the same way as the map form; each call makes its own nonce and
                // timestamp.
                signature = HmacUtils.hmacMd5(RsaUtils.decrypt(PCTOOL_CLOUD_APP_KEY), appId + nonce + timestamp);
            } catch (Exception e) {
                throw new FormatException("Rsa decryption failed" + e);
            }
            List<Header> headerList = new LinkedList<>();
            headerList.add(new BasicHeader(X_API_APP_ID, appId));
            headerList.add(new BasicHeader(X_API_TIMESTAMP, String.valueOf(timestamp)));
            headerList.add(new BasicHeader(X_API_NONCE, nonce));
            headerList.add(new BasicHeader(X_API_SIGNATURE, signature));
            headerList.add(new BasicHeader(X_API_VERSION, SoftwareContext.VERSION));
            if (Objects.nonNull(token)) {
                headerList.add(new BasicHeader(X_API_JWT_TOKEN,token));
            }
            if (Boolean.TRUE.equals(PCTOOL_CLOUD_IGNORE)) {
                headerList.add(new BasicHeader(IGNORE_CHECK, PCTOOL_CLOUD_IGNORE.toString()));
            }
            return headerList;
        }
    }
}
