/*
 * Encrypts and decrypts strings and byte arrays with AES. Every key-based method except
 * encryptAsMysql funnels into the private aes helper. That helper runs AES/CFB/NoPadding and uses
 * the same key bytes as both the secret key and the IV, so a value decrypts only with the exact
 * key it was encrypted with. The one-argument variants use DEFAULT_KEY. The String variants encode
 * UTF-8 and Base64 the ciphertext, while the hex-key variants take the key as a 32-character hex
 * string. encryptAsMysql uses its own key derivation and returns upper-case hex, and generate and
 * generateIv only produce random bytes.
 */
package com.prirarix.pctool.plugins.inspect.util;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

/**
 * <p>
 * AES加解密工具类
 * </P>
 */
public class AesUtils {
    private AesUtils() {
    }

    /**
     * Shared assertion message for every key-length check below.
     */
    private static final String MSG = InspectNLSMessage.inspect_key_length_must_be_128_bits;

    // 占位密钥，需替换为实际的 16 字节密钥
    private static final byte[] DEFAULT_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * 默认密钥长度
     */
    public static final int DEFAULT_KEY_SIZE = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * AES加密
     *
     * @param data 待加密数据
     * @return 返回 base64 后的密文字符串
     */
    public static String encryptAsBase64(String data) {
        // Null, empty or whitespace-only input is returned unchanged without encryption, so "  "
        // comes back as "  ".
        if (StringUtils.isBlank(data)) {
            return data;
        }
        byte[] rawBytes = data.getBytes(StandardCharsets.UTF_8);
        // aes yields an empty array on any failure, which makes the result an empty string rather
        // than an exception.
        byte[] bytes = aes(rawBytes, DEFAULT_KEY, Cipher.ENCRYPT_MODE);
        byte[] base64Bytes = Base64.getEncoder().encode(bytes);
        return new String(base64Bytes, StandardCharsets.UTF_8);
    }

    /**
     * AES加密
     *
     * @param data 待加密数据
     * @return 返回 base64 后的密文字符串
     */
    public static String encryptAsBase64(String data, String key) throws DecoderException {
        // Thirty-two hex characters decode to 16 bytes, a 128-bit key; a null key throws
        // NullPointerException here, and non-hex characters make decodeHex throw DecoderException.
        Assert.isTrue(key.length() == 32, MSG);
        byte[] keyBytes = Hex.decodeHex(key.toCharArray());
        byte[] rawBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = aes(rawBytes, keyBytes, Cipher.ENCRYPT_MODE);
        byte[] base64Bytes = Base64.getEncoder().encode(bytes);
        return new String(base64Bytes, StandardCharsets.UTF_8);
    }

    /**
     * aes加密后，转换成 hex
     *
     * @param data
     * @param strKey
     * @return 加密后的密文，大写字符串
     */
    public static String encryptAsMysql(String data, String strKey) {
        try {
            // Arrays.copyOf pads short keys with zero bytes and drops characters past the
            // sixteenth, so "abc" becomes a, b, c followed by 13 zero bytes; non-ASCII characters
            // are encoded as '?'.
            byte[] keyBytes = Arrays.copyOf(strKey.getBytes(StandardCharsets.US_ASCII), 16);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            // With the standard JDK providers plain "AES" means ECB with PKCS5 padding, so no IV
            // is passed and the ciphertext length is a multiple of 16 bytes.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cleartext = data.getBytes(StandardCharsets.UTF_8);
            byte[] ciphertextBytes = cipher.doFinal(cleartext);
            // Two hex characters per byte, so a 5-byte input gives 16 cipher bytes and 32
            // characters.
            return new String(Hex.encodeHex(ciphertextBytes)).toUpperCase();
        } catch (Exception e) {
            // Any failure returns the plaintext itself, so callers cannot tell encrypted output
            // from a failed call.
            return data;
        }
    }

    /**
     * AES解密
     * AES/CFB/NoPadding
     *
     * @param data 已加密待解密的数据
     * @return 返回解密后的明文字符串
     */
    public static String decryptAsString(String data) {
        // Invalid Base64 makes decode throw IllegalArgumentException, which is not caught here.
        byte[] base64Bytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] cypherBytes = Base64.getDecoder().decode(base64Bytes);
        // Uses DEFAULT_KEY, so this only reverses encryptAsBase64(String) or encrypt(byte[]).
        byte[] rawBytes = decrypt(cypherBytes);
        return new String(rawBytes, StandardCharsets.UTF_8);
    }

    /**
     * AES解密
     * AES/CFB/NoPadding
     *
     * @param data 已加密待解密的数据
     * @return 返回解密后的明文字符串
     */
    public static String decryptAsString(String data, String key) throws DecoderException {
        Assert.isTrue(key.length() == 32, MSG);
        byte[] keyBytes = Hex.decodeHex(key.toCharArray());
        byte[] base64Bytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] cypherBytes = Base64.getDecoder().decode(base64Bytes);
        byte[] rawBytes = aes(cypherBytes, keyBytes, Cipher.DECRYPT_MODE);
        return new String(rawBytes, StandardCharsets.UTF_8);
    }

    /**
     * AES加密
     *
     * @param data 待加密数据
     * @return 返回密文字节数组
     */
    public static byte[] encrypt(byte[] data) {
        return aes(data, DEFAULT_KEY, Cipher.ENCRYPT_MODE);
    }

    /**
     * AES加密
     *
     * @param data 待加密数据
     * @return 返回密文字节数组
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        // DEFAULT_KEY_SIZE / 8 is 16, so only 128-bit keys pass.
        Assert.isTrue(key.length == (DEFAULT_KEY_SIZE / 8), MSG);
        return aes(data, key, Cipher.ENCRYPT_MODE);
    }

    /**
     * AES解密
     * AES/CFB/NoPadding
     *
     * @param data 已加密待解密的数据
     * @return 返回解密后的明文字节数组
     */
    public static byte[] decrypt(byte[] data) {
        return aes(data, DEFAULT_KEY, Cipher.DECRYPT_MODE);
    }

    /**
     * AES解密
     * AES/CFB/NoPadding
     *
     * @param data 已加密待解密的数据
     * @return 返回解密后的明文字节数组
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        Assert.isTrue(key.length == (DEFAULT_KEY_SIZE / 8), MSG);
        return aes(data, key, Cipher.DECRYPT_MODE);
    }

    /**
     * 创建密钥
     */
    public static byte[] generate(int keySize) throws NoSuchAlgorithmException {
        // keySize must be a size the AES provider accepts, such as 128, 192 or 256, or init
        // throws; a 256-bit result is 32 bytes and is rejected by encrypt(byte[], byte[]).
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 建立加密算法的模式，可以认为是加密算法中的一种分支
        keyGenerator.init(keySize);
        // 创建密钥
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }

    /**
     * 使用 SecureRandom 生成随机 IV 字节
     *
     * @return 随机字节数组
     */
    public static byte[] generateIv() {
        // Sixteen bytes, the AES block size.
        byte[] bytes = new byte[DEFAULT_KEY_SIZE / 8];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * AES加解密
     *
     * @param input 输入报文
     * @param key 密钥
     * @param mode 加密 = Cipher.ENCRYPT_MODE，解密 = Cipher.DECRYPT_MODE
     * @return 返回密文字节数组
     */
    private static byte[] aes(byte[] input, byte[] key, int mode) {
        try {
            // The key doubles as the IV, and CFB needs a 16-byte IV, so any other key length fails
            // init and lands in the catch; CFB with NoPadding gives ciphertext as long as the
            // input.
            IvParameterSpec ivSpec = new IvParameterSpec(key);
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(mode, secretKey, ivSpec);
            return cipher.doFinal(input);
        } catch (Exception e) {
            // Every exception becomes an empty array, so a wrong key length or provider failure is
            // silent to callers.
            return new byte[0];
        }
    }
}
