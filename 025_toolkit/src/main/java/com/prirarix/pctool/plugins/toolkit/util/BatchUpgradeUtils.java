/*
 * Creates areas, Telnet/SSH templates and SNMP templates through the HTTP API of the local host
 * and returns the id the server gives each one. Every request URL is BASE_URL, set once in the
 * static initializer, plus a path from ApiConstant. Creating a template runs in a fixed order:
 * getRsaPublicKey fetches the key, publicEncrypt encrypts the secret fields, postJson saves the
 * template, and a second postJson lists all templates so the new one can be found by name.
 * postJson sends the bearer token and turns a non-200 status or a success flag of false into a
 * BusinessException.
 */
package com.prirarix.pctool.plugins.toolkit.util;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className: {@link BatchUpgradeUtils} 工具类
 **/
public class BatchUpgradeUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchUpgradeUtils.class);


    /**
     * postJson reads SUCCESS_KEY and MESSAGE_KEY from every response, and the create methods and
     * getRsaPublicKey take their payload from RESULT_KEY.
     */
    public static final String SUCCESS_KEY = "success";
    public static final String MESSAGE_KEY = "message";
    public static final String PROCESS_KEY = "process";
    public static final String STATE_KEY = "state";
    public static final String RESULT_KEY = "result";
    public static final String LOG_STATE_KEY = "logState";
    public static final String DEVICE_IP_KEY = "deviceIp";

    public static final String REFRESH_TASK_ROW_KEY = "refreshTaskRow";
    public static final String REFRESH_PACKAGE_PROGRESS_KEY = "refreshPackageProgress";
    /**
     * 任务是否执行完成（成功失败取决于 success）
     */
    public static final String ALL_FINISHED_KEY = "allFinished";

    /**
     * 任务升级后的版本号
     */
    public static final String END_VERSION_KEY = "endVersion";

    /**
     * The trailing space lets the token be appended directly, giving an Authorization value of the
     * form "Bearer <token>".
     */
    public static final String BEARER_KEY = "Bearer ";

    /**
     * The URL has no port, so every request goes to the default HTTP port 80 on this machine's own
     * address.
     */
    public static final String BASE_URL;

    /**
     * 私有构造函数
     */
    private BatchUpgradeUtils() {

    }

    static {
        // A static initializer may throw only unchecked exceptions, so if the local host cannot be
        // resolved the first use of the class fails with ExceptionInInitializerError and later
        // uses fail with NoClassDefFoundError.
        try {
            BASE_URL = "http://" + InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.error("获取基础路径失败...");
            throw new BusinessException(e);
        }
    }


    /**
     * 创建区域
     *
     * @param areaName 区域名称
     * @param token    令牌
     */
    public static Integer createArea(String token, String areaName) {
        // The JSON is built by hand, but JSONUtil.quote escapes the name, so quotes or backslashes
        // in it cannot break the document.
        String requestParam = "{\"deleted\": false, \"id\": null, \"name\": " + JSONUtil.quote(areaName) + ", \"pid\": 0}";
        try {

            // Any failure, including a missing result object or id field, is caught below and
            // rethrown as a BusinessException that carries the original message.
            JSONObject json = postJson(ApiConstant.AREA_SAVE_API, requestParam, token);
            json = json.getJSONObject(RESULT_KEY);
            return json.getInt("id");
        } catch (Exception e) {
            LOGGER.error("区域创建失败：{}", e.getMessage());
            throw new BusinessException("区域创建失败：" + e.getMessage());
        }
    }

    /**
     * 创建 telnet 模版
     *
     * @param tmplName      名称
     * @param userName      用户名
     * @param password      密码
     * @param superPassword 超级用户密码
     * @param isSSH         是否是 SSH
     * @param token         令牌
     */
    public static Integer createTelnetTmpl(String tmplName, String userName, String password,
                                           String superPassword, boolean isSSH, String token) {
        // 公钥
        String rsaPublicKey = getRsaPublicKey();

        // 公钥加密
        password = publicEncrypt(password, rsaPublicKey);
        // Both secrets are encrypted with the same key, which is fetched once per call.
        superPassword = publicEncrypt(superPassword, rsaPublicKey);

        String url = ApiConstant.TELNET_SAVE_API;
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("name", tmplName);
        paramMap.put("userName", userName);
        paramMap.put("password", password);
        paramMap.put("superPassword", superPassword);
        paramMap.put("nameCrash", false);
        paramMap.put("nameEmpty", false);
        // The SSH variant is the default body and sends "ssh": true.
        paramMap.put("ssh", true);


        // For Telnet the ssh entry is removed and replaced by isSsh and isIllegal, both false, so
        // the two variants send different field sets.
        if (!isSSH) {
            paramMap.remove("ssh");
            paramMap.put("isIllegal", false);
            paramMap.put("isSsh", false);
        }

        String requestParam = JsonUtils.toJson(paramMap);

        try {
            // The save response is ignored because the id is looked up afterwards by listing all
            // templates.
            postJson(url, requestParam, token);

            Map<String, Object> map = postJson(ApiConstant.TELNET_LIST_API, "{}", token);

            // Each list element is read as a map because Hutool's JSONObject implements Map and
            // its JSONArray implements List.
            List<Map<String, Object>> result = (List<Map<String, Object>>) map.get(RESULT_KEY);
            for (Map<String, Object> objectMap : result) {
                // The first template whose name matches wins, so if two share a name the one
                // listed earlier is returned.
                if (tmplName.equals(objectMap.get("name"))) {
                    // The id comes back as a Number, so it is narrowed to int, e.g. 12L becomes
                    // 12.
                    return ((Number) objectMap.get("id")).intValue();
                }
            }
            // This exception is thrown inside the try, so the catch wraps it again and the final
            // message carries the failure prefix twice.
            throw new BusinessException("TELNET/SSH 模版创建失败：未找到创建的模版");
        } catch (Exception e) {
            LOGGER.error("TELNET/SSH 模版创建失败：{}", e.getMessage());
            throw new BusinessException("TELNET/SSH 模版创建失败：" + e.getMessage());
        }
    }

    /**
     * 创建 SNMP 模版
     *
     * @param tmplName       snmp 模版名称
     * @param readCommunity  只读名称
     * @param writeCommunity 可写名称
     * @param token          token
     * @return 模版ID
     */

    public static Integer createSNMPTmpl(String tmplName, String readCommunity, String writeCommunity, String token) {
        // 公钥
        String rsaPublicKey = getRsaPublicKey();

        // 公钥加密
        readCommunity = publicEncrypt(readCommunity, rsaPublicKey);
        // Read and write communities are encrypted the same way as the Telnet passwords.
        writeCommunity = publicEncrypt(writeCommunity, rsaPublicKey);

        String url = ApiConstant.SNMP_SAVE_API;

        // The encrypted communities are added without quoting; standard Base64 has no quote or
        // backslash.
        String requestParam = "{" + "\"version\":" + "\"v2c\"," + "\"port\":" + 161 + ","
                + "\"retryCount\":" + 3 + "," + "\"timeOut\":" + 2000 + "," + "\"name\":"
                + JSONUtil.quote(tmplName) + "," + "\"readCommunity\":" + "\"" + readCommunity + "\""
                + "," + "\"writeCommunity\":" + "\"" + writeCommunity + "\"," + "\"hostsJson\":\"[]\"" + "}";
        // Same save, list and name-match sequence as createTelnetTmpl, including the catch that
        // wraps every failure.
        try {
            postJson(url, requestParam, token);

            Map<String, Object> map = postJson(ApiConstant.SNMP_LIST_API, "{}", token);

            List<Map<String, Object>> result = (List<Map<String, Object>>) map.get(RESULT_KEY);
            for (Map<String, Object> objectMap : result) {
                if (tmplName.equals(objectMap.get("name"))) {
                    // The id arrives as a Number and is narrowed to int.
                    return ((Number) objectMap.get("id")).intValue();
                }
            }
            throw new BusinessException("SNMP 模板创建失败：未找到创建的模版");
        } catch (Exception e) {
            LOGGER.error("SNMP 模板创建失败：{}", e.getMessage());
            throw new BusinessException("SNMP 模板创建失败：" + e.getMessage());
        }
    }


    /**
     * 公钥加密
     *
     * @param str       加密字符串
     * @param publicKey 公钥
     * @return 密文
     */
    public static String publicEncrypt(String str, String publicKey) {
        // The key is Base64 DER of a PKCS#1 RSAPublicKey, a sequence of modulus and exponent, and
        // not X.509 SubjectPublicKeyInfo, so it is parsed with BouncyCastle instead of
        // X509EncodedKeySpec.
        byte[] decoded = Base64.getDecoder().decode(publicKey);
        try (ASN1InputStream asn = new ASN1InputStream(decoded)){
            ASN1Primitive asn1Prime = asn.readObject();
            RSAPublicKey rsaPub = RSAPublicKey.getInstance(asn1Prime);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The parsed modulus and exponent are rebuilt as a JCA key that Cipher can use.
            PublicKey generatedPublic = kf.generatePublic(
                    new RSAPublicKeySpec(rsaPub.getModulus(), rsaPub.getPublicExponent()));
            // PKCS#1 v1.5 padding is random, so encrypting the same text twice gives different
            // ciphertexts.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, generatedPublic);
            // With PKCS#1 v1.5 padding, the UTF-8 input must be at most the modulus length minus
            // 11 bytes, e.g. 245 bytes for a 2048-bit key. Longer input throws.
            return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // On any failure the key text is logged before the stack trace, then the cause is
            // wrapped.
            LOGGER.error("加密公钥：{}", publicKey);
            LOGGER.error("加密错误", e);
            throw new BusinessException("加密错误：" + e, e);
        }
    }

    /**
     * 获取公钥
     *
     * @return 公钥
     */
    public static String getRsaPublicKey() {
        // The key endpoint is called with a plain GET and no Authorization header, so no token is
        // needed.
        InputStream is = null;
        HttpURLConnection connection = null;
        String urlStr = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            try {
                urlStr = BASE_URL + ApiConstant.GET_RSA_PUBLIC_KEY_API;
                LOGGER.info("公钥地址:" + urlStr);
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Waits up to 15 seconds to connect and 60 seconds for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.connect();

                // Any status other than 200 skips reading and falls through to the final return of
                // null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] buf = new byte[8192];
                    int temp;
                    is = connection.getInputStream();
                    // read returns -1 at end of stream, and each chunk of up to 8192 bytes is
                    // copied in turn.
                    while ((temp = is.read(buf, 0, 8192)) >= 0) {
                        out.write(buf, 0, temp);
                    }

                    // The bytes are decoded with the platform's default charset.
                    String responseText = new String(out.toByteArray());
                    Map<String, Object> map = JsonUtils.toMap(responseText, String.class, Object.class);

                    // Removing the newlines and the PEM header and footer leaves only the Base64
                    // body that publicEncrypt expects, and commons-lang's ObjectUtils.toString
                    // turns a missing result into an empty string.
                    return ObjectUtils.toString(map.get(RESULT_KEY)).replace("\n", "")
                            .replace("-----BEGIN RSA PUBLIC KEY-----", "")
                            .replace("-----END RSA PUBLIC KEY-----", "");
                }
            } finally {
                // The inner finally closes the buffer even when the method returns early with the
                // key.
                out.close();
            }
        } catch (Exception e) {
            // Any I/O, HTTP or JSON failure is logged with the URL and rethrown, with the cause
            // text in the message.
            LOGGER.error("获取公钥地址：" + urlStr);
            LOGGER.error("获取公钥异常：", e);
            throw new BusinessException("获取公钥异常：" + e);
        } finally {
            // The stream and connection are released on every path, including the successful
            // return.
            IOUtils.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only when the status is not 200; callers then pass null to publicEncrypt, which
        // throws.
        return null;
    }

    /**
     * 发送 post 请求
     *
     * @param url          地址
     * @param requestParam 请求参数
     * @param token        token
     * @return 响应
     * @throws IOException IO 异常
     */
    public static JSONObject postJson(String url, String requestParam, String token) throws IOException {
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(cn.hutool.http.Header.AUTHORIZATION.getValue(), BEARER_KEY + token));
        HttpUtils.Response<String> response = HttpUtils.postJson(BASE_URL + url, requestParam, headers);
        // The status is checked before the body is parsed, so an error page is never treated as
        // JSON.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new BusinessException("请求失败");
        }

        String body = convertUnicodeToCh(response.getBody());
        JSONObject obj = JSONUtil.parseObj(body);
        // Only an explicit false fails: when the success field is missing, getBool returns null
        // and the response is accepted.
        if (Boolean.FALSE.equals(obj.getBool(SUCCESS_KEY))) {
            LOGGER.error("响应结果：{}", body);
            throw new BusinessException(obj.getStr(MESSAGE_KEY));
        }
        return obj;
    }


    /**
     * 转换unicode编码
     *
     * @param str String
     * @return String
     */
    private static String convertUnicodeToCh(String str) {
        // Group 1 is the whole escape, backslash included, and group 2 holds its four characters.
        Pattern pattern = Pattern.compile("(\\\\u(\\w{4}))");
        Matcher matcher = pattern.matcher(str);
        // The matcher scans the original string while str is rebuilt, and replace swaps every copy
        // of an escape at once, so repeated escapes are simply replaced again.
        while (matcher.find()) {
            String unicodeFull = matcher.group(1);
            String unicodeNum = matcher.group(2);
            // The four characters are read as hexadecimal, so 0041 becomes 65, which is 'A'.
            char singleChar = (char) Integer.parseInt(unicodeNum, 16);
            str = str.replace(unicodeFull, singleChar + "");
        }
        return str;
    }

    /**
     * 转换 map
     *
     * @param obj 对象
     * @return map
     */
    public static Map<String, Object> convertMap(Object obj) {
        // A null or non-map value yields a new empty HashMap, so callers can read keys without
        // checking for null.
        if (obj instanceof Map) {
            return (Map<String, Object>) obj;
        }
        return new HashMap<>();
    }


    /**
     * Each path is relative and is appended to BASE_URL by postJson or getRsaPublicKey.
     */
    public static class ApiConstant {
        public static final String GET_LOG_API = "/api/inc/upgrade/getUpgradeLogs";
        public static final String FILE_UPLOAD_API = "/api/inc/upgrade/save/split";
        public static final String GET_ADD_DEVICE_RESULT_API = "/api/inc/device/devicebaseinfo/getAddSingleDeviceResult";
        public static final String ADD_SINGLE_DEVICE_API = "/api/inc/device/devicebaseinfo/addSingleDeivce";
        public static final String DELETE_DEVICE_API = "/api/inc/device/devicebaseinfo/delete/";
        public static final String QUERY_DEVICE_API = "/api/inc/device/devicebaseinfo/devManageByPage";
        public static final String SNMP_LIST_API = "/api/inc/syscfg/syscfgsnmptmpl/list";
        public static final String SNMP_SAVE_API = "/api/inc/syscfg/syscfgsnmptmpl/save";
        public static final String TELNET_SAVE_API = "/api/inc/syscfg/syscfgtelnettmpl/save";
        public static final String TELNET_LIST_API = "/api/inc/syscfg/syscfgtelnettmpl/list";
        public static final String AREA_SAVE_API = "/api/inc/area/save";

        /**
         * getRsaPublicKey calls this path without a bearer token.
         */
        public static final String GET_RSA_PUBLIC_KEY_API = "/api/common/system/getRasPubkey";

        private ApiConstant() {
        }
    }
}
