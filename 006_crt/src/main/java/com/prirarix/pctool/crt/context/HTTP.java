/*
 * Wraps HTTP access to one device base address. It logs in with one of several device-specific
 * schemes, keeps the resulting session credentials, and sends GET and POST requests that carry
 * them. login tries each scheme in loginChecks order, and the first success sets cookie,
 * accessToken, extraHeaders or bdsResp, plus deviceInfoFunc. The request builders read that shared
 * state when a request is built, so login must come before calls that need a session. Each request
 * opens a fresh client; most failures come back as a small status/msg JSON string rather than an
 * exception. Exchanges are echoed, each prefixed by SPLITTER_CMD and the command or uId, to a
 * Writer while log writing is enabled and to an attached ScreenSimulate.
 */
package com.prirarix.pctool.crt.context;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.crt.base.LogRecorder;
import com.prirarix.pctool.crt.enums.RestfulLoginAndDeviceInfoEnum;
import com.prirarix.pctool.crt.io.CharsView;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.GsonUtils;
import com.prirarix.pctool.crt.utils.HttpClientUtils;
import com.prirarix.pctool.crt.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.RsaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold mutable session state that the login strategies write and the request builders
 * read. The constructors differ in whether the base URI is trimmed and whether a log writer
 * exists.
 */
public class HTTP implements LogRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTP.class);
    /**
     * Holds the parsed JSON returned by the bdsLogin request, stored through setBdsResp; it is
     * null until that strategy runs.
     */
    public JSONObject bdsResp;
    /**
     * readBody decodes every body it reads with this UTF-8 charset, and its MIME type fills the
     * Accept and Content-Type headers.
     */
    private static final ContentType JSON_CONTENT_TYPE = ContentType.APPLICATION_JSON.withCharset(
            StandardCharsets.UTF_8);
    /**
     * Localized text used as the msg of failure results and returned by getText on exceptions;
     * defaultLogin detects a failed key fetch by searching for it.
     */
    private static final String ACCESS_FAILED_MESSAGE = I18nUtils.getMessage(
            "pctool_riip_core_access_failed");
    private static final String UTF8_CHARSET = "UTF-8";
    private static final String GET_LOG_FORMAT = "======================HTTP GET({})===========================";
    private static final String GET_PARAMS_LOG_FORMAT = "======================HTTP GET({},{})===========================";
    private static final String GET_PARAMS3_LOG_FORMAT = "======================HTTP GET({},{},{})===========================";
    private static final String POST_LOG_FORMAT = "======================HTTP POST({})===========================";
    private static final String POST_PARAMS_LOG_FORMAT = "======================HTTP POST({},{})===========================";
    private static final String BODY_LOG_FORMAT = "======================body:{}===========================";
    /**
     * Holds the scheme, host and optional port; each request path is string-appended to it, so a
     * cmd must start with a slash or it merges into the host name.
     */
    private final URI baseUri;
    /**
     * Login strategies in the order login tries them. The first one returning true wins and the
     * rest are skipped, so reordering changes which device scheme is chosen when several could
     * answer.
     */
    private final List<Predicate<String>> loginChecks = Arrays.asList(this::defaultLogin,
            this::firewallLogin, this::rdpLogin, this::incLogin, this::uacLogin, this::bdsLogin,
            this::firewallLr7Login);
    /**
     * Destination for the text log. It is null when the single-argument constructor is used, which
     * turns every writer branch into a no-op.
     */
    private Writer logWriter;
    /**
     * Starts false, so nothing reaches logWriter until resumeLogWriting is called; it is volatile
     * so pause and resume calls from another thread are seen by the request methods.
     */
    private volatile boolean logWritingEnabled;
    protected ScreenSimulate screenSimulate;
    /**
     * Value from RestfulLoginAndDeviceInfoEnum set by the successful login strategy; it stays
     * empty until a login succeeds.
     */
    private String deviceInfoFunc = "";
    /**
     * Marker written before each logged command, so the log and screen text can be split into one
     * block per exchange.
     */
    public static final String SPLITTER_CMD = "!---cmd ";
    private static final String USERNAME_KEY = "username";
    public static final String SECRET_KEY = "secretkey";
    public static final String PASSWORD = "password";
    /**
     * Bearer token set by rdpLogin. When it is non-blank, every request builder attaches it as
     * Authorization: Bearer <token>.
     */
    private String accessToken = "";
    /**
     * Session cookie set by the cookie-based logins and sent verbatim in the Cookie header by
     * every request builder.
     */
    private String cookie = "";
    private static final String COOKIE_HEADER = "Cookie";
    /**
     * Extra headers filled by uacLogin. Only createTextGetRequest and setJsonHeader copy them, so
     * GETs built by createGetRequest go out without them.
     */
    private final Map<String, String> extraHeaders = new HashMap<>();

    public HTTP(URI baseUri, Writer logWriter) {
        this.baseUri = URI.create(
                baseUri.getScheme() + "://" + baseUri.getHost()
                        + (baseUri.getPort() == -1 ? "" : ":" + baseUri.getPort()));
        this.logWriter = logWriter;
    }

    /**
     * Keeps the URI as given, including any path, and leaves logWriter null, so exchanges are
     * echoed only to a ScreenSimulate.
     */
    public HTTP(URI baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Sends params as the body, with blank params becoming {}, and returns the body on status 200
     * or a status/msg JSON otherwise. The request is built before the try, so a cmd that forms an
     * invalid URI throws instead of producing a result; failures inside the try become status -1
     * with the exception message.
     */
    public String post(String cmd, String params) throws IOException {
        LOGGER.info(POST_LOG_FORMAT, cmd);
        LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
        String body = CharSeqUtils.isBlank(params) ? "{}" : params;
        // An empty-object body gets an entity that carries the JSON content type, while other
        // bodies get a plain UTF-8 string entity; setJsonHeader adds the JSON Content-Type header
        // in both cases.
        boolean isNullBody = body.equals("{}");
        HttpPost request = createPostRequest(cmd, body, isNullBody);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            return handleResponse(cmd, response);
        } catch (Exception e) {
            return buildErrorResult(cmd, null, e);
        }
    }

    /**
     * Same exchange as post, but the body only goes to the log and screen. It always uses
     * createJsonPost, so even a {} body takes the plain UTF-8 entity path.
     */
    public void postVoid(String cmd, String params) throws IOException {
        LOGGER.info(POST_LOG_FORMAT, cmd);
        LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
        String body = CharSeqUtils.isBlank(params) ? "{}" : params;
        HttpPost request = createJsonPost(cmd, body);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            logResponse(cmd, response);
        } catch (Exception e) {
            logFailure(cmd, null, e);
        }
    }

    /**
     * Posts to cmd but labels the logged exchange and any failure result with uId, so the log
     * shows the caller's identifier instead of the path.
     */
    public String postWithUId(String cmd, String uId, String params) throws IOException {
        LOGGER.info(POST_PARAMS_LOG_FORMAT, cmd, uId);
        LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
        String body = CharSeqUtils.isBlank(params) ? "{}" : params;
        HttpPost request = createJsonPost(cmd, body);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            return handleResponse(uId, response);
        } catch (Exception e) {
            return buildErrorResult(uId, null, e);
        }
    }

    /**
     * Void form of postWithUId: on status 200 the response is streamed to the log under uId, and
     * nothing is returned.
     */
    public void postWithUIdVoid(String cmd, String uId, String params) throws IOException {
        LOGGER.info(POST_PARAMS_LOG_FORMAT, cmd, uId);
        LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
        String body = CharSeqUtils.isBlank(params) ? "{}" : params;
        HttpPost request = createJsonPost(cmd, body);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            logResponse(uId, response);
        } catch (Exception e) {
            logFailure(uId, null, e);
        }
    }

    /**
     * Stops at the first strategy that returns true. Each strategy catches its own exceptions and
     * returns false, so a failing scheme hands over to the next. bdsLogin returns true whenever it
     * does not throw, so the entries after it run only when it throws.
     */
    public Boolean login(String params) {
        for (Predicate<String> func : loginChecks) {
            if (func.test(params)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches a page holding a PEM public key with getText and RSA-encrypts the credentials with
     * it. The encrypted JSON is sent both as the query string and as the body to /logincheck.
     * Success needs status 200 and at least one set-cookie header.
     */
    private boolean defaultLogin(String params) {
        try {
            LOGGER.info("======================defaultLogin===========================");
            LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
            // Blank params or an empty object fail here, before any network call is made.
            boolean isNullBody = CharSeqUtils.isBlank(params) || params.equals("{}");
            if (isNullBody) {
                LOGGER.info(
                        "Restful login device is missing necessary parameters, parameters:{}",
                        params);
                return false;
            }
            String restfulPubKey = getText("/login");
            // getText returns ACCESS_FAILED_MESSAGE instead of throwing, so this text search is
            // how a failed key fetch is detected.
            if (restfulPubKey.contains(ACCESS_FAILED_MESSAGE)) {
                return false;
            }
            // If the page has no PEM begin marker or an empty key body, params come back unchanged
            // and are sent in their original form.
            String encParams = encryptLoginFields(restfulPubKey, params);
            HttpPost post = createJsonPost(buildGetUrl("/logincheck", encParams), encParams);
            try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                    CloseableHttpResponse response = httpClient.execute(post)) {
                if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                    LOGGER.info("Restful login device failed, return status:{}",
                            response.getStatusLine().getStatusCode());
                    return false;
                }
                LOGGER.info("Restful login device returns 200");
                Header[] cookies = response.getHeaders("set-cookie");
                if (null != cookies && cookies.length > 0) {
                    // All set-cookie values are joined, each followed by a semicolon. For headers
                    // a=1; Path=/ and b=2 the stored cookie is a=1; Path=/;b=2;.
                    StringBuilder sb = new StringBuilder();
                    for (Header val : cookies) {
                        sb.append(val.getValue()).append(";");
                    }
                    cookie = sb.toString();
                    deviceInfoFunc = RestfulLoginAndDeviceInfoEnum.DEFAULT.getDeviceInfoFunc();
                    return true;
                } else {
                    LOGGER.info("Restful login device without cookies");
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Login failed", e);
            return false;
        }
    }

    /**
     * Reads an RSA key and a captcha object from the device and swaps the credentials for
     * encrypted username and password fields. It then posts them to /api/v1/login/; success needs
     * a non-blank data.sessionid in the JSON reply.
     */
    private boolean firewallLogin(String params) {
        try {
            LOGGER.info("======================firewallLogin===========================");
            LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
            boolean isNullBody = CharSeqUtils.isBlank(params) || params.equals("{}");
            if (isNullBody) {
                LOGGER.info(
                        "Restful login device is missing necessary parameters, parameters:{}",
                        params);
                return false;
            }
            // get returns a status/msg object on failure, which has no data member, so this chain
            // throws and the outer catch returns false.
            String restfulPubKey = JSONUtil.parseObj(get("/api/v1/public_key/"))
                    .getJSONObject("data").getStr("details");
            JSONObject captcha = JSONUtil.parseObj(get("/api/v1/captcha/"))
                    .getJSONObject("data");
            String encParams = encryptVerifyFields(restfulPubKey, params, captcha);
            HttpPost post = createJsonPost("/api/v1/login/", encParams);
            try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                    CloseableHttpResponse response = httpClient.execute(post)) {
                if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                    LOGGER.info("Restful login device failed, return status:{}",
                            response.getStatusLine().getStatusCode());
                    return false;
                }
                LOGGER.info("Restful login device returns 200");
                String resp = readBody(response);
                // The substring test only gates the parse; the value itself is read from
                // data.sessionid, and a blank value still fails.
                if (resp.contains("sessionid")) {
                    String sessionId = JSONUtil.parseObj(resp).getJSONObject("data")
                            .getStr("sessionid");
                    if (CharSeqUtils.isBlank(sessionId)) {
                        LOGGER.error("Login failed, session id is empty");
                        return false;
                    }
                    // Stored as a cookie pair, so later requests send Cookie: sessionid=<value>.
                    cookie = "sessionid=" + sessionId;
                    deviceInfoFunc = RestfulLoginAndDeviceInfoEnum.FIREWALL.getDeviceInfoFunc();
                    return true;
                } else {
                    LOGGER.info("Restful login to device without session ID, response data:{}",
                                                resp);
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Login failed", e);
            return false;
        }
    }

    /**
     * Renames secretkey to password in the JSON and posts it through post. The token is read from
     * token.access_token in the reply.
     */
    private boolean rdpLogin(String params) {
        try {
            LOGGER.info("======================rdpLogin===========================");
            LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
            // Parsing happens before the blank check, so params that are not a JSON object throw
            // and end in the catch, which returns false.
            JSONObject jsonObject = JSONUtil.parseObj(params);
            jsonObject.set(PASSWORD, jsonObject.get(SECRET_KEY));
            jsonObject.remove(SECRET_KEY);
            String json = JSONUtil.toJsonStr(jsonObject);
            boolean isNullBody = CharSeqUtils.isBlank(json) || json.equals("{}");
            if (isNullBody) {
                LOGGER.info(
                        "Restful login device is missing necessary parameters, parameters:{}", json);
                return false;
            }
            // A failure result from post has no token object, so this chained lookup throws and
            // the catch reports the login as false.
            String token = JSONUtil.parseObj(post("/api/cms/user/login", json))
                    .getJSONObject("token").getStr("access_token");
            if (CharSeqUtils.isBlank(token)) {
                LOGGER.error("Login failed, token is empty");
                return false;
            }
            // Kept in accessToken, which the header builders turn into a bearer Authorization
            // header on every later request.
            accessToken = token;
            deviceInfoFunc = RestfulLoginAndDeviceInfoEnum.RDP.getDeviceInfoFunc();
            return true;
        } catch (Exception e) {
            LOGGER.error("Login failed", e);
            return false;
        }
    }

    /**
     * Base64-encodes username and secretkey into the userName and password query parameters and
     * sends a GET to the path held in bdsApi. The parsed reply is stored in bdsResp even when it
     * is a status/msg failure object from get. Only an exception makes this strategy return false.
     */
    private boolean bdsLogin(String params) {
        try {
            LOGGER.info("======================bdsLogin===========================");
            JSONObject jsonObject = JSONUtil.parseObj(params);
            String cmd = jsonObject.getStr("bdsApi");
            String query = HttpUtil.toParams(new JSONObject()
                    .append("userName", Base64.encode(jsonObject.getStr(USERNAME_KEY)))
                    .append(PASSWORD, Base64.encode(jsonObject.getStr(SECRET_KEY)))
            );
            JSONObject localBdsResp = JSONUtil.parseObj(get(cmd + "?" + query));
            setBdsResp(localBdsResp);
            deviceInfoFunc = RestfulLoginAndDeviceInfoEnum.BDS.getDeviceInfoFunc();
            return true;
        } catch (Exception e) {
            LOGGER.error("Login failed", e);
        }
        return false;
    }

    /**
     * Same flow as firewallLogin, but it posts to /api/v1/public/login/ and expects data.tokenid.
     * The token is stored as a tokenid cookie, and deviceInfoFunc takes the FIREWALL value as
     * well.
     */
    private boolean firewallLr7Login(String params) {
        try {
            LOGGER.info("======================firewallLR7Login===========================");
            LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
            boolean isNullBody = CharSeqUtils.isBlank(params) || params.equals("{}");
            if (isNullBody) {
                LOGGER.info(
                        "Restful login device is missing necessary parameters, parameters:{}",
                        params);
                return false;
            }
            String restfulPubKey = JSONUtil.parseObj(get("/api/v1/public_key/"))
                    .getJSONObject("data").getStr("details");
            JSONObject captcha = JSONUtil.parseObj(get("/api/v1/captcha/"))
                    .getJSONObject("data");
            String encParams = encryptVerifyFields(restfulPubKey, params, captcha);
            HttpPost post = createJsonPost("/api/v1/public/login/", encParams);
            try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                    CloseableHttpResponse response = httpClient.execute(post)) {
                if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                    LOGGER.info("Restful login device failed, return status:{}",
                            response.getStatusLine().getStatusCode());
                    return false;
                }
                LOGGER.info("Restful login device returns 200");
                String resp = readBody(response);
                if (resp.contains("tokenid")) {
                    String sessionId = JSONUtil.parseObj(resp).getJSONObject("data")
                            .getStr("tokenid");
                    if (CharSeqUtils.isBlank(sessionId)) {
                        LOGGER.error("Login failed, session id is empty");
                        return false;
                    }
                    cookie = "tokenid=" + sessionId;
                    deviceInfoFunc = RestfulLoginAndDeviceInfoEnum.FIREWALL.getDeviceInfoFunc();
                    return true;
                } else {
                    LOGGER.info("Restful logged in to the device without token, response data:{}",
                                                resp);
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Login failed", e);
            return false;
        }
    }

    /**
     * Builds a Basic Authorization value from three rounds of Base64, each prefixed with a fixed
     * string, and sends it in a GET to /api/login. Success needs status 200 and a non-blank
     * top-level token in the reply.
     */
    private boolean incLogin(String params) {
        try {
            LOGGER.info("======================incLogin===========================");
            LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
            boolean isNullBody = CharSeqUtils.isBlank(params) || params.equals("{}");
            if (isNullBody) {
                LOGGER.info(
                        "Restful login device is missing necessary parameters, parameters:{}",
                        params);
                return false;
            }
            // 获取用户名密码
            JSONObject jsonObject = JSONUtil.parseObj(params);
            String username = jsonObject.getStr(USERNAME_KEY);
            String secretkey = jsonObject.getStr(SECRET_KEY);
            // 生成授权字符串
            String prefix = "aFhTRUpVVmxWYVYxWlZN";
            // Round one encodes username:secretkey. Each later round encodes the whole previous
            // prefixed string, so the prefix appears before every layer.
            String encodedOnce = prefix + Base64.encode(username + ":" + secretkey);
            String encodedTwice = prefix + Base64.encode(encodedOnce);
            String encodedThrice = prefix + Base64.encode(encodedTwice);
            String authorizationStr = "Basic " + encodedThrice;
            // createGetRequest already adds cookie and bearer headers if earlier state left them
            // set; the Authorization header below is added alongside them, not as a replacement.
            HttpGet get = createGetRequest("/api/login");
            get.addHeader("Authorization", authorizationStr);
            try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                    CloseableHttpResponse response = httpClient.execute(get)) {
                if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                    LOGGER.info("Restful login device failed, return status:{}",
                            response.getStatusLine().getStatusCode());
                    return false;
                }
                LOGGER.info("Restful login device returns 200");
                String resp = readBody(response);
                if (resp.contains("token")) {
                    // 应答体中存在token，设备登录后获取到的是token
                    String token = JSONUtil.parseObj(resp).getStr("token");
                    if (CharSeqUtils.isBlank(token)) {
                        LOGGER.error("Login failed, token is empty");
                        return false;
                    }
                    // The token is stored as an access_token cookie rather than in accessToken, so
                    // it travels in the Cookie header, not as a bearer header.
                    cookie = "access_token=" + token;
                    deviceInfoFunc = RestfulLoginAndDeviceInfoEnum.INC_R.getDeviceInfoFunc();
                    return true;
                } else {
                    LOGGER.info("Restful login device without token, response data:{}",
                                                resp);
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Login failed", e);
        }
        return false;
    }

    /**
     * Posts a URL-encoded form holding the raw username and a double MD5 of the secret to
     * /api.php/inter/Login/uApilogin. Success needs status 200, a code equal to the string "0" and
     * a non-blank data.token. That token becomes the HY_BZ_API_SIGNATURE header on later JSON and
     * text requests.
     */
    private boolean uacLogin(String params) {
        try {
            LOGGER.info("======================uacLogin===========================");
            LOGGER.info(BODY_LOG_FORMAT, maskSecret(params));
            boolean isNullBody = CharSeqUtils.isBlank(params) || params.equals("{}");
            if (isNullBody) {
                LOGGER.info(
                        "Restful login device is missing necessary parameters, parameters:{}",
                        params);
                return false;
            }
            // 获取用户名密码
            JSONObject jsonObject = JSONUtil.parseObj(params);
            String username = jsonObject.getStr(USERNAME_KEY);
            String secretkey = jsonObject.getStr(SECRET_KEY);
            MD5 md5 = MD5.create();
            // The hex MD5 of the secret, suffixed with -webapi-jm, is hashed again, and the outer
            // hex digest is what the form sends as password.
            String passwordMD5 = md5.digestHex(md5.digestHex(secretkey) + "-webapi-jm");
            // 原始用户名和两次MD5后的密码作为表单请求体
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair(
                    USERNAME_KEY, username));
            nameValuePairs.add(new BasicNameValuePair(
                    PASSWORD, passwordMD5));

            // createJsonPost supplies the timeouts and session headers; its empty entity and JSON
            // Content-Type are replaced right below.
            HttpPost httpPost = createJsonPost("/api.php/inter/Login/uApilogin", "");
            // 使用URL实体转换工具
            ContentType contentType = ContentType.APPLICATION_FORM_URLENCODED.withCharset(
                    StandardCharsets.UTF_8);
            // setHeader overwrites the application/json Content-Type added by setJsonHeader and
            // leaves only the form MIME type, without a charset parameter.
            httpPost.setHeader("Content-Type", contentType.getMimeType());
            httpPost.setEntity(
                    new UrlEncodedFormEntity(nameValuePairs, contentType.getCharset()));
            try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                    CloseableHttpResponse response = httpClient.execute(httpPost)) {
                if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                    LOGGER.info("Restful login device failed, return status:{}",
                            response.getStatusLine().getStatusCode());
                    return false;
                }
                LOGGER.info("Restful login device returns 200");
                JSONObject resp = JSONUtil.parseObj(readBody(response));
                // The comparison is against the String "0", so a reply whose code is the JSON
                // number 0 is treated as a failure.
                if (!Objects.equals(resp.get("code"), "0")) {
                    return false;
                }
                String apiSignature = resp.getByPath("data.token", String.class);
                if (CharSequenceUtil.isBlank(apiSignature)) {
                    return false;
                }
                // 处理Cookie中ci_session部分的值
                Header header = response.getFirstHeader("Set-Cookie");
                // Only the first Set-Cookie header is examined. A single-part value becomes the
                // whole cookie; otherwise the trimmed part starting with ci_session= is kept, so
                // ci_session=abc; path=/; HttpOnly gives ci_session=abc. If there is no such part
                // or no header, cookie keeps its earlier value.
                if (header != null && header.getValue() != null) {
                    String[] cookieParts = header.getValue().split(";");
                    if (cookieParts.length == 1) {
                        cookie = cookieParts[0];
                    } else {
                        // 取以ci_session=开头的部分
                        String ciSessionPrefix = "ci_session=";
                        Arrays.stream(cookieParts).map(String::trim)
                                .filter(s -> s.startsWith(ciSessionPrefix)).findFirst()
                                .ifPresent(s -> this.cookie = s);
                    }
                }
                extraHeaders.put("HY_BZ_API_SIGNATURE", apiSignature);
                deviceInfoFunc = RestfulLoginAndDeviceInfoEnum.UAC.getDeviceInfoFunc();
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Login failed", e);
        }
        return false;
    }

    /**
     * Plain GET of cmd appended to baseUri; its return and failure behaviour match post.
     */
    public String get(String cmd) throws IOException {
        LOGGER.info(GET_LOG_FORMAT, cmd);
        HttpGet request = createGetRequest(cmd);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            return handleResponse(cmd, response);
        } catch (Exception e) {
            return buildErrorResult(cmd, null, e);
        }
    }

    /**
     * Void GET: on status 200 the body is streamed to the log under cmd, and a failure only writes
     * the status/msg JSON to the log.
     */
    public void getVoid(String cmd) throws IOException {
        LOGGER.info(GET_LOG_FORMAT, cmd);
        HttpGet request = createGetRequest(cmd);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            logResponse(cmd, response);
        } catch (Exception e) {
            logFailure(cmd, null, e);
        }
    }

    /**
     * params is a JSON object string that buildUri turns into a query string; the log label and
     * failure label use cmd alone, without the query.
     */
    public String get(String cmd, String params) throws IOException {
        LOGGER.info(GET_PARAMS_LOG_FORMAT, cmd, params);
        HttpGet request = createGetRequest(buildUri(cmd,
                GsonUtils.toMap(params, String.class, String.class)).toString());
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            return handleResponse(cmd, response);
        } catch (Exception e) {
            return buildErrorResult(cmd, null, e);
        }
    }

    /**
     * Void form of get with query parameters; the query is built the same way, and the output goes
     * only to the log.
     */
    public void getVoid(String cmd, String params) throws IOException {
        LOGGER.info(GET_PARAMS_LOG_FORMAT, cmd, params);
        HttpGet request = createGetRequest(buildUri(cmd,
                GsonUtils.toMap(params, String.class, String.class)).toString());
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            logResponse(cmd, response);
        } catch (Exception e) {
            logFailure(cmd, null, e);
        }
    }

    /**
     * Sends the query built from params to cmd but labels the logged exchange and any failure
     * result with uId.
     */
    public String getWithUId(String cmd, String uId, String params) throws IOException {
        LOGGER.info(GET_PARAMS3_LOG_FORMAT, cmd, uId, params);
        HttpGet request = createGetRequest(buildUri(cmd,
                GsonUtils.toMap(params, String.class, String.class)).toString());
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            return handleResponse(uId, response);
        } catch (Exception e) {
            return buildErrorResult(uId, null, e);
        }
    }

    /**
     * Void form of getWithUId with parameters; it streams the body or logs the failure under uId.
     */
    public void getWithUIdVoid(String cmd, String uId, String params) throws IOException {
        LOGGER.info(GET_PARAMS3_LOG_FORMAT, cmd, uId, params);
        HttpGet request = createGetRequest(buildUri(cmd,
                GsonUtils.toMap(params, String.class, String.class)).toString());
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            logResponse(uId, response);
        } catch (Exception e) {
            logFailure(uId, null, e);
        }
    }

    /**
     * Same request as get(cmd), but the logged exchange and any failure result carry uId as their
     * label.
     */
    public String getWithUId(String cmd, String uId) throws IOException {
        LOGGER.info(GET_PARAMS_LOG_FORMAT, cmd, uId);
        HttpGet request = createGetRequest(cmd);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            return handleResponse(uId, response);
        } catch (Exception e) {
            return buildErrorResult(uId, null, e);
        }
    }

    /**
     * Void form of getWithUId without parameters; the output goes only to the log under uId.
     */
    public void getWithUIdVoid(String cmd, String uId) throws IOException {
        LOGGER.info(GET_PARAMS_LOG_FORMAT, cmd, uId);
        HttpGet request = createGetRequest(cmd);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            logResponse(uId, response);
        } catch (Exception e) {
            logFailure(uId, null, e);
        }
    }

    /**
     * Returns the body whatever the status and has a short 5 s socket timeout. EntityUtils decodes
     * with the entity's charset, or ISO-8859-1 when none is declared. Any exception is logged and
     * becomes ACCESS_FAILED_MESSAGE, and nothing is echoed to the log or screen.
     */
    public String getText(String cmd) {

        LOGGER.info(GET_LOG_FORMAT, cmd);
        HttpGet request = createTextGetRequest(cmd);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient();
                CloseableHttpResponse response = httpClient.execute(request)) {
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LOGGER.error("getText error", e);
            return ACCESS_FAILED_MESSAGE;
        }
    }

    /**
     * On status 200 the whole body is read and echoed. Any other status yields
     * {"status":<code>,"msg":ACCESS_FAILED_MESSAGE} without reading the body; a 404 reply gives
     * status 404.
     */
    private String handleResponse(String cmd, CloseableHttpResponse response) throws IOException {
        if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
            String result = readBody(response);
            logExchange(cmd, result);
            return result;
        }
        return buildResult(cmd, response, null);
    }

    /**
     * The writer gets the exchange only while logging is enabled, but an attached screen gets it
     * regardless of the flag. The field is read once into a local, so setLastCommand and all
     * appends go to the same screen.
     */
    private void logExchange(String cmd, String result) throws IOException {
        if (logWriter != null && logWritingEnabled) {
            logWriter.write(SPLITTER_CMD);
            logWriter.write(cmd);
            logWriter.write("\r\n");
            logWriter.write(result);
            logWriter.write("\r\n");
        }
        ScreenSimulate simulate = screenSimulate;
        if (simulate != null) {
            simulate.setLastCommand(cmd);
            simulate.append(SPLITTER_CMD).append(cmd).append("\r\n")
                    .append(result).append("\r\n");
        }
    }

    /**
     * Streams the body in 4096-character chunks to the writer and screen instead of building a
     * string, with the same enable rules as logExchange. Unlike logExchange it does not call
     * setLastCommand.
     */
    private void logStream(String cmd, Reader reader) throws IOException {
        // 写command
        if (logWriter != null && logWritingEnabled) {
            logWriter.write(SPLITTER_CMD);
            logWriter.write(cmd);
            logWriter.write("\r\n");
        }
        ScreenSimulate simulate = screenSimulate;
        if (simulate != null) {
            simulate.append(SPLITTER_CMD);
            simulate.append(cmd);
            simulate.append("\r\n");
        }

        char[] buffer = new char[4096];
        int readLen;
        // 写stream内容
        while ((readLen = reader.read(buffer)) != -1) {
            if (logWriter != null && logWritingEnabled) {
                logWriter.write(buffer, 0, readLen);
            }
            if (simulate != null) {
                simulate.append(new CharsView(buffer, 0, readLen));
            }
        }
        if (logWriter != null && logWritingEnabled) {
            logWriter.write("\r\n");
        }
        if (simulate != null) {
            simulate.append("\r\n");
        }
    }

    /**
     * On status 200 the body is streamed only when a log writer exists, so with a null writer even
     * an attached screen sees nothing. The reader uses the platform default charset, unlike the
     * UTF-8 used by readBody; other statuses go to logResult.
     */
    private void logResponse(String uIdOrCmd, CloseableHttpResponse response) throws IOException {
        if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
            if (logWriter == null) {
                return;
            }
            try (InputStreamReader reader = new InputStreamReader(
                    response.getEntity().getContent())) {
                logStream(uIdOrCmd, reader);
            }
        } else {
            logResult(uIdOrCmd, response, null);
        }
    }

    /**
     * Reads the entire entity into a string, decoding it as UTF-8. Closing the reader in
     * try-with-resources also closes the entity's content stream.
     */
    private String readBody(CloseableHttpResponse response) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        HttpEntity entity = response.getEntity();
        int readLen;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),
                JSON_CONTENT_TYPE.getCharset()))) {
            while ((readLen = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, readLen);
            }
        }
        return sb.toString();
    }

    /**
     * Logs the exception and turns it into a status/msg result; with a null response the status is
     * -1. A blank exception message falls back to ACCESS_FAILED_MESSAGE.
     */
    private String buildErrorResult(String cmd, CloseableHttpResponse response, Exception e)
            throws IOException {

        LOGGER.error("request failure", e);
        return buildResult(cmd, response, e.getMessage());
    }

    /**
     * Builds the JSON returned to callers and always echoes it through logExchange; for example, a
     * refused connection yields status -1 and the exception's message as msg.
     */
    private String buildResult(String cmd, CloseableHttpResponse response, String msg)
            throws IOException {

        Map<String, Object> map = new HashMap<>(2);
        map.put("status", response == null ? -1 : response.getStatusLine().getStatusCode());
        map.put("msg", CharSeqUtils.isBlank(msg) ? ACCESS_FAILED_MESSAGE : msg);
        String result = GsonUtils.toJson(map);
        logExchange(cmd, result);
        return result;
    }

    /**
     * Void counterpart of buildErrorResult: it logs the exception and writes the failure JSON
     * without returning it.
     */
    private void logFailure(String cmd, CloseableHttpResponse response, Exception e)
            throws IOException {

        LOGGER.error("request failure", e);
        logResult(cmd, response, e.getMessage());
    }

    /**
     * Returns early when logWriter is null, so void calls on an instance without a writer leave
     * the screen untouched, even for failures.
     */
    private void logResult(String cmd, CloseableHttpResponse response, String msg)
            throws IOException {

        if (logWriter == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("status", response == null ? -1 : response.getStatusLine().getStatusCode());
        map.put("msg", CharSeqUtils.isBlank(msg) ? ACCESS_FAILED_MESSAGE : msg);

        logExchange(cmd, GsonUtils.toJson(map));
    }

    // 日志中隐藏请求体里的密码字段
    private static String maskSecret(String params) {
        // Blank input is returned as is, and only the top-level secretkey and password values are
        // masked. For example, {"username":"a","secretkey":"x"} is logged as
        // {"username":"a","secretkey":"******"}. Input that is not a JSON object fails to parse
        // and is logged unchanged.
        if (CharSeqUtils.isBlank(params)) {
            return params;
        }
        try {
            JSONObject jsonObject = JSONUtil.parseObj(params);
            if (jsonObject.containsKey(SECRET_KEY)) {
                jsonObject.set(SECRET_KEY, "******");
            }
            if (jsonObject.containsKey(PASSWORD)) {
                jsonObject.set(PASSWORD, "******");
            }
            return jsonObject.toString();
        } catch (Exception e) {
            return params;
        }
    }

    /**
     * All three timeouts are 30 seconds. setGetHeader adds the Host header with the host but not
     * the port, plus the cookie and bearer headers; it does not add extraHeaders.
     */
    private HttpGet createGetRequest(String cmd) {
        HttpGet request = new HttpGet(baseUri + cmd);
        int defaultTimeout = 30000;
        request.setConfig(RequestConfig.custom().setSocketTimeout(defaultTimeout)
                .setConnectTimeout(defaultTimeout)
                .setConnectionRequestTimeout(defaultTimeout).build());
        setGetHeader(request);
        return request;
    }

    /**
     * Used only by getText. It has a 5 s socket and 30 s connect timeout and no connection-request
     * timeout, and sends a text/html Content-Type although the GET has no body. Unlike
     * createGetRequest it also sends extraHeaders.
     */
    private HttpGet createTextGetRequest(String cmd) {
        HttpGet request = new HttpGet(baseUri + cmd);
        request.setConfig(RequestConfig.custom().setSocketTimeout(5000)
                .setConnectTimeout(30000).build());
        request.addHeader("Content-Type", "text/html; charset=utf-8");
        if (CharSequenceUtil.isNotBlank(cookie)) {
            request.addHeader(COOKIE_HEADER, cookie);
        }
        if (CharSequenceUtil.isNotBlank(accessToken)) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        if (!extraHeaders.isEmpty()) {
            extraHeaders.forEach(request::addHeader);
        }
        return request;
    }

    /**
     * Socket and connect timeouts are 60 seconds, and no connection-request timeout is set, unlike
     * the GET builder.
     */
    private HttpPost createPostRequest(String cmd, String params, boolean isNullBody) {
        HttpPost request = new HttpPost(baseUri + cmd);
        int defaultTimeout = 60000;
        request.setConfig(RequestConfig.custom().setSocketTimeout(defaultTimeout)
                .setConnectTimeout(defaultTimeout).build());
        if (isNullBody) {
            request.setEntity(new StringEntity(params, JSON_CONTENT_TYPE));
        } else {
            request.setEntity(new StringEntity(params, StandardCharsets.UTF_8));
        }
        setJsonHeader(request);
        return request;
    }

    /**
     * Every POST goes through here with isNullBody false, except the blank-body case of post.
     */
    private HttpPost createJsonPost(String cmd, String params) {
        return createPostRequest(cmd, params, false);
    }

    /**
     * Headers are added, never replaced, so a caller that adds its own Authorization afterwards
     * ends up with two such headers.
     */
    private void setGetHeader(HttpRequestBase request) {
        request.addHeader(HttpHeaders.ACCEPT, JSON_CONTENT_TYPE.getMimeType());
        request.addHeader(HttpHeaders.HOST, baseUri.getHost());
        request.addHeader(HttpHeaders.ACCEPT_ENCODING, "identity, gzip, deflate, br");
        if (CharSequenceUtil.isNotBlank(cookie)) {
            request.addHeader(COOKIE_HEADER, cookie);
        }
        if (CharSequenceUtil.isNotBlank(accessToken)) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
    }

    /**
     * Adds the same headers as setGetHeader plus Content-Type and extraHeaders. The values are
     * read when the request is built, so a request built before login does not carry the new
     * session.
     */
    private void setJsonHeader(HttpRequestBase request) {
        request.addHeader(HttpHeaders.CONTENT_TYPE, JSON_CONTENT_TYPE.getMimeType());
        request.addHeader(HttpHeaders.ACCEPT, JSON_CONTENT_TYPE.getMimeType());
        request.addHeader(HttpHeaders.HOST, baseUri.getHost());
        request.addHeader(HttpHeaders.ACCEPT_ENCODING, "identity, gzip, deflate, br");
        if (CharSequenceUtil.isNotBlank(cookie)) {
            request.addHeader(COOKIE_HEADER, cookie);
        }
        if (CharSequenceUtil.isNotBlank(accessToken)) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        if (!extraHeaders.isEmpty()) {
            extraHeaders.forEach(request::addHeader);
        }
    }

    /**
     * Takes the text between the PEM begin and end markers, strips newlines and RSA-encrypts
     * username and secretkey, returning JSON with encusername and encsecretkey in their place.
     * Without the begin marker or with an empty key body, params are returned unchanged. A missing
     * end marker makes substring throw, and defaultLogin's catch turns that into false.
     */
    private String encryptLoginFields(String pubKeyInfo, String params)
            throws GeneralSecurityException {
        String pubKeyStart = "-----BEGIN PUBLIC KEY-----";
        String pubKeyEnd = "-----END PUBLIC KEY-----";
        if (!pubKeyInfo.contains(pubKeyStart)) {
            LOGGER.info("There is no RSA public key starting string");
            return params;
        }
        LOGGER.info("RSA public key starting string exists");
        String restfulPubKey = pubKeyInfo.substring(
                pubKeyInfo.indexOf(pubKeyStart) + pubKeyStart.length(),
                pubKeyInfo.indexOf(pubKeyEnd)).trim();
        if (!CharSeqUtils.isNotBlank(restfulPubKey)) {
            LOGGER.info("There is no RSA public key");
            return params;
        }
        LOGGER.info("RSA public key exists");
        restfulPubKey = restfulPubKey.replace("\n", "");
        Map<String, String> paramsObj = GsonUtils.toMap(params, String.class, String.class);
        String encUsername = RsaUtils.encryptByPublicKey(paramsObj.get(USERNAME_KEY), restfulPubKey);
        String encPassword = RsaUtils.encryptByPublicKey(paramsObj.get(SECRET_KEY), restfulPubKey);
        paramsObj.put("encusername", encUsername);
        paramsObj.put("encsecretkey", encPassword);
        paramsObj.remove(USERNAME_KEY);
        paramsObj.remove(SECRET_KEY);
        return GsonUtils.toJson(paramsObj);
    }

    /**
     * Extracts the key the same way as encryptLoginFields. Here the encrypted username stays under
     * username, the encrypted secret goes under password, and secretkey is removed. For example,
     * {"username":"u","secretkey":"p"} becomes {"username":enc(u),"password":enc(p)}.
     */
    private String encryptVerifyFields(String pubKeyInfo, String params,
                                       Map<String, Object> verifyData)
            throws GeneralSecurityException {
        LOGGER.info("--verifyData:{}", verifyData);
        String pubKeyStart = "-----BEGIN PUBLIC KEY-----";
        String pubKeyEnd = "-----END PUBLIC KEY-----";
        if (!pubKeyInfo.contains(pubKeyStart)) {
            LOGGER.info("There is no RSA public key starting string");
            return params;
        }
        LOGGER.info("RSA public key starting string exists");
        String restfulPubKey = pubKeyInfo.substring(
                pubKeyInfo.indexOf(pubKeyStart) + pubKeyStart.length(),
                pubKeyInfo.indexOf(pubKeyEnd)).trim();
        if (!CharSeqUtils.isNotBlank(restfulPubKey)) {
            LOGGER.info("There is no RSA public key");
            return params;
        }
        LOGGER.info("RSA public key exists");
        restfulPubKey = restfulPubKey.replace("\n", "");
        Map<String, String> paramsObj = GsonUtils.toMap(params, String.class, String.class);
        String encUsername = RsaUtils.encryptByPublicKey(paramsObj.get(USERNAME_KEY), restfulPubKey);
        String encPassword = RsaUtils.encryptByPublicKey(paramsObj.get(SECRET_KEY), restfulPubKey);
        paramsObj.put(USERNAME_KEY, encUsername);
        // 将password替换为加密后的密码
        paramsObj.put(PASSWORD, encPassword);
        // 'secretkey'这个key需要删除
        paramsObj.remove(SECRET_KEY);
        return GsonUtils.toJson(paramsObj);
    }

    /**
     * Turns a JSON object string into path?query through buildUri; defaultLogin uses it to put the
     * encrypted fields in the URL.
     */
    private String buildGetUrl(String basePath, String params) {
        return buildUri(basePath, GsonUtils.toMap(params, String.class, String.class)).toString();
    }

    /**
     * A null or empty map leaves the path unchanged; otherwise ? and the encoded pairs are
     * appended. When every value is null, the result ends with a bare ?.
     */
    private static URI buildUri(String basePath, Map<String, ?> queryParams) {

        if (queryParams == null || queryParams.isEmpty()) {
            return URI.create(basePath);
        }
        return URI.create(basePath + "?" + buildQueryString(queryParams));
    }

    /**
     * Each pair is appended with a trailing & that is cut off at the end. For example, {a:"1",
     * b:2} builds a=1&b=2& and returns a=1&b=2, in the map's iteration order.
     */
    private static String buildQueryString(Map<String, ?> queryParams) {

        // 1.  yourPath   ===> empty map
        // 2.  yourPath?key=value
        // 3.  yourPath?a=1&b=2&c=3
        // 4.  yourPath?envId=1&envId=2&envId=3
        StringBuilder result = new StringBuilder();
        BiConsumer<String, Object> encodeEachQueryPair = queryPairConsumer(result);

        // 情况4: 如果值都是集合, 则集合中的每个元素都以同一个key输出
        boolean isAllCollection = queryParams.entrySet().stream()
                .allMatch(entry -> entry.getValue() instanceof Collection);
        // With mixed values, a collection is not expanded: it passes through the consumer's
        // fallback as one value. Null values are skipped in both modes, and null elements inside a
        // collection are dropped by the consumer.
        for (Map.Entry<String, ?> entry : queryParams.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }

            if (isAllCollection) {
                ((Collection<?>) value).forEach(e -> encodeEachQueryPair.accept(key, e));
            } else {
                encodeEachQueryPair.accept(key, value);
            }
        }

        // If no pair was written, for example because every value is null, the result is an empty
        // string.
        if (result.length() < 1) {
            return "";
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Keys and values are encoded with URLEncoder in UTF-8, so a space becomes + and & becomes
     * %26. Strings and numbers are encoded directly, while any other value goes through toString
     * and GsonUtils.toJson first. A null value adds nothing.
     */
    private static BiConsumer<String, Object> queryPairConsumer(StringBuilder result) {

        return (key, obj) -> {
            if (obj == null) {
                return;
            }

            try {
                result.append(URLEncoder.encode(key, UTF8_CHARSET));
                result.append('=');
                if (obj instanceof String) {
                    result.append(URLEncoder.encode((String) obj, UTF8_CHARSET));
                } else if (isPrimitiveType(obj)) {
                    result.append(URLEncoder.encode(obj.toString(), UTF8_CHARSET));
                } else {
                    result.append(
                            URLEncoder.encode(GsonUtils.toJson(obj.toString()), UTF8_CHARSET));
                }
                // Every pair ends with &, and buildQueryString trims the final one.
                result.append('&');
            } catch (UnsupportedEncodingException uee) {
                // ignore
                return;
            }
        };
    }

    /**
     * obj is a reference, so getClass never returns a primitive class and the result rests on the
     * Number test. Boolean and Character values therefore take the toString/JSON path.
     */
    private static boolean isPrimitiveType(Object obj) {

        return obj.getClass().isPrimitive() || Number.class.isAssignableFrom(obj.getClass());
    }

    /**
     * Part of LogRecorder. Only the Writer path checks this flag, so the echo to an attached
     * screen continues while logging is paused.
     */
    @Override
    public void pauseLogWriting() {
        logWritingEnabled = false;
    }

    /**
     * Re-enables writes to logWriter. It has no effect when no writer was given, because every
     * writer branch also checks for null.
     */
    @Override
    public void resumeLogWriting() {
        logWritingEnabled = true;
    }

    /**
     * Returns Base64 of the string, using the same Hutool codec as the logins.
     */
    public String getBase64(String str) {
        return Base64.encode(str);
    }

    /**
     * Returns the deviceInfoFunc chosen by the most recent successful login, or an empty string if
     * none has succeeded.
     */
    public String getGetDeviceInfoFunction() {
        return deviceInfoFunc;
    }

    /**
     * The field is also public, so this setter is one of two ways bdsResp changes; bdsLogin uses
     * it.
     */
    public void setBdsResp(JSONObject bdsResp) {
        this.bdsResp = bdsResp;
    }

    public JSONObject getBdsResp() {
        return bdsResp;
    }

    /**
     * The logging helpers read this field once per exchange; setting it to null stops the screen
     * echo for later requests.
     */
    public void setScreenSimulate(ScreenSimulate screen) {
        this.screenSimulate = screen;
    }

    public ScreenSimulate getScreenSimulate() {
        return screenSimulate;
    }
}
