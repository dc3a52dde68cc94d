package com.prirarix.pctool.basic.util;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.network.HttpClientUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 云端文件的真实下载地址
 */
public class DownloadUrlUtils {

    private DownloadUrlUtils() {
    }

    /**
     * 向平台查询文件的下载地址
     *
     * @param source 文件来源（如"云盘"、知识库）
     * @param fileId 文件 id
     * @param user 登录用户，其 token 与标识放在请求头
     * @return 平台返回的 JSON：code 为 "ok" 时 data 为下载地址
     */
    public static String getDocUrl(String source, String fileId, User user) throws Exception {
        HttpPost httpPost = new HttpPost(CommonProperties.APP_BASE_URL + "/getFileDownloadUrl");
        httpPost.addHeader("token", user.getToken());
        httpPost.addHeader("userId", URLEncoder.encode(user.getUserId(), StandardCharsets.UTF_8.name()));
        httpPost.addHeader("userType", user.getUserType().getValue().toString());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("source", source));
        params.add(new BasicNameValuePair("fileId", fileId));
        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        try (CloseableHttpClient httpClient = HttpClientUtils.getDefaultHttpClient();
                CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
