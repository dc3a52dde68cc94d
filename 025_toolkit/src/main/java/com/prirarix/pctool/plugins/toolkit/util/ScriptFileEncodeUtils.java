/*
 * Reads script files that are kept either as plain text or in a marked, scrambled form. On the
 * first read of a plain file, the file is rewritten in scrambled form and the original text is
 * returned; later reads strip the marker, undo the XOR step and Base64-decode the result.
 * encodeFile is called only from getScriptFileContent.
 */
package com.prirarix.pctool.plugins.toolkit.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脚本文件的加解密
 */
public class ScriptFileEncodeUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptFileEncodeUtils.class);
    private static final String ENCODE_FLAG = "[!encode-content!]";

    private ScriptFileEncodeUtils() {

    }

    /**
     * 进行脚本文件的加密
     *
     * @param file 脚本文件
     */
    private static void encodeFile(File file) {
        String content = FileUtil.readUtf8String(file);
        if (CharSequenceUtil.startWith(content, ENCODE_FLAG)) {
            return;
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream)) {
            byte[] readBytes = content.getBytes(StandardCharsets.UTF_8);
            byte[] bytes = Base64.getEncoder().encode(readBytes);
            for (byte b : bytes) {
                // write keeps only the low byte, so each byte is XORed with 0x37. Base64 output is
                // ASCII, so results stay below 0x80 and survive the UTF-8 String round trip; for
                // example, 'Q' (0x51) becomes 'f' (0x66).
                bufferedOutputStream.write(b ^ 0x2537);
            }
            // Flushing first moves the buffered bytes into the byte array before it is read.
            bufferedOutputStream.flush();
            bytes = byteArrayOutputStream.toByteArray();
            content = new String(bytes, StandardCharsets.UTF_8);
            FileUtil.writeUtf8String(ENCODE_FLAG + content, file);
        } catch (Exception e) {
            LOGGER.error("脚本文件编码失败：", e);
        }
    }

    /**
     * 获得脚本内容
     *
     * @param file 为脚本文件，不能传入脚本内容
     * @return 返回为解密完毕的脚本内容
     */
    public static String getScriptFileContent(File file) {
        String content = FileUtil.readUtf8String(file);
        if (!CharSequenceUtil.startWith(content, ENCODE_FLAG)) {
            // 脚本未加密，进行加密后返回原内容
            encodeFile(file);
            // The text read before encoding is returned, so the caller gets the plain script even
            // if the rewrite failed.
            return content;
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream)) {
            byte[] readBytes = content.substring(ENCODE_FLAG.length()).getBytes(StandardCharsets.UTF_8);
            for (byte b : readBytes) {
                // XOR with the same key reverses the earlier step: 0x66 ^ 0x37 = 0x51.
                bufferedOutputStream.write(b ^ 0x2537);
            }
            bufferedOutputStream.flush();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            readBytes = Base64.getDecoder().decode(bytes);
            return new String(readBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            LOGGER.error("文本内容解码失败", e);
            // Malformed content makes the decoder throw, which ends here with an empty script.
            return "";
        }
    }
}
