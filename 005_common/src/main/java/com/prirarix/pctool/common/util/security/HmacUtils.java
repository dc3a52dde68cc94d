/*
 * Computes HMAC-SHA1 or HMAC-MD5 signatures through the JCE Mac API and returns them as upper-case
 * hexadecimal text. The String overloads convert key and message to UTF-8 and delegate to the
 * byte[] overloads. Those build a key spec, initialise a fresh Mac, hash the message in one
 * doFinal call and pass the raw result to byte2Hex. Any failure is rethrown as an unchecked
 * SecurityException.
 */
package com.prirarix.pctool.common.util.security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 安全域Hmac加密工具类.
 */
public class HmacUtils {
	/**
	 * 使用HAMC-SHA1签名方法对encryptText进行签名.
	 * @param encryptKey 加密密钥
	 * @param encryptText 被加密的字符串
	 * @return 加密后的字符串
	 */
	public static String hamcSha1(final byte[] encryptKey, final byte[] encryptText) {
		// A new Mac is created on every call, so concurrent callers share no state; the 20-byte
		// SHA-1 result becomes 40 hex characters.
		try {
			final SecretKeySpec signingKey = new SecretKeySpec(encryptKey, "HmacSHA1");
			
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			
			final byte[] rawHmac = mac.doFinal(encryptText);
			
			return byte2Hex(rawHmac);
		} catch (Exception exp) {
			throw new SecurityException("HMAC-Sha1计算出错", exp);
		}
	}
	
	/**
	 * 使用HAMC-SHA1签名方法对encryptText进行签名.
	 * @param encryptKey 加密密钥
	 * @param encryptText 被加密的字符串
	 * @return 加密后的字符串
	 */
	public static String hamcSha1(final String encryptKey, final String encryptText) {
		try {
			// A SecurityException thrown by the byte[] overload is caught here and wrapped again,
			// so the underlying cause sits two levels down.
			return hamcSha1(encryptKey.getBytes("utf-8"), encryptText.getBytes("utf-8"));
		} catch (Exception exp) {
			throw new SecurityException("HMAC-Sha1计算出错", exp);
		}
	}
	
	/**
	 * 使用HAMC-Md5签名方法对encryptText进行签名.
	 * @param encryptKey 加密密钥
	 * @param encryptText 被加密的字符串
	 * @return 加密后的字符串
	 */
	public static String hamcMd5(final byte[] encryptKey, final byte[] encryptText) {
		try {
			final SecretKeySpec signingKey = new SecretKeySpec(encryptKey, "HmacMD5");
			
			final Mac mac = Mac.getInstance("HmacMD5");
			mac.init(signingKey);
			
			// The 16-byte MD5 result becomes 32 hex characters.
			final byte[] rawHmac = mac.doFinal(encryptText);
			
			return byte2Hex(rawHmac);
		} catch (Exception exp) {
			throw new SecurityException("HMAC-Md5计算出错", exp);
		}
	}
	
	/**
	 * 使用HAMC-Md5签名方法对encryptText进行签名.
	 * @param encryptKey 加密密钥
	 * @param encryptText 被加密的字符串
	 * @return 加密后的字符串
	 */
	public static String hamcMd5(final String encryptKey, final String encryptText) {
		try {
			return hamcMd5(encryptKey.getBytes("utf-8"), encryptText.getBytes("utf-8"));
		} catch (Exception exp) {
			throw new SecurityException("HMAC-Md5计算出错", exp);
		}
	}
	
	/**
	 * 二进制转字符串.
	 * @param bytes 二进制字节数组
	 * @return 得到的字符串
	 */
	private static String byte2Hex(final byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		String strTemp;
		for (int n = 0; bytes != null && n < bytes.length; n++) {
			// Masking with 0xFF stops sign extension: byte -1 would print as "ffffffff" but
			// becomes "ff", and 0x0A gives "a", which is padded to "0a" below.
			strTemp = Integer.toHexString(bytes[n] & 0XFF);
			if (strTemp.length() == 1) {
				sb.append('0');
			}
			sb.append(strTemp);
		}
		return sb.toString().toUpperCase();
	}
}
