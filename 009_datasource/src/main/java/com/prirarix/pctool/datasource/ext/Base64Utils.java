/*
 * Static Base64 helpers built on Apache Commons Codec; text is turned into bytes and back as
 * UTF-8, and each operation comes in a String form and a byte[] form.
 */
package com.prirarix.pctool.datasource.ext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Base64编码相关的工具类，使用UTF-8字符集
 */
public class Base64Utils {

    public static String encodeAsString(String plainText) {
        // Uses the standard alphabet with '=' padding and no line breaks, so "hi" becomes "aGk=".
        byte[] encodedBytes = Base64
                .encodeBase64(StringUtils.getBytesUtf8(plainText));
        return StringUtils.newStringUtf8(encodedBytes);
    }

    public static String encodeAsString(byte[] decodedBytes) {
        byte[] encodedBytes = Base64.encodeBase64(decodedBytes);
        return StringUtils.newStringUtf8(encodedBytes);
    }

    public static String decodeAsString(String encodedText) {
        byte[] decodedBytes = Base64
                .decodeBase64(StringUtils.getBytesUtf8(encodedText));
        // The decoded bytes are read as UTF-8, so this fits encoded text; binary payloads keep
        // their exact bytes only through decode.
        return StringUtils.newStringUtf8(decodedBytes);
    }

    public static String decodeAsString(byte[] encodedBytes) {
        byte[] decodedBytes = Base64.decodeBase64(encodedBytes);
        return StringUtils.newStringUtf8(decodedBytes);
    }

    public static String urlEncodeAsString(String plainText) {
        // The URL-safe form uses '-' and '_' in place of '+' and '/' and drops the padding, so
        // "hi" becomes "aGk".
        byte[] encodedBytes = Base64
                .encodeBase64URLSafe(StringUtils.getBytesUtf8(plainText));
        return StringUtils.newStringUtf8(encodedBytes);
    }

    public static String urlEncodeAsString(byte[] decodedBytes) {
        byte[] encodedBytes = Base64.encodeBase64URLSafe(decodedBytes);
        return StringUtils.newStringUtf8(encodedBytes);
    }

    public static byte[] encode(String plainText) {
        return Base64.encodeBase64(StringUtils.getBytesUtf8(plainText));
    }

    public static byte[] encode(byte[] bytes) {
        return Base64.encodeBase64(bytes);
    }

    public static byte[] decode(String encodedText) {
        // Commons Codec decoding accepts both the standard and the URL-safe alphabet, so output of
        // any encode method here can be passed in.
        return Base64.decodeBase64(StringUtils.getBytesUtf8(encodedText));
    }

    public static byte[] decode(byte[] encodedBytes) {
        return Base64.decodeBase64(encodedBytes);
    }

    public static byte[] urlEncode(String plainText) {
        return Base64.encodeBase64URLSafe(StringUtils.getBytesUtf8(plainText));
    }

    public static byte[] urlEncode(byte[] bytes) {
        return Base64.encodeBase64URLSafe(bytes);
    }
}
