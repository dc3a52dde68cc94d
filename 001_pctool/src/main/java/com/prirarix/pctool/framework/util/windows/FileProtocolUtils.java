/*
 * Registers file extensions in the Windows registry so that opening such a file launches a
 * configured program, and hands opened file paths to in-process handlers. register turns a
 * FileExtension into .reg text through buildRegister, imports it silently with regedit, then runs
 * ie4uinit -show. unregister and existsProtocol rebuild the same program key name from appName and
 * the extension. Every public entry point checks the extension with isValidProtocol first.
 * Handlers live in the shared PREDICATES map, keyed by extension and locked on the map itself;
 * notifyHandlers picks the list whose key ends the path and calls its handlers in order.
 */
package com.prirarix.pctool.framework.util.windows;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件后缀处理工具
 */
public class FileProtocolUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileProtocolUtils.class);

    private FileProtocolUtils() {

    }

    /**
     * Maps an extension to its handlers in registration order. Every access goes through
     * synchronized (PREDICATES), because neither HashMap nor LinkedList locks by itself.
     */
    private static final Map<String, List<Predicate<String>>> PREDICATES = new HashMap<>();

    /**
     * 匹配协议
     */
    private static final Pattern REGEX_PROTOCOL = Pattern.compile("\\.[a-z0-9]+$");

    /**
     * 检查协议是否合法
     *
     * @param protocol 协议
     * @return 是否合法
     */
    public static boolean isValidProtocol(String protocol) {
        if (StringUtils.isBlank(protocol)) {
            return false;
        }
        // find() with the $ anchor only looks at the end of the string, so a full path passes too.
        // "C:\docs\a.pdf" is valid, but ".PDF" and "a." are not, because one or more lowercase
        // letters or digits must follow the last dot.
        return REGEX_PROTOCOL.matcher(protocol).find();
    }

    /**
     * 构造注册表信息
     *
     * @param fileExtension 自定义文件协议配置信息类
     * @return reg文件内容
     */
    public static String buildRegister(FileExtension fileExtension) {
        // A .reg file escapes a backslash inside a quoted value as two backslashes, so
        // C:\app\run.exe becomes C:\\app\\run.exe. Every field read here except description must
        // be non-null, or replace throws NullPointerException.
        String newIconPath = fileExtension.iconPath.replace("\\", "\\\\");
        String newStartup = fileExtension.startup.replace("\\", "\\\\");
        String newAppPath = fileExtension.appPath.replace("\\", "\\\\");
        String newWindowClass = fileExtension.windowClass.replace("\\", "\\\\");
        String newWindowTitle = fileExtension.windowTitle.replace("\\", "\\\\");
        String newDescription = unicodeToNative(fileExtension.description).replace("\\", "\\\\");
        // The program key is appName followed directly by the extension: appName "Tool" and
        // protocol ".abc" give "Tool.abc". The extension key's default value points at this key.
        String desc = fileExtension.appName + fileExtension.protocol;
        // The open command passes six quoted arguments: startup, the word target, windowClass,
        // windowTitle, appPath and %1. Windows replaces %1 with the opened file's path.
        return "Windows Registry Editor Version 5.00\r\n"
                + "\r\n"
                + "[HKEY_CLASSES_ROOT\\" + fileExtension.protocol + "]\r\n"
                + "@=\"" + desc + "\"\r\n"
                + "[HKEY_CLASSES_ROOT\\" + desc + "]\r\n"
                + "@=\"" + newDescription + "\"\r\n"
                + "[HKEY_CLASSES_ROOT\\" + desc + "\\DefaultIcon]\r\n"
                + "@=\"\\\"" + newIconPath + "\\\"\"\r\n"
                + "[HKEY_CLASSES_ROOT\\" + desc + "\\shell]\r\n"
                + "@=\"\"\r\n"
                + "[HKEY_CLASSES_ROOT\\" + desc + "\\shell\\open]\r\n"
                + "@=\"\"\r\n"
                + "[HKEY_CLASSES_ROOT\\" + desc + "\\shell\\open\\command]\r\n"
                + "@=\"\\\"" + newStartup + "\\\" target \\\"" + newWindowClass + "\\\" "
                + "\\\"" + newWindowTitle + "\\\" \\\"" + newAppPath + "\\\" \\\"%1\\\"\"";

    }

    /**
     * UNICODE 转字符串
     *
     * @param in 待转换内容
     * @return 转化后的内容
     */
    private static String unicodeToNative(String in) {
        Pattern regexUnicode = Pattern.compile("\\\\u([a-f\\d]{4})", Pattern.CASE_INSENSITIVE);
        StringBuilder out;
        Matcher matcher;
        String hex;
        byte[] bytes;
        int start, end;
        if (in == null) {
            return "";
        }
        out = new StringBuilder(in.length());
        matcher = regexUnicode.matcher(in);
        start = end = 0;
        while (matcher.find()) {
            start = matcher.start();
            out.append(in.substring(end, start));
            hex = matcher.group(1);
            bytes = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length(); i = i + 2) {
                // Each pair of hex digits becomes one byte, so four digits always give exactly two
                // bytes.
                bytes[i / 2] = ((byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
                        .digit(hex.charAt(i + 1), 16)));
            }
            out.append((char) (bytes[0] << 8 | bytes[1] & 0xff));
            end = matcher.end();
        }
        // Copies the text after the last escape, or the whole input when there were no escapes.
        out.append(in.substring(end, in.length()));
        return out.toString();
    }


    /**
     * 注册
     *
     * @param fileExtension 自定义文件协议类
     */
    public static void register(FileExtension fileExtension) throws IOException {
        if (!isValidProtocol(fileExtension.protocol)) {
            throw new InvalidParameterException(FrameworkNLSMessage.framework_error_protocol_must_lowercase);
        }
        String reg = buildRegister(fileExtension);
        // A freshly created temporary file is empty, so APPEND writes from its start.
        Path tempFile = Files.createTempFile("rssp-", ".reg").toAbsolutePath();
        try (BufferedWriter writer = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_16LE,
                StandardOpenOption.APPEND)) {
            // The UTF_16LE charset writes no byte-order mark by itself. The leading U+FEFF marks
            // the file as UTF-16, so regedit reads non-ASCII descriptions correctly.
            writer.write('\uFEFF');
            writer.write(reg);
        }
        ProcessBuilder builder = new ProcessBuilder();
        // /s imports without a confirmation prompt. waitFor blocks until regedit exits, so the
        // refresh below runs after the keys are written.
        builder.command("regedit", "/s", tempFile.toString(), "/auto", "run");
        Process process = builder.start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // An interrupt restores the thread's interrupted flag and moves on to the next step
            // instead of aborting.
            Thread.currentThread().interrupt();
        }
        builder = new ProcessBuilder();
        // ie4uinit -show is commonly used to make the Windows shell refresh its icon cache, so the
        // new DefaultIcon appears.
        builder.command("cmd", "/c", "ie4uinit", "-show");
        process = builder.start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 删除注册表信息
     *
     * @param protocol 要删除的自定义协议
     * @param appName  应用程序名称
     */
    public static void unregister(String protocol, String appName) throws IOException {
        if (!isValidProtocol(protocol)) {
            throw new InvalidParameterException(FrameworkNLSMessage.framework_error_protocol_must_lowercase);
        }
        ProcessBuilder builder = new ProcessBuilder();
        // Deletes the appName+protocol key with its subkeys, and /f skips the prompt. The
        // extension key itself stays in place.
        builder.command("reg", "delete", "HKEY_CLASSES_ROOT\\" + appName + protocol, "/f");
        Process process = builder.start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        builder = new ProcessBuilder();
        builder.command("cmd", "/c", "ie4uinit", "-show");
        process = builder.start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 当自定义文件协议存在时返回true，否则返回false
     *
     * @param protocol 文件协议
     * @param appName  应用程序名称
     * @return 是否存在
     */
    public static boolean existsProtocol(String protocol, String appName) {
        if (!isValidProtocol(protocol)) {
            throw new InvalidParameterException(FrameworkNLSMessage.framework_error_protocol_must_lowercase);
        }
        // Returns true only when both the extension key and the program key exist; && skips the
        // second lookup when the first key is missing.
        return Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, protocol)
                && Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, appName + protocol);
    }

    /**
     * 文件后缀处理类
     */
    public static class FileExtension {

        /**
         * Extension including its leading dot, such as ".abc". Every public method that takes it
         * requires it to pass isValidProtocol.
         */
        private String protocol;

        private String appName;

        private String description;

        private String iconPath;

        private String startup;

        private String appPath;

        private String windowClass;

        private String windowTitle;


        public String getProtocol() {
            return protocol;
        }

        public String getAppName() {
            return appName;
        }

        public String getDescription() {
            return description;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getStartup() {
            return startup;
        }

        public String getAppPath() {
            return appPath;
        }

        public String getWindowClass() {
            return windowClass;
        }

        public String getWindowTitle() {
            return windowTitle;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setStartup(String startup) {
            this.startup = startup;
        }

        public void setAppPath(String appPath) {
            this.appPath = appPath;
        }

        public void setWindowClass(String windowClass) {
            this.windowClass = windowClass;
        }

        public void setWindowTitle(String windowTitle) {
            this.windowTitle = windowTitle;
        }
    }

    /**
     * 注册文件处理
     *
     * @param ext       文件协议
     * @param predicate 处理函数
     */
    public static void registerFileExtensionHandler(String ext, Predicate<String> predicate) {
        if (!FileProtocolUtils.isValidProtocol(ext)) {
            throw new InvalidParameterException("extension invalid");
        }
        synchronized (PREDICATES) {
            // Creates the list on first use. Adding the same predicate twice makes it run twice.
            PREDICATES.computeIfAbsent(ext, k -> new LinkedList<>())
                    .add(predicate);
        }
    }

    /**
     * 注销文件处理
     *
     * @param ext       文件协议
     * @param predicate 处理函数
     */
    public static void unregisterFileExtensionHandler(String ext, Predicate<String> predicate) {
        synchronized (PREDICATES) {
            List<Predicate<String>> predicates = PREDICATES.get(ext);
            if (predicates == null) {
                return;
            }
            // Removes one occurrence only. A list left empty stays in the map, and notifyHandlers
            // treats it as having no handlers.
            predicates.remove(predicate);
        }
    }

    /**
     * 通知处理文件路径
     *
     * @param path 文件路径
     */
    public static void notifyHandlers(String path) {
        // A path that does not end in a lowercase extension is ignored before any lookup.
        if (!FileProtocolUtils.isValidProtocol(path)) {
            return;
        }
        List<Predicate<String>> list;
        synchronized (PREDICATES) {
            // Matching is by case-sensitive suffix. If several keys match, such as ".gz" and
            // ".tar.gz" for "a.tar.gz", the HashMap iteration order decides which list is used.
            Optional<String> first = PREDICATES.keySet().stream().filter(path::endsWith).findFirst();
            if (!first.isPresent()) {
                return;
            }
            List<Predicate<String>> predicates = PREDICATES.get(first.get());
            if (predicates.isEmpty()) {
                return;
            }
            // Handlers run on this copy outside the lock, so a handler can register or unregister
            // handlers without a ConcurrentModificationException and without holding up other
            // threads.
            list = new ArrayList<>(predicates);
        }
        LOGGER.info("Processing file protocol, data is：{}", path);
        // Handlers run in registration order. The first one that returns true consumes the path,
        // and the rest are skipped.
        for (Predicate<String> predicate : list) {
            if (predicate.test(path)) {
                return;
            }
        }
    }
}
