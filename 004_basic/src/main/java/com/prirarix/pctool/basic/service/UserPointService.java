package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.network.HttpClientUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 积分账户的平台接口
 */
@Creatable
public class UserPointService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPointService.class);

    @Inject
    private UserService userService;

    /**
     * 解绑积分手机号
     *
     * @return 平台返回的 JSON（code 为 "ok" 表示成功）；请求失败时为空串
     */
    public String unbindPhone() {
        User user = userService.getLoginUserOrDefault();
        HttpPost httpPost = new HttpPost(CommonProperties.APP_BASE_URL + "/unbindPhone");
        try (CloseableHttpClient httpClient = HttpClientUtils.getDefaultHttpClient()) {
            httpPost.addHeader("token", user.getToken());
            httpPost.addHeader("userId", URLEncoder.encode(user.getUserId(), StandardCharsets.UTF_8.name()));
            httpPost.addHeader("userName", URLEncoder.encode(user.getUserName(), StandardCharsets.UTF_8.name()));
            httpPost.addHeader("userType", user.getUserType().getValue().toString());
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LOGGER.error("解绑积分手机号失败", e);
            return "";
        }
    }
}
