/*
 * Converts between text or raw bytes and Base64 using Apache Commons Codec, treating text as UTF-8
 * on both sides. Each operation comes in a String and a byte[] form, and the String form only adds
 * a UTF-8 conversion before delegating to the codec. The *AsString methods also turn the encoded
 * or decoded bytes back into a String, while encode, decode and urlEncode return the bytes
 * directly. All methods are static and keep no state, so calls can be made in any order.
 */
package com.prirarix.pctool.common.util.security;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * 安全域 Base64 编解码工具类.
 */
public class Base64Utils {
	
	/**
	 * Text is turned into UTF-8 bytes first, so "é" becomes the two bytes C3 A9 and encodes to
	 * "w6k=".
	 */
	public static String encodeAsString(final String unencoded) {
		final byte[] encodeBase64 = Base64.encodeBase64(StringUtils.getBytesUtf8(unencoded));
		
		final String encoded = StringUtils.newStringUtf8(encodeBase64);
		
		return encoded;
	}
	
	public static String encodeAsString(final byte[] unencoded) {
		final byte[] encodeBase64 = Base64.encodeBase64(unencoded);
		
		final String encoded = StringUtils.newStringUtf8(encodeBase64);
		
		return encoded;
	}
	
	/**
	 * The decoded bytes are read back as UTF-8, so data that was binary rather than UTF-8 text
	 * comes back with replacement characters; use decode for binary payloads.
	 */
	public static String decodeAsString(final String encoded) {
		final byte[] decodeBase64 = Base64.decodeBase64(StringUtils.getBytesUtf8(encoded));
		
		final String decoded = StringUtils.newStringUtf8(decodeBase64);
		
		return decoded;
	}
	
	public static String decodeAsString(final byte[] encoded) {
		final byte[] decodeBase64 = Base64.decodeBase64(encoded);
		
		final String decoded = StringUtils.newStringUtf8(decodeBase64);
		
		return decoded;
	}
	
	/**
	 * The URL-safe alphabet uses '-' and '_' in place of '+' and '/' and drops the trailing '='
	 * padding, so "é" becomes "w6k" instead of "w6k=".
	 */
	public static String urlEncodeAsString(final String unencoded) {
		final byte[] encodeBase64URLSafe = Base64.encodeBase64URLSafe(StringUtils.getBytesUtf8(unencoded));
		
		final String encoded = StringUtils.newStringUtf8(encodeBase64URLSafe);
		
		return encoded;
	}
	
	public static String urlEncodeAsString(final byte[] unencoded) {
		final byte[] encodeBase64URLSafe = Base64.encodeBase64URLSafe(unencoded);
		
		final String encoded = StringUtils.newStringUtf8(encodeBase64URLSafe);
		
		return encoded;
	}
	
	/**
	 * Returns the ASCII bytes of the Base64 text without building a String.
	 */
	public static byte[] encode(final String unencoded) {
		final byte[] encodeBase64 = Base64.encodeBase64(StringUtils.getBytesUtf8(unencoded));
		
		return encodeBase64;
	}
	
	public static byte[] encode(final byte[] unencoded) {
		final byte[] encodeBase64 = Base64.encodeBase64(unencoded);
		
		return encodeBase64;
	}
	
	public static byte[] decode(final String encoded) {
		final byte[] decodeBase64 = Base64.decodeBase64(StringUtils.getBytesUtf8(encoded));
		
		return decodeBase64;
	}
	
	public static byte[] decode(final byte[] encoded) {
		final byte[] decodeBase64 = Base64.decodeBase64(encoded);
		
		return decodeBase64;
	}
	
	public static byte[] urlEncode(final String unencoded) {
		final byte[] encodeBase64URLSafe = Base64.encodeBase64URLSafe(StringUtils.getBytesUtf8(unencoded));
		
		return encodeBase64URLSafe;
	}
	
	public static byte[] urlEncode(final byte[] unencoded) {
		final byte[] encodeBase64URLSafe = Base64.encodeBase64URLSafe(unencoded);
		
		return encodeBase64URLSafe;
	}
}
