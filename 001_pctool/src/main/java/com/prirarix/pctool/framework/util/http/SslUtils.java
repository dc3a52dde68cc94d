package com.prirarix.pctool.framework.util.http;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL 工具：信任全部证书与主机名（用于自签名证书的服务器）
 */
public final class SslUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SslUtils.class);

    private SslUtils() {
    }

    /**
     * 信任全部证书且不校验主机名的连接工厂，只用于设置了它的 HTTP 客户端
     */
    public static synchronized SSLConnectionSocketFactory ignoreSsl() {
        try {
            TrustManager[] trustAll = {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // 信任全部
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    // 信任全部
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            return new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            LOGGER.error("Failed to ignore SSL verification", e);
            return null;
        }
    }
}
