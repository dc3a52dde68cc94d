/*
 * Sends HTTP requests with Apache HttpClient and returns each response body read fully as a UTF-8
 * string. Every call builds its own client and closes it in a finally block. pctoolPost targets
 * the configured base URL and signs the JSON body with the current epoch second. It sends the
 * signature, timestamp and an app id as headers, and raises IOException on any status other than
 * 200. getDefaultHttpClient supplies timeouts and an SSL socket factory that uses the JVM's
 * default trust store, and falls back to a plain default client if building that factory fails.
 */
package com.prirarix.pctool.common.util.network;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.security.HmacUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientUtils.class);

    /**
     * 发送 GET 请求（HTTP），不带输入数据
     * 
     * @param url
     * @return
     * @throws IOException
     */
    public static String get(String url) throws IOException {
        CloseableHttpClient httpClient = null;
        try {
            // A fresh client per call means no connection reuse between calls; the finally block
            // closes it after the body has been read.
            httpClient = getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            // The body is read whatever the status code, so an error page comes back as an
            // ordinary result string.
            byte[] bytes = ByteStreams.toByteArray(httpResponse.getEntity().getContent());
            String result = new String(bytes, Charsets.UTF_8);
            return result;
        } finally {
            httpClient.close();
        }
    }

    /**
     * 发送 POST 请求（HTTP），K-V形式
     * 
     * @param url
     * @param urlParameters
     *            参数
     * @return
     * @throws IOException
     */
    public static String form(String url, List<NameValuePair> urlParameters)
            throws IOException {
        CloseableHttpClient httpClient = null;
        try {
            httpClient = getDefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            // With null parameters the POST is sent with no body at all.
            if (urlParameters != null) {
                HttpEntity postParams = new UrlEncodedFormEntity(urlParameters,
                        org.apache.commons.codec.Charsets.UTF_8);
                httpPost.setEntity(postParams);
            }

            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            // The status is only printed to standard output; it is never checked, and the body is
            // returned either way.
            System.out.println("POST Response Status:: "
                    + httpResponse.getStatusLine().getStatusCode());
            byte[] bytes = ByteStreams.toByteArray(httpResponse.getEntity()
                    .getContent());
            String result = new String(bytes, Charsets.UTF_8.name());
            return result;
        } finally {
            httpClient.close();
        }
    }

    /**
     * 发送 POST 请求（HTTP），JSON形式
     * 
     * @param url
     * @param json
     *            参数
     * @return
     */
    public static String post(String url, String json) throws IOException {
        CloseableHttpClient httpClient = null;
        try {
            // This uses HttpClients.createDefault rather than getDefaultHttpClient, so the
            // 15-second timeouts and the custom SSL factory do not apply here.
            httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);

            StringEntity s = new StringEntity(json, Charsets.UTF_8);
            s.setContentEncoding("UTF-8");
            s.setContentType("application/json;charset=UTF-8");

            httpPost.setEntity(s);

            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            byte[] bytes = ByteStreams.toByteArray(httpResponse.getEntity()
                    .getContent());
            String result = new String(bytes, Charsets.UTF_8.name());
            return result;

        } finally {
            httpClient.close();
        }
    }

    public static String pctoolPost(String api, String json) throws IOException {
        String url = CommonProperties.BASE_URL + api;
        CloseableHttpClient httpClient = null;
        try {
            httpClient = getDefaultHttpClient();

            HttpPost httpPost = new HttpPost(url);

            // A per-request config replaces the client's default config rather than merging with
            // it, so the 15-second socket timeout from getDefaultHttpClient does not carry over to
            // this request.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(120 * 1000)
                    .setConnectionRequestTimeout(120 * 1000).build();
            httpPost.setConfig(requestConfig);

            StringEntity s = new StringEntity(json, Charsets.UTF_8);
            s.setContentType("application/json;charset=UTF-8");
            s.setContentEncoding("UTF-8");
            // This second call overwrites the earlier content type, so the header actually sent is
            // "application/json" without the charset parameter.
            s.setContentType("application/json");

            httpPost.setEntity(s);

            // The same seconds value is both signed and sent in X-API-Timestamp, so the receiver
            // can rebuild the signed text from the body and this header.
            long timestamp = Instant.now().getEpochSecond();
            String signature = signature(json, timestamp);

            httpPost.addHeader("X-API-App-Id", "YOUR_APP_ID");
            httpPost.addHeader("X-API-Timestamp", String.valueOf(timestamp));
            httpPost.addHeader("X-API-Signature", signature);

            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);

            int status = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException whose
            // message carries the status and the response body.
            if (status != HttpStatus.SC_OK) {
                byte[] bytes = ByteStreams.toByteArray(httpResponse.getEntity()
                        .getContent());
                String result = new String(bytes, Charsets.UTF_8.name());
                throw new IOException(String.format("请求失败，返回代码：%s，错误信息: %s", status, result));
            }

            byte[] bytes = ByteStreams.toByteArray(httpResponse.getEntity()
                    .getContent());
            String result = new String(bytes, Charsets.UTF_8.name());
            return result;

        } catch (IOException e1) {
            // The exception is rethrown unchanged; the finally block still runs, and a failure
            // while closing is only logged, so it cannot replace this exception.
            throw e1;
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }

    }

    /**
     * 签名
     * 
     * @param content
     * @param timestamp
     * @return
     */
    public static String signature(String content, long timestamp) {
        // The signed text is the body with the decimal timestamp appended, e.g. content "{}" and
        // timestamp 42 give "{}42".
        String content2Hash = content + timestamp;
        // The key is a fixed constant, and the result is whatever HmacUtils.hamcMd5 returns for
        // that key and the joined text.
        String signature = HmacUtils.hamcMd5("YOUR_HMAC_SECRET", content2Hash);
        return signature;
    }

    /**
     * 获取http客户端对象（使用默认信任库校验证书与主机名）
     * 
     * @return
     */
    public static CloseableHttpClient getDefaultHttpClient() {
        try {
            // Allows 15 s to connect, 15 s of socket inactivity while reading, and 10 s to obtain
            // a connection from the manager.
            RequestConfig requestConfig = RequestConfig.custom().
                    setConnectTimeout(15 * 1000).
                    setSocketTimeout(15 * 1000).
                    setConnectionRequestTimeout(10 * 1000)
                    .build();

            // A null keystore together with a strategy that returns false makes the builder defer
            // every chain to the JVM's default trust managers.
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial(null, new TrustStrategy() {
                        // 交由默认信任库校验
                        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            return false;
                        }
                    }).build();
            // Host names are checked against the certificate using the browser-compatible verifier
            // rules.
            SSLConnectionSocketFactory sslcsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return HttpClients.custom().setSSLSocketFactory(sslcsf).setDefaultRequestConfig(requestConfig).build();

        } catch (Exception e) {
            // Any failure while building the SSL context is logged, and the fallback client has
            // neither these timeouts nor the custom factory.
            LOGGER.error("", e);
            return HttpClients.createDefault();
        }
    }


}
