/*
 * Returns the lowercase hex MD5 digest of a string's UTF-8 bytes.
 */
package com.prirarix.pctool.crt.template.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Md5Util {

    private Md5Util() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Md5Util.class);

    public static String compile(String source) {
        /** 指定摘要算法为MD5 */
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(source.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, so
            // a digest beginning with byte 0x0f yields 31 characters instead of 32.
            BigInteger bigInteger = new BigInteger(1, bytes);
            return bigInteger.toString(16);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("md5 compile exception", e);
        }
        // Reached only if MD5 is unavailable, after the error is logged.
        return null;
    }
}
