/*
 * Static HTTP helper built on Apache HttpClient that sends GET, JSON POST, URL-encoded form POST
 * and multipart POST requests and streams file downloads to disk. Most operations have a blocking
 * form and an asynchronous form, and the asynchronous form runs the blocking one through
 * ThreadUtils.submit. Every request path first checks NetUtils.getNetStatus(), then builds a fresh
 * client from createDefaultClient or createFastClient, executes once, and closes both client and
 * response before returning. The request builders apply caller headers first and then set their
 * own Accept and, for form and JSON posts, Content-Type, so those values replace the caller's.
 * String requests return a Response with status and UTF-8 body for any status, while download
 * turns any status but 200 into an HttpResponseException.
 */
package com.prirarix.pctool.framework.util.http;

import com.google.common.collect.Maps;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.exception.ExecutionException;
import com.prirarix.pctool.framework.exception.NetErrorException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.codec.HmacUtils;
import com.prirarix.pctool.framework.util.io.IOStreamUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * 文件名匹配规则
     */
    public static final Pattern FILE_NAME_PATTERN =
            Pattern.compile("^ *attachment *; *filename *= *\"?([^\"]+)\"? *$", Pattern.CASE_INSENSITIVE);
    /**
     * application/json;charset=utf-8
     */
    public static final String APPLICATION_JSON_UTF8 = "application/json;charset=utf-8";
    /**
     * application/x-www-form-urlencoded
     */
    public static final String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";
    /**
     * multipart/form-data
     */
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String ACCEPT = "Accept";
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * Browser-style User-Agent string that both client factories install as the default User-Agent
     * of every request they send.
     */
    public static final String USER_AGENT_DATA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36" + " (KHTML, like Gecko) Chrome/98.0.4758.102" + " Safari/537.36 Edg/98.0.1108.56";
    public static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Header names for the signed header sets built by getPctoolHeader and getPctoolHeaderList;
     * API_VERSION carries SoftwareContext.VERSION.
     */
    public static final String API_ID = "X-API-App-Id";
    public static final String API_TIMESTAMP = "X-API-App-Timestamp";
    public static final String API_SIGNATURE = "X-API-App-Signature";
    public static final String API_VERSION = "X-API-App-Version";
    /**
     * Read once at class load from the system property pctool.framework.http.ignore-ssl; only a
     * case-insensitive "true" gives true, and then both client factories install
     * SslUtils.ignoreSsl() as their SSL socket factory.
     */
    private static final boolean IS_IGNORE_SSL =
            Boolean.parseBoolean(System.getProperty("pctool.framework.http.ignore-ssl", Boolean.FALSE.toString()));
    /**
     * Connect timeout in milliseconds from pctool.framework.http.connect-timeout, default 5000,
     * parsed once at class load; a non-numeric value makes Integer.parseInt throw and the class
     * fail to initialize. Both clients use it for connecting, and the fast client also uses it as
     * its socket timeout.
     */
    private static final int HTTP_CONNECT_TIMEOUT =
            Integer.parseInt(System.getProperty("pctool.framework.http.connect-timeout", "5000"));
    /**
     * Message of the NetErrorException with code 502 that every request path throws before any
     * connection attempt when NetUtils.getNetStatus() reports false.
     */
    private static final String MSG_HTTP_CONNECT_FAILED = "Network connection error, please confirm";

    /**
     * Private constructor, since the class only offers static members.
     */
    private HttpUtils() {}

    // ================download

    /**
     * 下载
     *
     * @param url 下载路径
     */
    public static void download(String url, File fileSavePath) throws IOException {
        // The fixed-target overloads wrap the given File in a function that ignores the server's
        // file name, and pass a progress predicate that always returns true, so these downloads
        // are never cancelled and fail if the file already exists.
        download(url, null, null, it -> fileSavePath, (totalLength, downloadLength) -> true);
    }

    /**
     * 下载
     *
     * @param url 下载路径
     * @param headers 请求头
     */
    public static void download(String url, File fileSavePath, List<Header> headers) throws IOException {
        download(url, null, headers, it -> fileSavePath, (totalLength, downloadLength) -> true);
    }

    /**
     * 异步下载
     *
     * @param url 下载路径
     * @return 相应
     */
    public static Future<Void> downloadAsync(String url, File fileSavePath) {
        // Same defaults as the blocking form, delegated to the general downloadAsync, which runs
        // the transfer on ThreadUtils.submit.
        return downloadAsync(url, null, null, it -> fileSavePath, (totalLength, downloadLength) -> true);
    }

    /**
     * 下载
     *
     * @param urlWithoutParams 下载路径(不带参数)
     * @param params 参数
     */
    public static void download(String urlWithoutParams, Map<String, ?> params, File fileSavePath) throws IOException {
        download(urlWithoutParams, params, null, it -> fileSavePath, (totalLength, downloadLength) -> true);
    }

    /**
     * 异步下载
     *
     * @param urlWithoutParams 下载路径(不带参数)
     * @param params 参数
     */
    public static Future<Void> downloadAsync(String urlWithoutParams, Map<String, ?> params, File fileSavePath) {
        return downloadAsync(urlWithoutParams, params, null, it -> fileSavePath, (totalLength, downloadLength) -> true);
    }

    /**
     * 下载
     *
     * @param urlWithoutParams 下载路径(不带参数)
     * @param params 参数
     * @param headers 请求头
     */
    public static void download(String urlWithoutParams, Map<String, ?> params, List<Header> headers, File fileSavePath)
            throws IOException {
        download(urlWithoutParams, params, headers, it -> fileSavePath, (totalLength, downloadLength) -> true);
    }

    /**
     * 异步下载
     *
     * @param urlWithoutParams 下载路径(不带参数)
     * @param params 参数
     * @param headers 请求头
     */
    public static Future<Void> downloadAsync(String urlWithoutParams, Map<String, ?> params,
                                             List<Header> headers, File fileSavePath) {
        return downloadAsync(urlWithoutParams, params, headers, it -> fileSavePath, (totalLength,
                downloadLength) -> true);
    }

    /**
     * 下载
     *
     * @param urlWithoutParams 下载路径(不带参数)
     * @param params 参数
     * @param headers 请求头
     * @param fileSavePath 保存路径，参数为文件名
     * @param consumer 进度消息消费
     */
    public static void download(String urlWithoutParams, Map<String, ?> params, List<Header> headers,
                                Function<String, File> fileSavePath,
                                BiPredicate<Long, Long> consumer)
            throws IOException {
        // Passes null for headerExtraConsumer, so the response's extra header is never read on
        // this path.
        download(urlWithoutParams, params, headers, fileSavePath, null, consumer);
    }

    /**
     * 下载
     *
     * @param urlWithoutParams 下载路径(不带参数)
     * @param params 参数
     * @param headers 请求头
     * @param fileSavePath 保存路径，参数为文件名
     * @param headerExtraConsumer 响应头extra消费
     * @param consumer 进度消息消费
     */
    public static void download(String urlWithoutParams, Map<String, ?> params, List<Header> headers,
                                Function<String, File> fileSavePath,
                                Consumer<Header> headerExtraConsumer, BiPredicate<Long, Long> consumer)
            throws IOException {
        // 构建请求参数，然后获取状态
        HttpGet httpGet = new HttpGet(buildRequestUrl(urlWithoutParams, params));
        // Only caller headers go onto the download GET; unlike the JSON helpers, no Accept header
        // is set here.
        addHeaders(httpGet, headers);
        // The network check runs after the request is built but before any client is created, so
        // no connection is attempted when it fails.
        if (!NetUtils.getNetStatus()) {
            throw new NetErrorException(502, MSG_HTTP_CONNECT_FAILED);
        }
        // 请求网络获取状态
        try (CloseableHttpClient client = createDefaultClient();
             CloseableHttpResponse httpResponse = client.execute(httpGet);) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success; any other code, other 2xx codes included, goes
            // to the else branch, which throws HttpResponseException.
            if (statusCode == HttpStatus.SC_OK) {
                // 获取文件名
                File downloadFile;
                // The target is chosen from Content-Disposition: attachment; filename="report.zip"
                // matches FILE_NAME_PATTERN and passes report.zip to fileSavePath, while a missing
                // header or a value such as inline; filename=a.txt passes null, so the function
                // must accept null.
                Header disposition = httpResponse.getFirstHeader("Content-Disposition");
                if (disposition == null) {
                    // 使用下载路径默认值
                    downloadFile = fileSavePath.apply(null);
                } else {
                    // 从响应头获取文件名
                    Matcher matcher = FILE_NAME_PATTERN.matcher(disposition.getValue());
                    if (matcher.matches()) {
                        // Group 1 never holds quotes but can end in spaces, which the greedy group
                        // takes before the trailing " *$"; trim removes them, so filename= a b.txt
                        // gives "a b.txt".
                        downloadFile = fileSavePath.apply(matcher.group(1).trim());
                    } else {
                        // 使用下载路径默认值
                        downloadFile = fileSavePath.apply(null);
                    }
                }
                // 响应头extra消费
                if (headerExtraConsumer != null) {
                    // getFirstHeader returns null when the response has no extra header, so the
                    // consumer may receive null.
                    headerExtraConsumer.accept(httpResponse.getFirstHeader("extra"));
                }
                // 文件已存在
                if (downloadFile.exists()) {
                    // Thrown before any temp file exists and outside the inner catch, so nothing
                    // is deleted and an existing file is left untouched.
                    throw new IOException("File already exists: " + downloadFile);
                }
                // 创建临时文件
                File parentFile = downloadFile.getParentFile();
                // Missing parent directories are created first, and the temp file is placed in the
                // target's own directory, so the final Files.move stays inside one directory.
                Path parentPath = parentFile.toPath();
                Files.createDirectories(parentPath);
                Path tempFile = Files.createTempFile(parentPath, "dl", ".tmp");
                // 开始写入文件
                Long fileSize = -1L;
                // Content-Length, when present, sets fileSize; otherwise it stays -1, and the
                // progress predicate sees -1 as the total during the whole loop. A non-numeric
                // header value makes Long.parseLong throw NumberFormatException.
                Header contentLength = httpResponse.getFirstHeader("Content-Length");
                if (contentLength != null) {
                    fileSize = Long.parseLong(contentLength.getValue().trim());
                }
                // 缓冲区大小
                long minSize = 1024 * 80;
                long maxSize = 1024 * 10000;
                // Buffer is 1% of the known size, bounded to 81,920 to 10,240,000 bytes:
                // 52,428,800 bytes gives 524,288; 1,000,000 gives 10,000, raised to 81,920;
                // unknown size (-1) gives 81,920; 2,147,483,648 gives 21,474,836, lowered to
                // 10,240,000. The bound keeps the int cast below exact.
                long bufSize = fileSize > minSize ? fileSize / 100 : minSize;
                bufSize = Math.min(Math.max(bufSize, minSize), maxSize);
                // Bytes go to the temp file and never straight to the target, so a failed or
                // cancelled transfer leaves the target path empty.
                try (InputStream input = httpResponse.getEntity().getContent();
                     OutputStream output = new BufferedOutputStream(Files.newOutputStream(tempFile));) {
                    long downloadedSize = 0L;
                    byte[] bytes = new byte[(int) bufSize];
                    int len;
                    // The predicate is asked after each chunk with (fileSize, downloadedSize);
                    // returning false releases the connection and throws CancellationException,
                    // which the catch below turns into deleting the files and rethrowing.
                    while ((len = input.read(bytes)) != -1) {
                        output.write(bytes, 0, len);
                        downloadedSize += len;
                        // 进度消息消费
                        if (!consumer.test(fileSize, downloadedSize)) {
                            // 需要取消请求，主动异常返回
                            httpGet.releaseConnection();
                            // 抛出异常
                            throw new CancellationException(FrameworkNLSMessage.framework_error_file_download_cancel);
                        }
                    }
                    // 移动至文件
                    Files.move(tempFile, downloadFile.toPath());
                    // 文件大小未知，最后一次强制消费
                    if (fileSize == -1L) {
                        // With an unknown size the loop reported -1 as total, so one last call
                        // passes the downloaded count as both values, e.g. (123456, 123456); its
                        // return value is ignored because the file is already moved into place.
                        consumer.test(downloadedSize, downloadedSize);
                    }
                } catch (IOException | CancellationException e) {
                    // 删除临时文件/目标文件
                    try {
                        // Runs on I/O failure or cancellation: removes the temp file and the
                        // target path, then rethrows the original exception; a failure while
                        // deleting is only logged.
                        Files.deleteIfExists(tempFile);
                        Files.deleteIfExists(downloadFile.toPath());
                    } catch (Exception ex) {
                        LOGGER.error("Download interrupted, file deleted:{}", downloadFile, e);
                    }
                    throw e;
                }
            } else {
                // For non-200 responses the HttpResponseException message is the body read as
                // UTF-8, or empty when the response has no entity.
                HttpEntity entity = httpResponse.getEntity();
                if (entity == null) {
                    throw new HttpResponseException(statusCode, "");
                }
                try (InputStream is = entity.getContent()) {
                    throw new HttpResponseException(statusCode, IOStreamUtils.toUtf8String(is));
                }
            }

        }
    }

    /**
     * 下载
     *
     * @param urlWithoutParams 下载路径(不带参数)
     * @param params 参数
     * @param headers 请求头
     * @param fileSavePath 保存路径，参数为文件名
     * @param consumer 进度消息消费
     */
    public static Future<Void> downloadAsync(String urlWithoutParams, Map<String, ?> params,
                                             List<Header> headers, Function<String, File> fileSavePath,
                                             BiPredicate<Long, Long> consumer) {
        // Runs the blocking download through ThreadUtils.submit; an IOException inside the task is
        // wrapped in the framework ExecutionException with the download-failure message, while a
        // CancellationException from the predicate is left unwrapped.
        return ThreadUtils.submit(() -> {
            try {
                download(urlWithoutParams, params, headers, fileSavePath, consumer);
            } catch (IOException e) {
                throw new ExecutionException(FrameworkNLSMessage.framework_error_file_download_exception, e);
            }
        });
    }

    // ================get

    /**
     * 请求获取json(带参数)
     *
     * @param urlWithoutParams 携带url路径
     * @param params 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> getJson(String urlWithoutParams, Map<String, ?> params,
                                           List<Header> headers) throws IOException {
        // Builds a GET whose query comes from params and whose Accept is JSON, then returns status
        // and body without checking the status code.
        return requestString(buildGetJsonRequest(urlWithoutParams, params, headers));
    }

    /**
     * 请求获取json(带参数)
     *
     * @param urlWithoutParams 携带url路径
     * @param params 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> getJson(String urlWithoutParams, Map<String, ?> params,
                                           Map<String, String> headers) throws IOException {
        // Map headers become BasicHeader entries in the map's iteration order; a null map adds
        // none.
        List<Header> headerList = new LinkedList<>();
        if (headers != null) {
            headers.forEach((k, v) -> {
                headerList.add(new BasicHeader(k, v));
            });
        }
        return requestString(buildGetJsonRequest(urlWithoutParams, params, headerList));
    }

    /**
     * 请求获取json(带参数)
     *
     * @param url 携带url路径
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> getJson(String url, List<Header> headers) throws IOException {
        return requestString(buildGetJsonRequest(url, null, headers));
    }

    /**
     * 请求获取json(带参数)
     *
     * @param urlWithoutParams 携带url路径
     * @param params 参数集合
     * @return 请求结果
     */
    public static Response<String> getJson(String urlWithoutParams, Map<String, ?> params) throws IOException {
        return requestString(buildGetJsonRequest(urlWithoutParams, params, null));
    }

    /**
     * 请求获取文本(不带参数)
     *
     * @param url url路径
     * @return 请求结果
     */
    public static Response<String> getText(String url) throws IOException {
        HttpGet httpGet = buildGetJsonRequest(url, null, null);
        // setHeader replaces the JSON Accept that buildGetJsonRequest set, so this line has to
        // follow the build call.
        httpGet.setHeader(ACCEPT, "text/html");
        return requestString(httpGet);
    }

    /**
     * 请求获取json(不带参数)
     *
     * @param url url路径
     * @return 请求结果
     */
    public static Response<String> getJson(String url) throws IOException {
        return requestString(buildGetJsonRequest(url, null, null));
    }

    /**
     * 异步请求获取json(带参数/不带参数)
     *
     * @return 请求结果
     */
    public static Future<Response<String>> getJsonAsync(String urlWithoutParams, Map<String, ?> params, List<Header> headers) {
        // Each async variant wraps the matching blocking call in ThreadUtils.submit, so building
        // the request, including URI parsing, also happens inside the submitted task.
        return ThreadUtils.submit(() -> requestString(buildGetJsonRequest(urlWithoutParams, params, headers)));
    }

    /**
     * 异步请求获取json(带参数/不带参数)
     *
     * @param url 携带url路径
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Future<Response<String>> getJsonAsync(String url, List<Header> headers) {
        return ThreadUtils.submit(() -> requestString(buildGetJsonRequest(url, null, headers)));
    }

    /**
     * 异步请求获取json(带参数/不带参数)
     *
     * @param urlWithoutParams 携带url路径
     * @param params 参数集合
     * @return 请求结果
     */
    public static Future<Response<String>> getJsonAsync(String urlWithoutParams, Map<String, ?> params) {
        return ThreadUtils.submit(() -> requestString(buildGetJsonRequest(urlWithoutParams, params, null)));
    }

    /**
     * 异步请求获取json(带参数/不带参数)
     *
     * @param url url路径
     * @return 请求结果
     */
    public static Future<Response<String>> getJsonAsync(String url) {
        return ThreadUtils.submit(() -> requestString(buildGetJsonRequest(url, null, null)));
    }

    // =============post Json

    /**
     * 提交json格式数据(带上请求头)
     *
     * @param url 携带url路径
     * @param json json（类型为String/Object）
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> postJson(String url, Object json, List<Header> headers) throws IOException {
        // json may be a String, sent unchanged, or any other object, serialized by
        // JsonUtils.toJson; see buildJsonPostJsonRequest.
        return requestString(buildJsonPostJsonRequest(url, json, headers));
    }

    /**
     * 提交json格式数据(带上请求头)
     *
     * @param url 携带url路径
     * @param json json（类型为String/Object）
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> postJson(String url, Object json, Map<String, String> headers) throws IOException {
        // Header map converted as in getJson; a Content-Type or Accept entry given here is then
        // replaced by the JSON builder.
        List<Header> headerList = new LinkedList<>();
        if (headers != null) {
            headers.forEach((k, v) -> {
                headerList.add(new BasicHeader(k, v));
            });
        }
        return requestString(buildJsonPostJsonRequest(url, json, headerList));
    }

    /**
     * 提交json格式数据
     *
     * @param url 携带url路径
     * @param json json（类型为String/Object）
     * @return 请求结果
     */
    public static Response<String> postJson(String url, Object json) throws IOException {
        return requestString(buildJsonPostJsonRequest(url, json, null));
    }

    /**
     * 异步提交json格式数据(带上请求头)
     *
     * @param url 携带url路径
     * @param json json（类型为String/Object）
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Future<Response<String>> postJsonAsync(String url, Object json, List<Header> headers) {
        return ThreadUtils.submit(() -> requestString(buildJsonPostJsonRequest(url, json, headers)));
    }

    /**
     * 异步提交json格式数据
     *
     * @param url 携带url路径
     * @param json json（类型为String/Object）
     * @return 请求结果
     */
    public static Future<Response<String>> postJsonAsync(String url, Object json) {
        return ThreadUtils.submit(() -> requestString(buildJsonPostJsonRequest(url, json, null)));
    }

    // ================form urlencoded

    /**
     * 提交form格式的参数集合(带上请求头)
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> postForm(String url, Map<String, ?> map, List<Header> headers) throws IOException {
        // The body is buildParams(map) sent as application/x-www-form-urlencoded in UTF-8, with
        // Accept set to JSON.
        return requestString(buildPostFormRequest(url, map, headers));
    }

    /**
     * 提交form格式的参数集合(带上请求头)
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> postForm(String url, Map<String, ?> map, Map<String, String> headers)
            throws IOException {
        // Header map converted as in getJson; a Content-Type or Accept entry given here is
        // replaced by the form builder.
        List<Header> headerList = new LinkedList<>();
        if (headers != null) {
            headers.forEach((k, v) -> {
                headerList.add(new BasicHeader(k, v));
            });
        }
        return requestString(buildPostFormRequest(url, map, headerList));
    }

    /**
     * 异步提交form格式的参数集合
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @return 请求结果
     */
    public static Future<Response<String>> postFormAsync(String url, Map<String, ?> map) {
        return ThreadUtils.submit(() -> requestString(buildPostFormRequest(url, map, null)));
    }

    /**
     * 异步提交form格式的参数集合(带上请求头)
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Future<Response<String>> postFormAsync(String url, Map<String, ?> map, List<Header> headers) {
        return ThreadUtils.submit(() -> requestString(buildPostFormRequest(url, map, headers)));
    }

    /**
     * 提交form格式的参数集合
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @return 请求结果
     */
    public static Response<String> postForm(String url, Map<String, ?> map) throws IOException {
        return requestString(buildPostFormRequest(url, map, null));
    }

    /**
     * 提交form格式的参数集合，快速连接
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @return 请求结果
     */
    public static Response<String> postFormFast(String url, Map<String, ?> map) throws IOException {
        // Uses requestStringFast, whose client also applies HTTP_CONNECT_TIMEOUT as socket
        // timeout, so a server silent longer than that (5000 ms by default) fails with a timeout
        // instead of being waited on without limit.
        return requestStringFast(buildPostFormRequest(url, map, null));
    }

    /**
     * 提交form格式的参数集合，快速连接
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> postFormFast(String url, Map<String, ?> map, List<Header> headers)
            throws IOException {
        return requestStringFast(buildPostFormRequest(url, map, headers));
    }

    // ===============post multipart/form-data

    /**
     * 提交multipart/form-data格式的参数集合(带上请求头)
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Response<String> postMultipart(String url, Map<String, ?> map, List<Header> headers)
            throws IOException {
        return postMultipart(url, map, headers, null);
    }

    /**
     * 提交multipart/form-data格式的参数集合(带上请求头)
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @param headers 请求头集合
     * @param callback 上传进度回调
     * @return 请求结果
     */
    public static Response<String> postMultipart(String url, Map<String, ?> map, List<Header> headers,
                                                 ProgressCallback callback)
            throws IOException {
        // Accept is set after the caller headers and overrides them. No Content-Type header is
        // set, so the entity's own multipart type, with its boundary, describes the body.
        HttpPost httpPost = new HttpPost(url);
        addHeaders(httpPost, headers);
        httpPost.setHeader(ACCEPT, APPLICATION_JSON_UTF8);
        HttpEntity entity = buildPostMultipartEntity(map);
        // Only a non-null callback wraps the entity in ProgressHttpEntityWrapper; with null the
        // built entity is sent as it is.
        if (callback != null) {
            entity = new ProgressHttpEntityWrapper(entity, callback);
        }
        httpPost.setEntity(entity);
        return requestString(httpPost);
    }

    /**
     * Builds the multipart body: each value becomes a text, file or JSON part by its type, and the
     * shape of the whole map decides whether Collection values expand into repeated parts.
     */
    private static HttpEntity buildPostMultipartEntity(Map<String, ?> map) {
        // 构建body
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // RFC6532 mode lets part headers such as file names carry UTF-8 text.
        entityBuilder.setMode(HttpMultipartMode.RFC6532);
        // Per-value mapping: null is skipped, a File becomes a binary part named after the file, a
        // String a text/plain UTF-8 part, a boxed primitive such as 42 or true its toString text,
        // and anything else a JSON part from JsonUtils.toJson.
        BiConsumer<String, Object> action = (k, v) -> {
            if (v == null) {
                return;
            }
            if (v instanceof File) {
                entityBuilder.addBinaryBody(k, (File) v);
            } else if (v instanceof String) {
                entityBuilder.addTextBody(k, (String) v, ContentType.TEXT_PLAIN.withCharset(CHARSET_UTF8));
            } else if (v.getClass().isPrimitive() || ClassUtils.wrapperToPrimitive(v.getClass()) != null) {
                entityBuilder.addTextBody(k, v.toString(), ContentType.TEXT_PLAIN.withCharset(CHARSET_UTF8));
            } else {
                entityBuilder.addTextBody(k, JsonUtils.toJson(v), ContentType.APPLICATION_JSON.withCharset(CHARSET_UTF8));
            }
        };
        // Multi mode holds only when every value is a Collection: {file:[f1,f2], tag:[a]} gives
        // parts file=f1, file=f2, tag=a, but {file:[f1], name:x} is not multi, so file is sent as
        // the JSON text of the list. One null value also turns multi mode off, and an empty map
        // counts as multi but adds no parts.
        boolean isMultiMap = map.entrySet().stream().allMatch(it -> it.getValue() instanceof Collection);
        map.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            if (isMultiMap) {
                ((Collection<?>) v).forEach(it -> {
                    action.accept(k, it);
                });
            } else {
                action.accept(k, v);
            }
        });
        return entityBuilder.build();
    }

    /**
     * 提交multipart/form-data格式的参数集合
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @return 请求结果
     */
    public static Response<String> postMultipart(String url, Map<String, Object> map) throws IOException {
        // Passes null headers, so the only header added is the Accept that postMultipart sets.
        return postMultipart(url, map, null);
    }

    /**
     * 异步提交multipart/form-data格式的参数集合(带上请求头)
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @param headers 请求头集合
     * @return 请求结果
     */
    public static Future<Response<String>> postMultipartAsync(String url, Map<String, Object> map,
                                                              List<Header> headers) {
        return ThreadUtils.submit(() -> postMultipart(url, map, headers));
    }

    /**
     * 异步提交multipart/form-data格式的参数集合
     *
     * @param url 携带url路径
     * @param map 参数集合
     * @return 请求结果
     */
    public static Future<Response<String>> postMultipartAsync(String url, Map<String, Object> map) {
        return ThreadUtils.submit(() -> postMultipart(url, map, null));
    }

    // ==============工具方法

    private static HttpPost buildPostFormRequest(String url, Map<String, ?> map,
                                                 List<Header> headers) {
        // Caller headers are applied first, then Content-Type and Accept, so the helper's values
        // replace any the caller gave for those names.
        HttpPost httpPost = new HttpPost(url);
        addHeaders(httpPost, headers);
        addFormContentType(httpPost);
        addJsonAcceptType(httpPost);
        // If every value is null, buildParams returns an empty string and the request goes out
        // with an empty form body.
        String form = buildParams(map);
        httpPost.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8)));
        return httpPost;
    }

    private static HttpPost buildJsonPostJsonRequest(String url, Object json,
                                                     List<Header> headers) {
        HttpPost httpPost = new HttpPost(URI.create(url));
        addHeaders(httpPost, headers);
        addJsonContentType(httpPost);
        addJsonAcceptType(httpPost);
        // A String is taken as JSON text and sent unchanged; any other value goes through
        // JsonUtils.toJson.
        if (json instanceof String) {
            httpPost.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        } else {
            httpPost.setEntity(new StringEntity(JsonUtils.toJson(json), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        }
        return httpPost;
    }

    private static HttpGet buildGetJsonRequest(String urlWithoutParams, Map<String, ?> params, List<Header> headers) {
        // GET requests carry only the caller headers plus the JSON Accept, with no body and no
        // Content-Type.
        HttpGet httpGet = new HttpGet(buildRequestUrl(urlWithoutParams, params));
        addHeaders(httpGet, headers);
        addJsonAcceptType(httpGet);
        return httpGet;
    }


    /**
     * Appends '?' and the encoded query only when params is non-empty, so the base is expected to
     * carry no query of its own: base /api/list with {q:"x y"} gives /api/list?q=x+y. If every
     * value is null, buildParams returns an empty string and the URI ends in a bare '?'.
     * URI.create throws IllegalArgumentException on a malformed string.
     */
    public static URI buildRequestUrl(String urlWithoutParams, Map<String, ?> params) {
        if (params != null && !params.isEmpty()) {
            return URI.create(urlWithoutParams + '?' + buildParams(params));
        }
        return URI.create(urlWithoutParams);
    }

    /**
     * Encodes params as key=value pairs joined by '&' in the map's iteration order: {a:"x y", n:3}
     * gives a=x+y&n=3. When every value is a Collection, each element becomes its own pair, so
     * {id:[1,2]} gives id=1&id=2; otherwise a Collection value is sent as the encoded JSON of the
     * whole collection. Null values and null elements are skipped.
     */
    public static String buildParams(Map<String, ?> params) {
        StringBuilder builder = new StringBuilder();
        BiConsumer<String, Object> action = buildParams0(builder);
        boolean isMultiMap = params.entrySet().stream().allMatch(it -> it.getValue() instanceof Collection);
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (isMultiMap) {
                ((Collection<?>) value).forEach(it -> {
                    action.accept(key, it);
                });
            } else {
                action.accept(key, value);
            }
        }
        // Each pair ends with '&', so the last character is cut off; with no pairs the empty
        // string is returned instead of cutting at index -1.
        if (builder.length() < 1) {
            return "";
        }
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * Returns an appender that writes one URL-encoded key=value& pair per call into the shared
     * builder: Strings are encoded directly, boxed primitives via toString, and other objects via
     * JsonUtils.toJson.
     */
    private static BiConsumer<String, Object> buildParams0(StringBuilder builder) {
        return (k, v) -> {
            if (v == null) {
                return;
            }
            try {
                builder.append(URLEncoder.encode(k, "UTF-8"));
                builder.append('=');
                if (v instanceof String) {
                    builder.append(URLEncoder.encode((String) v, "UTF-8"));
                } else if (v.getClass().isPrimitive() || ClassUtils.wrapperToPrimitive(v.getClass()) != null) {
                    builder.append(URLEncoder.encode(v.toString(), "UTF-8"));
                } else {
                    builder.append(URLEncoder.encode(JsonUtils.toJson(v), "UTF-8"));
                }
                builder.append('&');
            } catch (UnsupportedEncodingException e) {
                return;
            }
        };
    }

    /**
     * 添加请求头集合
     *
     * @param builder 请求头
     * @param headers 请求头参数集合
     */
    public static void addHeaders(HttpRequestBase builder, List<Header> headers) {
        // A null list adds nothing.
        if (headers == null) {
            return;
        }
        headers.forEach(it -> {
            // setHeader replaces any header of the same name, so for duplicate names in the list
            // the last one wins, and headers the builders set afterwards override these.
            builder.setHeader(it.getName(), it.getValue());
        });
    }

    /**
     * 添加"Content-Type" json.
     *
     * @param builder 请求构建器
     * @see #APPLICATION_JSON_UTF8
     */
    public static void addJsonContentType(HttpRequestBase builder) {
        builder.setHeader(CONTENT_TYPE, APPLICATION_JSON_UTF8);
    }

    /**
     * 添加"Content-Type" application/x-www-form-urlencoded.
     *
     * @param builder 请求构建器
     */
    public static void addFormContentType(HttpRequestBase builder) {
        builder.setHeader(CONTENT_TYPE, APPLICATION_FORM_URLENCODED);
    }

    /**
     * "Content-Type" multipart/form-data.
     *
     * @param builder 请求构建器
     */
    public static void addMultipartContentType(HttpRequestBase builder) {
        builder.setHeader(CONTENT_TYPE, MULTIPART_FORM_DATA);
    }

    /**
     * "Accept" json.
     *
     * @param builder 请求构建器
     * @see #APPLICATION_JSON_UTF8
     */
    public static void addJsonAcceptType(HttpRequestBase builder) {
        // Same value that postMultipart sets directly for Accept.
        builder.setHeader(ACCEPT, APPLICATION_JSON_UTF8);
    }

    /**
     * 请求
     *
     * @param request 请求
     * @return 请求结果
     * @throws IOException io异常
     */
    public static Response<String> requestString(HttpUriRequest request) throws IOException {
        // Returns any status, 4xx and 5xx included, as a Response and leaves status checks to the
        // caller; the body is the entity read as UTF-8, or an empty string when the response has
        // no entity.
        if (!NetUtils.getNetStatus()) {
            throw new NetErrorException(502, MSG_HTTP_CONNECT_FAILED);
        }
        // A new client is made per call and closed together with the response by
        // try-with-resources, so no connection is reused between calls; the default client's
        // socket timeout of 0 lets reads wait without limit once connected.
        try (CloseableHttpClient client = createDefaultClient();
             CloseableHttpResponse httpResponse = client.execute(request);) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String text = "";
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                try (InputStream is = entity.getContent();) {
                    text = IOStreamUtils.toUtf8String(is);
                }
            }
            return new Response<>(statusCode, text);
        }
    }

    /**
     * 请求，快速连接，读取超时与连接超时相同
     *
     * @param request 请求
     * @return 请求结果
     * @throws IOException io异常
     */
    public static Response<String> requestStringFast(HttpUriRequest request) throws IOException {
        // Same flow as requestString but with createFastClient, so reads also time out after
        // HTTP_CONNECT_TIMEOUT milliseconds.
        if (!NetUtils.getNetStatus()) {
            throw new NetErrorException(502, MSG_HTTP_CONNECT_FAILED);
        }
        try (CloseableHttpClient client = createFastClient();
             CloseableHttpResponse httpResponse = client.execute(request);) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String text = "";
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                try (InputStream is = entity.getContent();) {
                    text = IOStreamUtils.toUtf8String(is);
                }
            }
            return new Response<>(statusCode, text);
        }
    }

    /**
     * 获取pctool的请求头集合
     *
     * @param content 内容
     * @return 请求头集合
     */
    @Deprecated
    public static Map<String, String> getPctoolHeader(String content) {
        // Timestamp in whole epoch seconds; the same value is signed and sent in the timestamp
        // header, so the two always match.
        long timestamp = Instant.now().getEpochSecond();
        String signature = signature(Constants.APP_KEY, content, timestamp);
        Map<String, String> headers = Maps.newHashMap();
        headers.put(API_ID, Constants.APPID);
        headers.put(API_TIMESTAMP, String.valueOf(timestamp));
        headers.put(API_SIGNATURE, signature);
        //添加请求头的版本号
        headers.put(API_VERSION, SoftwareContext.VERSION);
        return headers;
    }

    /**
     * 获取pctool的请求头集合
     *
     * @param content 内容
     * @param token token
     * @return 请求头集合
     */
    @Deprecated
    public static Map<String, String> getPctoolHeader(String content,String token) {
        // Same signed set as the one-argument form plus a token header; the token is not included
        // in the signed content.
        long timestamp = Instant.now().getEpochSecond();
        String signature = signature(Constants.APP_KEY, content, timestamp);
        Map<String, String> headers = Maps.newHashMap();
        headers.put(API_ID, Constants.APPID);
        headers.put(API_TIMESTAMP, String.valueOf(timestamp));
        headers.put(API_SIGNATURE, signature);
        //添加请求头的版本号
        headers.put(API_VERSION, SoftwareContext.VERSION);
        headers.put("token",token);
        return headers;
    }

    /**
     * 获取pctool的请求头集合
     *
     * @param content 内容
     * @return 请求头集合
     */
    @Deprecated
    public static List<Header> getPctoolHeaderList(String content) {
        // List form of the same four headers, for the request methods that take List<Header>, such
        // as getJson(url, headers).
        long timestamp = Instant.now().getEpochSecond();
        String signature = signature(Constants.APP_KEY, content, timestamp);
        List<Header> headerList = new LinkedList<>();
        headerList.add(new BasicHeader(API_ID, Constants.APPID));
        headerList.add(new BasicHeader(API_TIMESTAMP, String.valueOf(timestamp)));
        headerList.add(new BasicHeader(API_SIGNATURE, signature));
        //添加请求头的版本号
        headerList.add(new BasicHeader(API_VERSION, SoftwareContext.VERSION));
        return headerList;
    }

    /**
     * Signs the content followed by the decimal timestamp, e.g. content abc at timestamp 42 signs
     * abc42; null or empty content signs just 42. The joined string and appKey are passed to
     * HmacUtils.hmacMd5.
     */
    private static String signature(String appKey, String content, long timestamp) {
        //联接字符串
        String content2Hash;
        if (content == null || content.isEmpty()) {
            content2Hash = String.valueOf(timestamp);
        } else {
            content2Hash = content + timestamp;
        }
        //hash
        return HmacUtils.hmacMd5(appKey, content2Hash);
    }

    /**
     * Default client: connect timeout HTTP_CONNECT_TIMEOUT, socket timeout 0 (reads have no time
     * limit), content compression and redirects enabled, and the browser-style User-Agent.
     */
    private static CloseableHttpClient createDefaultClient() {
        HttpClientBuilder builder = HttpClients.custom();
        // 按配置信任全部SSL证书
        if (IS_IGNORE_SSL) {
            builder.setSSLSocketFactory(SslUtils.ignoreSsl());
        }
        return builder.setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(HTTP_CONNECT_TIMEOUT).setSocketTimeout(0).setContentCompressionEnabled(true).setRedirectsEnabled(true).build()).setUserAgent(USER_AGENT_DATA).build();
    }

    /**
     * Fast client: the same as the default client except that the socket timeout also equals
     * HTTP_CONNECT_TIMEOUT.
     */
    private static CloseableHttpClient createFastClient() {
        HttpClientBuilder builder = HttpClients.custom();
        // 按配置信任全部SSL证书
        if (IS_IGNORE_SSL) {
            builder.setSSLSocketFactory(SslUtils.ignoreSsl());
        }
        return builder.setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(HTTP_CONNECT_TIMEOUT).setSocketTimeout(HTTP_CONNECT_TIMEOUT).setContentCompressionEnabled(true).setRedirectsEnabled(true).build()).setUserAgent(USER_AGENT_DATA).build();
    }

    /**
     * Result of a string request holding the status code and body; statusCode()/body() and
     * getStatusCode()/getBody() return the same fields, and there are no setters.
     */
    public static class Response<T> {
        private int statusCode;
        private T body;

        public int statusCode() {
            return statusCode;
        }

        public T body() {
            return body;
        }

        /**
         * Leaves statusCode at 0 and body null.
         */
        public Response() {
        }

        public Response(int statusCode, T body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public T getBody() {
            return body;
        }

        @Override
        public String toString() {
            // Includes the full body, so logging a Response prints the whole response text.
            return "HttpUtils.Response(statusCode=" + this.getStatusCode() + ", body=" + this.getBody() + ")";
        }
    }
}
