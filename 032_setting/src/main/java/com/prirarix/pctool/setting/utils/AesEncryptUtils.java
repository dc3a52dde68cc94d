package com.prirarix.pctool.setting.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密（AES/ECB/PKCS5Padding，16 字节密钥），密文以 Base64 文本返回
 */
public final class AesEncryptUtils {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    private AesEncryptUtils() {
    }

    /**
     * @param content 明文
     * @param key     16 个字符的密钥
     * @return Base64 编码的密文
     */
    public static String aesEncrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] bytes = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }
}
