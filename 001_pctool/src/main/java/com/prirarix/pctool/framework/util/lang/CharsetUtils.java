/*
 * Works out a file's character set: first from a byte-order mark in its first four bytes, then by
 * feeding the bytes to juniversalchardet, and last by checking that the whole file decodes in the
 * encoding named by the sun.jnu.encoding property. Read errors give US-ASCII.
 */
package com.prirarix.pctool.framework.util.lang;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字符集工具类
 */
public class CharsetUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(CharsetUtils.class);

  private CharsetUtils() {}

  /**
   * 获取文件的编码
   * 
   * @param file 待获取编码的文件
   * @return 文件的编码
   */
  public static Charset getEncoding(File file) {
    try (BufferedInputStream input = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
      byte[] bom = new byte[4]; // Get the byte-order mark, if there is one
      int len = input.read(bom);
      // Fewer than four bytes cannot hold every mark tested below, so only the bytes read are
      // passed on for guessing.
      if (len < bom.length) {
        return getCharset0(file, input, bom, len);
      }

      // utf-16
      if (((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) && (bom[2] != (byte) 0x00)
          && (bom[3] != (byte) 0x00)) {
        // The test requires non-zero third and fourth bytes, so FF FE 00 00 is left for the
        // UTF-32LE test below.
        return StandardCharsets.UTF_16LE;
      }

      if ((bom[1] == (byte) 0xFF) && (bom[0] == (byte) 0xFE)) {
        return StandardCharsets.UTF_16BE;
      }

      // utf-8
      if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
        return StandardCharsets.UTF_8;
      }

      // utf-32
      if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00)
          && (bom[3] == (byte) 0x00)) {
        return Charset.forName("UTF-32LE");
      }

      if ((bom[3] == (byte) 0xFF) && (bom[2] == (byte) 0xFE) && (bom[1] == (byte) 0x00)
          && (bom[0] == (byte) 0x00)) {
        return Charset.forName("UTF-32BE");
      }

      // no BOM: guess the encoding
      return getCharset0(file, input, bom, len);
    } catch (IOException e) {
      return StandardCharsets.US_ASCII;
    }
  }

  /**
   * 获取操作系统编码.
   * 
   * @return 操作系统编码
   */
  public static Charset getOSEncoding() {
    return Charset.forName(System.getProperty("sun.jnu.encoding"));
  }

  /**
   * 猜测文件的编码
   * 
   * @param file 待获取编码的文件
   * @return 文件的编码
   */
  private static Charset getCharset0(File file, BufferedInputStream input, byte[] bom, int len)
      throws IOException {
    // Fall back to guessing
    boolean[] isDone = {false};
    // The listener and detector.isDone both signal a finished guess; the one-element array lets
    // the lambda set the flag.
    UniversalDetector detector = new UniversalDetector(name -> isDone[0] = true);

    detector.handleData(bom, 0, len);

    byte[] buf = new byte[4096];

    // The mark bytes were fed first; after them, 4096-byte chunks follow until a guess is ready or
    // the stream ends.
    while ((!isDone[0]) && (!detector.isDone()) && (len = input.read(buf)) > 0) {
      detector.handleData(buf, 0, len);
    }

    detector.dataEnd();

    if (isDone[0] || detector.isDone()) {
      String charset = detector.getDetectedCharset();
      if (charset != null) {
        Charset guestCharset = Charset.forName(charset);

        // Only UTF-8, the UTF-16 forms and names starting with GB are accepted; any other guess
        // falls through to the platform-encoding check.
        if (StandardCharsets.UTF_8.equals(guestCharset) || StandardCharsets.UTF_16.equals(guestCharset)
            || StandardCharsets.UTF_16BE.equals(guestCharset)
            || StandardCharsets.UTF_16LE.equals(guestCharset) || charset.startsWith("GB")) {
          return guestCharset;
        }
      }
    }

    Charset osEncoding = CharsetUtils.getOSEncoding();

    try (Reader reader = Files.newBufferedReader(file.toPath(), osEncoding)) {
      char[] chars = new char[4096];

      // Decodes the whole file only to see whether it is valid, discarding the characters.
      // Malformed input raises CharacterCodingException and yields US-ASCII; other read errors
      // reach getEncoding, which also returns US-ASCII.
      while (reader.read(chars) > -1) {
        ;
      }
    } catch (CharacterCodingException e) {
      LOGGER.error("Guess encoding failed", e);
      return StandardCharsets.US_ASCII;
    }
    return osEncoding;
  }
}
