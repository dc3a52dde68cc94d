package com.prirarix.pctool.elearning.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 学习平台单点登录的用户加密：AES/ECB/PKCS5Padding，结果为base64
 */
public class AesEncryptUtils {

    private AesEncryptUtils() {
    }

    /**
     * @param content 明文
     * @param encryptKey 16字节密钥
     * @return base64后的密文
     */
    public static String aesEncrypt(String content, String encryptKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
