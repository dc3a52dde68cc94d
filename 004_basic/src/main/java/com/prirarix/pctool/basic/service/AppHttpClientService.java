/*
 * Sends form-encoded POST requests to the app platform on behalf of the logged-in or default user
 * and unwraps the platform's JSON reply. The one-argument overload forwards to the map overload
 * with no parameters. The map overload builds the URL, adds the user's identity headers, posts the
 * parameters and reads the whole body as UTF-8. It then parses a JSON object with "code" and
 * "data" fields. On code "ok" the data comes back as a string; otherwise a RequestAbortedException
 * carrying the data text is thrown.
 */
package com.prirarix.pctool.basic.service;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.network.HttpClientUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class AppHttpClientService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppHttpClientService.class);
    /**
     * Reply field holding the status code; only the value in SUCCESS counts as success.
     */
    private static final String CODE = "code";
    private static final String SUCCESS = "ok";

    @Inject
    private UserService userService;

    /**
     * App 访问平台接口公用方法，无传入参数
     *
     * @param api api 路径
     * @return 接口返回数据
     * @throws RequestAbortedException
     */
    public String appPost(String api) throws Exception {

        // A new empty map sends a form body with no fields.
        return appPost(api, new HashMap<>());
    }

    /**
     * App 访问平台接口公用方法，参数使用键值对
     *
     * @param api api 路径
     * @param paramMap 传入参数映射
     * @return 接口返回数据
     * @throws RequestAbortedException
     */
    public String appPost(String api, Map<String, String> paramMap) throws Exception {

        // The api path is appended directly to the base URL; a malformed result throws here,
        // before the try, so it is not logged by this method.
        URL url = new URL(CommonProperties.APP_BASE_URL + api);
        User user = userService.getLoginUserOrDefault();

        CloseableHttpClient httpClient = null;
        String response = "";
        try {
            httpClient = HttpClientUtils.getDefaultHttpClient();

            HttpPost httpPost = new HttpPost(url.toString());
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            httpPost.addHeader("token", user.getToken());
            // User id and name are URL-encoded as UTF-8 so that non-ASCII characters reach the
            // header as percent-escapes; the token and user type are sent unencoded.
            httpPost.addHeader("userId", URLEncoder.encode(user.getUserId(), "utf-8"));
            httpPost.addHeader("userName", URLEncoder.encode(user.getUserName(), "utf-8"));
            httpPost.addHeader("userType", user.getUserType().getValue().toString());

            List<NameValuePair> list = new ArrayList<NameValuePair>();

            for (Map.Entry<String, String> elem : paramMap.entrySet()) {
                // String.valueOf turns a null map value into the text "null" rather than dropping
                // the field.
                list.add(new BasicNameValuePair(elem.getKey(), String.valueOf(elem.getValue())));
            }

            if (url != null) {
                UrlEncodedFormEntity postParams =
                        new UrlEncodedFormEntity(list);
                httpPost.setEntity(postParams);
            }

            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            // The whole body is read into memory before the client is closed, so parsing below
            // does not depend on the connection.
            byte[] bytes = ByteStreams.toByteArray(httpResponse.getEntity().getContent());
            response = new String(bytes, Charsets.UTF_8.name());
        } catch (Exception e) {
            // Logs and rethrows the same exception, so callers see the original failure type.
            LOGGER.error("", e);
            throw e;
        } finally {
            try {
                // Failures while closing are only logged and never replace the result or a pending
                // exception.
                httpClient.close();
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }

        JsonObject object = new Gson().fromJson(response, JsonObject.class);
        String code = object.get(CODE).getAsString();
        String data = "";
        JsonElement dataJsonElement = object.get("data");
        // Objects and arrays are re-serialized to JSON text, JSON null becomes "", and a primitive
        // becomes its string form, e.g. "data": 5 gives "5".
        if (dataJsonElement.isJsonObject()) {
            data = dataJsonElement.getAsJsonObject().toString();
        } else if (dataJsonElement.isJsonArray()) {
            data = dataJsonElement.getAsJsonArray().toString();
        } else if(dataJsonElement.isJsonNull()) {
            data = "";
        }else {
            data = dataJsonElement.getAsString();
        }

        if (SUCCESS.equals(code)) {
            return data;
        }

        // A non-ok reply turns its data into the exception message, e.g.
        // {"code":"fail","data":"denied"} throws with message "denied".
        throw new RequestAbortedException(data);
    }
}
