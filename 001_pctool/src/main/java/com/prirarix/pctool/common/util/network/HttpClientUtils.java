/*
 * Wraps Apache HttpClient for the tool's outbound calls: plain GETs, URL-encoded form posts, JSON
 * posts, query-string GETs and multipart file uploads, plus an HMAC-MD5 signing helper. Each
 * request method builds a fresh client from getDefaultHttpClient and closes it through
 * try-with-resources, and all but the upload read the body through readBody and decode it as
 * UTF-8. The pctoolPost and pctoolGet families prepend Constants.BASE_URL to a relative api path,
 * while get, form and pctoolPostUrl take a full URL. The JSON posts and pctoolGet turn any status
 * other than 200 into an IOException carrying the status and body, get and form return the body
 * whatever the status, and the upload returns the bare status code.
 */
package com.prirarix.pctool.common.util.network;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.codec.HmacUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: http请求
 */
public class HttpClientUtils {

    /**
     * Only static helpers live here, so the constructor is private to block instances.
     */
    private HttpClientUtils() { }

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientUtils.class);

    /**
     * Format string later filled with the status code and then the response body text, in that
     * order.
     */
    private static final String REQ_ERROR_MSG = FrameworkNLSMessage.framework_error_http_failed;

    /**
     * http get请求
     *
     * @param url 地址
     * @return 响应内容
     * @throws IOException executes http request
     */
    public static String get(String url) throws IOException {
        // A null header list means no extra headers are added.
        return get(url, null);
    }

    /**
     * http get请求
     *
     * @param url        地址
     * @param headerList Header列表
     * @return 响应内容
     * @throws IOException executes http request
     */
    public static String get(String url, List<Header> headerList) throws IOException {
        // The client is closed when this block exits, so it serves this single request only.
        try (CloseableHttpClient httpClient = getDefaultHttpClient()) {

            // 创建Get请求
            HttpGet httpGet = new HttpGet(url);
            // Stays empty only if no response arrives, since an exception would leave the method
            // first.
            String result = "";
            if (headerList != null) {
                // addHeader appends, so two headers with the same name are both sent.
                headerList.forEach(httpGet::addHeader);
            }
            // 执行客户端
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                // 获取响应实体
                byte[] bytes = readBody(httpResponse);
                // The body is returned whatever the status code, so callers of get must judge
                // errors from the content themselves.
                result = new String(bytes, StandardCharsets.UTF_8);
            }

            return result;
        }
    }

    /**
     * form post请求
     *
     * @param url:基础URL
     * @param urlParameters:表单参数
     * @throws IOException executes http request
     */
    public static String form(String url, List<NameValuePair> urlParameters) throws IOException {

        // With a null parameter list the POST goes out with no body at all.
        try (CloseableHttpClient httpClient = getDefaultHttpClient()) {

            HttpPost httpPost = new HttpPost(url);
            if (urlParameters != null) {
                // Pairs are encoded as name=value joined by '&' in UTF-8, e.g. [(a,1),(b,x y)]
                // becomes "a=1&b=x+y".
                HttpEntity postParams = new UrlEncodedFormEntity(urlParameters, Charsets.UTF_8);
                httpPost.setEntity(postParams);
            }
            // The status is only logged here; a non-200 reply still returns its body as the
            // result.
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            LOGGER.info("POST Response Status:: {}",
                    httpResponse.getStatusLine().getStatusCode());
            byte[] bytes = readBody(httpResponse);
            return new String(bytes, Charsets.UTF_8);
        }
    }

    /**
     * http上传文件
     * @param url 路径
     * @param json 文件描述对象
     * @param uploadfile 文件内容
     * @return  响应code
     */
    public static int pctoolPostFile(String url,String json, File uploadfile) {
        // Same upload with no extra headers.
        return pctoolPostFile(url, json, uploadfile,null);
    }

    /**
     * http上传文件
     * @param url 路径
     * @param json 文件描述对象
     * @param uploadfile 文件内容
     * @param headerList Header列表
     * @return  响应code
     */
    public static int pctoolPostFile(String url,String json, File uploadfile,List<Header> headerList) {

        // Every failure inside this block, including a missing file, ends in the catch and yields
        // 0 rather than an exception.
        try (CloseableHttpClient httpClient = getDefaultHttpClient()){
            HttpPost httpPost = new HttpPost(url);
            
            // 120000 ms is two minutes for both connecting and waiting for a pooled connection,
            // longer than the 15 s and 10 s defaults of the shared client.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(120000).setConnectionRequestTimeout(120000)
                    .build();
            httpPost.setConfig(requestConfig);
            
            // Throws IllegalArgumentException when the file is null or absent, which the catch
            // below maps to the return value 0.
            HttpEntity multipart = getMutipartEntry(json, uploadfile);
            httpPost.setEntity(multipart);
            if (headerList != null) {
                // Unlike the other methods this uses setHeader, so a later header replaces an
                // earlier one with the same name.
                headerList.forEach(httpPost::setHeader);
            }
            // Only the numeric status is read; the response body is ignored.
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            return httpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            LOGGER.error("http upload file exception",e);
            // 0 is not a valid HTTP status, so callers can tell a local or transport failure apart
            // from any server reply.
            return 0;
        }
    }

    /**
     * Builds a two-part multipart body: the file under the part name "file" and the JSON text as
     * plain UTF-8 under "data".
     */
    private static HttpEntity getMutipartEntry(String json, File uploadfile) {
        // Checked up front so a missing file fails before any connection is opened.
        if (uploadfile == null || !uploadfile.exists()) {
            throw new IllegalArgumentException(FrameworkNLSMessage.framework_error_file_not_empty);
        }
        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        FileBody bin = new FileBody(uploadfile);
        multipartEntity.addPart("file", bin);
        multipartEntity.addPart("data",
                new StringBody(json, ContentType.create("text/plain", Consts.UTF_8)));

        return multipartEntity.build();
    }

    /**
     * http post请求
     * @param api URI
     * @param json Json报文
     * @return 结果
     * @throws IOException executes http request
     */
    public static String pctoolPost(String api,String json) throws IOException {
        // Same post with no extra headers.
        return pctoolPost(api, json,null);
    }

    /**
     * http post请求
     * @param api URI
     * @param json Json报文
     * @param headerList Http头
     * @return 结果
     * @throws IOException executes http request
     */
    public static String pctoolPost(String api, String json, List<Header> headerList)
            throws IOException {

        // api is appended as is, so it must carry whatever leading slash BASE_URL lacks.
        String url = Constants.BASE_URL + api;
        try (CloseableHttpClient httpClient = getDefaultHttpClient()){

            HttpPost httpPost = new HttpPost(url);
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(120000).setConnectionRequestTimeout(120000)
                    .build();
            httpPost.setConfig(requestConfig);
            // Content type is set to application/json and the content encoding to "UTF-8" on the
            // entity itself.
            StringEntity entity = new StringEntity(json, StandardCharsets.UTF_8);
            entity.setContentType(ContentType.APPLICATION_JSON.toString());
            entity.setContentEncoding(StandardCharsets.UTF_8.name());
            httpPost.setEntity(entity);
            if (headerList != null) {
                headerList.forEach(httpPost::addHeader);
            }

            // The response is closed when this block ends, after its body has been fully read.
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {

                int status = httpResponse.getStatusLine().getStatusCode();
                // Only exactly 200 counts as success; 201 or 204 also raise, and a 204 with no
                // entity reports an empty body.
                if (status != HttpURLConnection.HTTP_OK) {
                    byte[] bytes = readBody(httpResponse);
                    String result = new String(bytes, StandardCharsets.UTF_8);
                    throw new IOException(String.format(REQ_ERROR_MSG, status, result));
                }
                // Reached only for status 200.
                byte[] bytes = readBody(httpResponse);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * http post请求
     * @param url URI
     * @param json Json报文
     * @return 结果
     * @throws IOException executes http request
     */
    public static String pctoolPostUrl(String url,String json) throws IOException {
        return pctoolPostUrl(url, json,null);
    }
    /**
     * Same JSON post as pctoolPost, but url is used whole instead of being appended to BASE_URL.
     */
    public static String pctoolPostUrl(String url,String json,List<Header> headerList) throws IOException {
        try (CloseableHttpClient httpClient = getDefaultHttpClient()){
            HttpPost httpPost = new HttpPost(url);
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(120000).setConnectionRequestTimeout(120000)
                    .build();
            httpPost.setConfig(requestConfig);
            StringEntity entity = new StringEntity(json, StandardCharsets.UTF_8);
            entity.setContentType(ContentType.APPLICATION_JSON.toString());
            entity.setContentEncoding(StandardCharsets.UTF_8.name());
            httpPost.setEntity(entity);
            if (headerList != null) {
                headerList.forEach(httpPost::addHeader);
            }

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {

                int status = httpResponse.getStatusLine().getStatusCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    byte[] bytes = readBody(httpResponse);
                    // Decoding by charset name declares UnsupportedEncodingException, which the
                    // method's IOException clause already covers.
                    String result = new String(bytes, StandardCharsets.UTF_8.name());
                    throw new IOException(String.format(REQ_ERROR_MSG, status, result));
                }
                byte[] bytes = readBody(httpResponse);
                return new String(bytes, StandardCharsets.UTF_8.name());
            }
        }catch (IOException e) {
            throw e;
        }
    }
    /**
     * 签名算法
     */
    public static String signature(String content, long timestamp) {
        // The timestamp's decimal digits are appended right after the content, e.g. content "abc"
        // with timestamp 1000 hashes "abc1000".
        String content2Hash = content + timestamp;
        // HMAC-MD5 under a fixed key built into the code, so the same content and timestamp always
        // give the same signature.
        return HmacUtils.hmacMd5("<HMAC_KEY>",content2Hash);
    }

    /**
     * 响应体字节；无响应体（如 204）时为空数组
     */
    private static byte[] readBody(CloseableHttpResponse httpResponse) throws IOException {
        // Returns an empty array instead of failing when the response has no entity, such as a
        // 204.
        HttpEntity entity = httpResponse.getEntity();
        return entity == null ? new byte[0] : ByteStreams.toByteArray(entity.getContent());
    }

    /**
     * Builds a new client on every call; the caller owns it and must close it. Defaults are 15 s
     * connect, 15 s socket read and 10 s to lease a pooled connection; methods that set their own
     * RequestConfig use that one for their request instead.
     */
    public static CloseableHttpClient getDefaultHttpClient() {
        try {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(15000).setSocketTimeout(15000).setConnectionRequestTimeout(10000)
                    .build();

            SSLContext sslContext;
            // A null key store loads the platform default trust material.
            sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // With Apache's SSLContextBuilder, returning false leaves each certificate chain
                // to the default trust manager.
                return false;
                }
            }).build();
            // Host names in certificates are checked with the library's browser-compatible rule
            // set.
            SSLConnectionSocketFactory sslcsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return HttpClients.custom()
                    .setSSLSocketFactory(sslcsf)
                    .setDefaultRequestConfig(requestConfig)
                    .build();
        } catch (Exception e) {
            LOGGER.error("",e);
            // If the SSL context cannot be built, the error is logged and a stock client with
            // library defaults, and without the timeouts above, is returned.
            return HttpClients.createDefault();
        }
    }

    /**
     * Same GET with no extra headers.
     */
    public static String pctoolGet(String api, Map<String,Object> pramas) throws IOException {
        return pctoolGet(api, pramas,null);
    }
    /**
     * pramas must not be null, and neither may any of its values, since each value is read with
     * toString.
     */
    public static String pctoolGet(String api, Map<String,Object> pramas,List<Header> headerList) throws IOException {
        String url = Constants.BASE_URL + api;
        StringBuilder sBuilder = new StringBuilder();
        // Only values are URL-encoded; keys are appended raw, in the map's iteration order.
        for (Map.Entry<String,Object> entry: pramas.entrySet()) {
            // URLEncoder encodes a space as '+', e.g. {q="a b", n=2} gives "q=a+b&n=2".
            String pram = URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8.name());
            sBuilder.append(entry.getKey()).append('=').append(pram);
            sBuilder.append('&');
        }
        // Drops the trailing '&' left by the loop; an empty map skips this step.
        if (sBuilder.length()!= 0) {
            sBuilder.deleteCharAt(sBuilder.length() - 1);
        }
        // The '?' is always added, so an empty map yields a URL that ends in "?".
        url += ("?"+sBuilder.toString());
        try (CloseableHttpClient httpClient = getDefaultHttpClient()) {
            HttpGet httpGet = new HttpGet(url);

            // This two-minute connect and lease timeout applies to this request instead of the
            // client's defaults.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(120000).setConnectionRequestTimeout(120000)
                    .build();
            httpGet.setConfig(requestConfig);
            if (headerList != null) {
                headerList.forEach(httpGet::addHeader);
            }

            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            // As in pctoolPost, any status other than 200 becomes an IOException carrying the
            // status and body.
            if (status != HttpURLConnection.HTTP_OK) {
                byte[] bytes = readBody(httpResponse);
                String result = new String(bytes, StandardCharsets.UTF_8);
                throw new IOException(String.format(REQ_ERROR_MSG, status, result));
            }
            byte[] bytes = readBody(httpResponse);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
