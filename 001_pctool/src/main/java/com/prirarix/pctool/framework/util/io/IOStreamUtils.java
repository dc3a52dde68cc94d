/*
 * Reads whole input streams into bytes or text, closes resources while ignoring failures, and
 * loads class-path resources as UTF-8 text. The reading methods drain a stream to its end but
 * leave closing it to the caller; only getResText opens and closes its own stream.
 */
package com.prirarix.pctool.framework.util.io;

import com.prirarix.pctool.framework.exception.IORuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOStreamUtils {

  private IOStreamUtils() {}

  /**
   * Copies in 512-byte chunks until read returns -1, so it blocks until the stream ends; the
   * stream stays open afterwards.
   */
  public static byte[] readAllBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buff = new byte[512];
    int len;
    while ((len = inputStream.read(buff)) != -1) {
      bytes.write(buff, 0, len);
    }
    return bytes.toByteArray();
  }

  /**
   * Collects all bytes first and decodes once at the end, so a multi-byte character split across
   * two chunks still decodes correctly.
   */
  public static String toString(InputStream inputStream, Charset charset) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buff = new byte[512];
    int len;
    while ((len = inputStream.read(buff)) != -1) {
      bytes.write(buff, 0, len);
    }
    return bytes.toString(charset.name());
  }

  public static String toUtf8String(InputStream inputStream) throws IOException {
    return IOStreamUtils.toString(inputStream, StandardCharsets.UTF_8);
  }

  public static void closeQuietly(AutoCloseable close) {
    if (close != null) {
      try {
        close.close();
      } catch (Exception e) {
        // nothing
      }
    }
  }

  public static void closeQuietly(Closeable close) {
    if (close != null) {
      try {
        close.close();
      } catch (Exception e) {
        // nothing
      }
    }
  }

  public static String getResText(Class<?> clazz, String url) {
    try (InputStream stream = clazz.getResourceAsStream(url)) {
      assert stream != null;
      return toUtf8String(stream);
    } catch (IOException e) {
      throw new IORuntimeException(e);
    }
  }
}
