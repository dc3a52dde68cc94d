package com.prirarix.pctool.framework.util.codec;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hmac签名工具类
 */
public final class HmacUtils {

    private HmacUtils() {
    }

    /**
     * 使用HMAC-MD5签名方法对encryptText进行签名（UTF-8 编码）
     *
     * @param encryptKey  密钥
     * @param encryptText 被签名的字符串
     * @return 32 位大写十六进制签名
     */
    public static String hmacMd5(final String encryptKey, final String encryptText) {
        try {
            final Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return byte2Hex(mac.doFinal(encryptText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exp) {
            throw new SecurityException(FrameworkNLSMessage.framework_error_hmac_md5, exp);
        }
    }

    /**
     * 二进制转大写十六进制字符串，每字节两位
     */
    private static String byte2Hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }
}
