/*
 * Reads one line from a BufferedReader one character at a time and rejects any line longer than a
 * set limit. An instance comes from inputHandler, can be tuned with maxInputLength, and is then
 * used through safeReadLine.
 */
package com.prirarix.pctool.license.util;

import java.io.BufferedReader;
import java.io.IOException;

import javax.xml.bind.ValidationException;

/**
 * 防御式输入流读取工具 <br/>
 */
public final class SafetyInputUtil {

	/**
	 * 默认的最大字符长度
	 */
	private static final int DEFAULT_MAX_INPUT_LEN = 10240;

	/**
	 * 最大输入字符数
	 */
	private int maxInputLen = DEFAULT_MAX_INPUT_LEN;

	/**
	 * 构造一个输入工具类<br>
	 */
	private SafetyInputUtil() {
	}

	/**
	 * 构造一个输入工具类<br>
	 * 
	 * @return SafetyInputUtil 返回构造器<br>
	 */
	public static SafetyInputUtil inputHandler() {
		return new SafetyInputUtil();
	}

	/**
	 * 设置最大输入字符数<br>
	 * 
	 * @param maxInputLength 最大输入字符数<br>
	 * @return SafetyInputUtil 返回构造器<br>
	 */
	public SafetyInputUtil maxInputLength(int maxInputLength) {
		// No range check is made. With zero or a negative value, the first counted character
		// already exceeds the limit and throws.
		maxInputLen = maxInputLength;
		return this;
	}

	/**
	 * 读取一行输入，忽略'\r'，并限制单行最大字符数<br>
	 * <p>
	 * 
	 * @param in 输入流
	 * @return 读取到的行，流已结束且无数据时返回null<br>
	 * @throws ValidationException 超出最大字符数或读取失败时抛出<br>
	 */
	public String safeReadLine(BufferedReader in) throws ValidationException {
		StringBuilder sb = new StringBuilder();
		int count = 0;

		try {

			while (true) {
				int c = in.read();

				// 处理换行情况
				if (c == -1) {
					if (sb.length() == 0) {
						// Null means end of stream with nothing read. A bare "\n" returns an empty
						// string instead.
						return null;
					}

					return sb.toString();

				} else if (c == '\n') {
					return sb.toString();

				} else if (c != '\r') {
					// Only characters that are kept are counted, and '\r' is not. With the default
					// 10240, a line of 10240 characters passes and the 10241st character throws.
					count++;

					if (count > maxInputLen) {
						throw new ValidationException("Invalid readLine. Read more than maximum characters allowed ("
								+ maxInputLen + ')');
					}

					sb.append((char) c);
				}
			}

		} catch (IOException e) {
			// Wrapping the IOException lets callers handle a single exception type for both read
			// failures and overlong lines.
			throw new ValidationException("Invalid readLine. Problem reading from input stream", e);
		}
	}
}
