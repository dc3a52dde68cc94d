/*
 * Thin static wrappers over Commons Codec DigestUtils that return a SHA-256 digest for String,
 * byte[] or InputStream input, either as 32 raw bytes or as 64 lowercase hex characters.
 */
package com.prirarix.pctool.common.util.security;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class Sha256Utils {
	
	public static String sha256AsHex(final String raw) {
		return DigestUtils.sha256Hex(raw);
	}
	
	public static String sha256AsHex(final byte[] raw) {
		return DigestUtils.sha256Hex(raw);
	}
	
	/**
	 * The stream is read through to its end, so it cannot be read again afterwards, and read
	 * errors propagate as IOException.
	 */
	public static String sha256AsHex(final InputStream raw) throws IOException {
		return DigestUtils.sha256Hex(raw);
	}
	
	public static byte[] sha256(final String raw) {
		return DigestUtils.sha256(raw);
	}
	
	public static byte[] sha256(final byte[] raw) {
		return DigestUtils.sha256(raw);
	}
	
	public static byte[] sha256(final InputStream raw) throws IOException {
		return DigestUtils.sha256(raw);
	}
	
	/**
	 * Prints the hex digest of a sample string that contains non-ASCII characters, which
	 * DigestUtils hashes as UTF-8.
	 */
	public static void main(final String[] args) {
		final String sha256AsHex = sha256AsHex("我是Raw");
		
		System.out.println(sha256AsHex);
	}
}
