package com.prirarix.pctool.plugins.device.inspect.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/**
 * 设备密码的 AES/CFB 加解密（base64），与 plugins.inspect.util.AesUtils 用同一密钥和方式，两边的密文互通
 */
public class AesUtils {
    // 占位密钥，需替换为实际的 16 字节密钥
    private static final byte[] DEFAULT_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private AesUtils() {
    }

    /**
     * AES加密
     *
     * @param data 待加密数据
     * @return base64 后的密文
     */
    public static String encryptAsBase64(String data) {
        if (StringUtils.isBlank(data)) {
            return data;
        }
        byte[] bytes = aes(data.getBytes(StandardCharsets.UTF_8), Cipher.ENCRYPT_MODE);
        return new String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8);
    }

    /**
     * AES解密
     *
     * @param data base64 密文
     * @return 明文
     */
    public static String decryptAsString(String data) {
        byte[] cypherBytes = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
        return new String(aes(cypherBytes, Cipher.DECRYPT_MODE), StandardCharsets.UTF_8);
    }

    private static byte[] aes(byte[] input, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(mode, new SecretKeySpec(DEFAULT_KEY, "AES"), new IvParameterSpec(DEFAULT_KEY));
            return cipher.doFinal(input);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
