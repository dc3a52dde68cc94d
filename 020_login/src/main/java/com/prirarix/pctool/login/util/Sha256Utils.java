package com.prirarix.pctool.login.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * sha256 加密工具
 *
 */
public class Sha256Utils {

    private Sha256Utils() {
    }

    /**
     * sha256 加密
     *
     * @param data
     * @return 加密后的字符
     */
    public static String sha256AsHex(final String data) {
        // Returns 64 lowercase hex chars. The String is encoded as UTF-8 by commons-codec.
        return DigestUtils.sha256Hex(data);
    }

    /**
     * sha256 加密
     *
     * @param data
     * @return 加密后的字符
     */
    public static String sha256AsHex(final byte[] data) {
        return DigestUtils.sha256Hex(data);
    }

    /**
     * sha256 加密
     *
     * @param data
     * @return 加密后的字符
     * @throws IOException
     */
    public static String sha256AsHex(final InputStream data) throws IOException {
        // Reads the stream to its end but does not close it; the caller owns the stream.
        return DigestUtils.sha256Hex(data);
    }

    /**
     * sha256 加密
     *
     * @param data
     * @return 加密数据
     */
    public static byte[] sha256(final String data) {
        // Returns the raw 32-byte digest.
        return DigestUtils.sha256(data);
    }

    /**
     * sha256 加密
     *
     * @param data
     * @return 加密数据
     */
    public static byte[] sha256(final byte[] data) {
        return DigestUtils.sha256(data);
    }

    /**
     * sha256 加密
     *
     * @param data
     * @return 加密数据
     * @throws IOException
     */
    public static byte[] sha256(final InputStream data) throws IOException {
        return DigestUtils.sha256(data);
    }
}
