package com.prirarix.pctool.framework.util.windows;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.setup.CefUpdateUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLProtocolUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(URLProtocolUtils.class);

    private URLProtocolUtils() {

    }

    /**
     * Anchored on both ends, so find() acts as a full match: "myapp" passes, while "MyApp",
     * "my-app" and "app1" fail.
     */
    private static final Pattern REGEX_PROTOCOL = Pattern.compile("^[a-z]+$");
    /**
     * Version string handed to CefUpdateUtils.update with the bundled exe.
     */
    private static final String VERSION = "1.0.0.2";

    /**
     * 判断协议名是否合法
     * 
     * @param protocol 协议名
     * @return 是否合法
     */
    public static boolean isValidProtocol(String protocol) {
        // Null, empty and whitespace-only names are all rejected here.
        if (StringUtils.isBlank(protocol)) {
            return false;
        }

        return REGEX_PROTOCOL.matcher(protocol).find();
    }

    /**
     * 构建注册的脚本
     * 
     * @param protocol 协议名
     * @param description 描述信息，浏览器打开的说明
     * @param startup 启动程序
     * @param app 应用程序
     * @param windowClass 窗口类名 检测浏览器启动的程序是否要重新拉起
     * @param windowTitle 窗口标题名
     * @return 注册脚本内容
     */
    public static String buildRegister(String protocol, String description, String startup, String app,
            String windowClass, String windowTitle) {
        // 参数转义
        startup = startup.replace("\\", "\\\\");
        // In .reg string values a backslash must be doubled, so C:\a\b.exe is written as
        // C:\\a\\b.exe.
        app = app.replace("\\", "\\\\");
        windowClass = windowClass.replace("\\", "\\\\");
        windowTitle = windowTitle.replace("\\", "\\\\");

        description = unicodeToNative(description);
        description = description.replace("\\", "\\\\");

        // The command default value becomes "startup" target "class" "title" "app" "%1", with each
        // quote written as \" for the .reg format; the shell replaces %1 with the invoked URL. The
        // protocol name is inserted unescaped, and only register and the other callers validate
        // it.
        return "Windows Registry Editor Version 5.00\r\n" + "\r\n" + "[HKEY_CLASSES_ROOT\\" + protocol + "]\r\n"
                + "@=\"" + description + "\"\r\n" + "\"URL Protocol\"=\"" + startup + "\"\r\n" + "\r\n"
                + "[HKEY_CLASSES_ROOT\\" + protocol + "\\shell]\r\n" + "\r\n" + "[HKEY_CLASSES_ROOT\\" + protocol
                + "\\shell\\open]\r\n" + "\r\n" + "[HKEY_CLASSES_ROOT\\" + protocol + "\\shell\\open\\command]\r\n"
                + "@=\"\\\"" + startup + "\\\" target \\\"" + windowClass + "\\\" \\\"" + windowTitle + "\\\" \\\""
                + app + "\\\" \\\"%1\\\"\"";
    }

    /**
     * unicode 编码转本地编码
     * 
     * @param in ASCII字符串
     * @return 本地字符串
     */
    private static String unicodeToNative(String in) {
        // Matches a backslash, a u and four hex digits, in either letter case.
        Pattern regexUnicode = Pattern.compile("\\\\u([a-f\\d]{4})", Pattern.CASE_INSENSITIVE);

        if (in == null) {
            return "";
        }

        StringBuilder out = new StringBuilder(in.length());
        Matcher m = regexUnicode.matcher(in);
        byte[] data;
        String value;
        int start;
        int lastIndex = 0;

        while (m.find()) {
            start = m.start();
            out.append(in, lastIndex, start);

            value = m.group(1);
            // Four hex digits give two bytes.
            data = new byte[value.length() / 2];
            for (int i = 0; i < value.length(); i += 2) {
                // Each pair of hex digits becomes one byte, so 4e2d gives 0x4e and 0x2d.
                data[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4)
                        + Character.digit(value.charAt(i + 2 - 1), 16));
            }

            // Bytes 0x4e and 0x2d give (0x4e << 8) + 0x2d = 0x4e2d. If the high byte is 0x80 or
            // above, it is negative after sign extension, but the char cast keeps only the low 16
            // bits, so the value is still correct.
            out.append((char) ((data[0] << 8) + (data[1] & 0xff)));
            lastIndex = m.end();
        }

        // Appends the text after the last escape; with no matches, the input comes back unchanged.
        out.append(in, lastIndex, in.length());

        return out.toString();
    }

    /**
     * 自定义协议注册
     * 
     * @param protocol 协议名
     * @param description 描述信息，浏览器打开的说明
     * @param startup 启动程序
     * @param app 应用程序
     * @param windowClass 窗口类名 检测浏览器启动的程序是否要重新拉起
     * @param windowTitle 窗口标题
     * @throws IOException IO异常
     */
    public static void register(String protocol, String description, String startup, String app, String windowClass,
            String windowTitle) throws IOException {
        // Throws an unchecked exception before anything is written or run.
        if (!isValidProtocol(protocol)) {
            throw new InvalidParameterException(FrameworkNLSMessage.framework_error_protocol_must_lowercase);
        }

        String reg = buildRegister(protocol, description, startup, app, windowClass, windowTitle);

        Path tempFile = Files.createTempFile("rssp-", ".reg").toAbsolutePath();
        try (BufferedWriter writer =
                Files.newBufferedWriter(tempFile, StandardCharsets.UTF_16LE, StandardOpenOption.APPEND)) {
            // 编码为UTF16，并携带BOM，以便reg标准读取
            writer.write('\ufeff');
            writer.write(reg);
        }

        ProcessBuilder builder = new ProcessBuilder();
        // /s imports without a confirmation prompt; the trailing arguments are passed to regedit
        // as given.
        builder.command("regedit", "/s", tempFile.toString(), "/auto", "run");

        Process process = builder.start();
        try {
            // 等待导入完成
            process.waitFor();
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 删除注册表
     * 
     * @param protocol 协议名
     * @throws IOException IO异常
     */
    public static void unregister(String protocol) throws IOException {
        if (!isValidProtocol(protocol)) {
            throw new InvalidParameterException(FrameworkNLSMessage.framework_error_protocol_must_lowercase);
        }

        ProcessBuilder builder = new ProcessBuilder();
        // /f deletes the protocol key and its subkeys without asking for confirmation.
        builder.command("reg", "delete", "HKEY_CLASSES_ROOT\\" + protocol, "/f");

        Process process = builder.start();
        try {
            // 等待删除完成
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 判断该协议是否在注册表中已经存在
     * 
     * @param protocol 协议名
     * @return 是否存在
     */
    public static boolean existsProtocol(String protocol) {
        // An invalid name throws instead of returning false.
        if (!isValidProtocol(protocol)) {
            throw new InvalidParameterException(FrameworkNLSMessage.framework_error_protocol_must_lowercase);
        }

        return Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, protocol);
    }

    public static File getStartupExe() {
        // Resolved against the process's current working directory.
        return new File("UriStartup.exe").getAbsoluteFile();
    }

    /**
     * Synchronized on the class, so two threads cannot run the install at the same time.
     */
    public synchronized static void installStartupExe() throws IOException {
        CefUpdateUtils.update(URLProtocolUtils.class, "/exe/UriStartup.exe", VERSION, getStartupExe());
    }
}
