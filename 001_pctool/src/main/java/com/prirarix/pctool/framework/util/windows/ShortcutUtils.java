/*
 * Creates Windows shortcut files in two formats. createLink turns a Shortcut into a VBScript that
 * drives WScript.Shell, runs it with wscript and waits for it to finish. The script saves the .lnk
 * under a temp name in the target folder, and the finished file is then moved over the real
 * destination. createUrl writes an INI-style [InternetShortcut] text from a UrlInfo into a temp
 * file in the target folder and then moves it into place. Shortcut and UrlInfo are plain holders
 * read by these two methods.
 */
package com.prirarix.pctool.framework.util.windows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * 快捷方式辅助
 */
public class ShortcutUtils {

    private ShortcutUtils() {

    }

    /**
     * 创建快捷方式
     * 
     * @param shortcut 要创建的快捷方式对象
     * @throws IOException IO异常
     */
    public static void createLink(Shortcut shortcut) throws IOException {

        // Keep the real destination now, because the next steps replace shortcut.filename with the
        // temp path.
        String filename = shortcut.filename;

        // 使用同目录下的临时文件，以完成原子操作
        File tempInkFile = File.createTempFile("link-", ".lnk", new File(filename).getParentFile());
        // The script is built from the shortcut, so this swap makes CreateShortcut save to the
        // temp .lnk; the caller's Shortcut still holds the temp path after this method returns.
        shortcut.filename = tempInkFile.getAbsolutePath();

        String reg = buildLinkScript(shortcut);

        // The script itself goes in the default temp directory, not next to the shortcut.
        Path tempFile = Files.createTempFile("link-", ".vbs").toAbsolutePath();
        // The file was just created empty, so APPEND writes from its start.
        try (BufferedWriter writer =
                Files.newBufferedWriter(tempFile, StandardCharsets.UTF_16LE, StandardOpenOption.APPEND)) {
            // 编码为UTF16，并携带BOM，以便vbs标准读取
            writer.write('\ufeff');
            writer.write(reg);
        }

        ProcessBuilder builder = new ProcessBuilder();
        // wscript为windows自带的脚本执行程序
        builder.command("wscript", tempFile.toString(), "/nologo");

        Process process = builder.start();
        // If the wait is interrupted, the move is skipped and the .lnk stays under its temp name.
        try {
            // 等待脚本执行完成
            process.waitFor();

            // 原子移动
            Files.move(tempInkFile.toPath(), Paths.get(filename), StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 创建Ink的脚本
     * 
     * @param shortcut 快捷方式对象
     * @return 快捷方式脚本内容
     */
    private static String buildLinkScript(Shortcut shortcut) {
        // Closing quote plus CRLF, used after each quoted property value.
        String end = "\"\r\n";

        // Values are concatenated directly into VBScript string literals. Only Arguments has its
        // quotes doubled, and only Description has a null guard; any other null field is written
        // as the text "null" by string concatenation.
        return "Set WshShell = CreateObject(\"WScript.Shell\")\r\n" + "Set oShellLink = WshShell.CreateShortcut(\""
                + shortcut.filename + "\")\r\n" + "oShellLink.TargetPath = \"" + shortcut.executePath + end
                + "oShellLink.Arguments = \"" + toArguments(shortcut.arguments) + end
                + "oShellLink.WorkingDirectory = \"" + shortcut.workingDirectory + end
                + "oShellLink.WindowStyle = 4\r\n" + "oShellLink.Description = \""
                + ObjectUtils.defaultIfNull(shortcut.description, "") + end + "oShellLink.IconLocation = \""
                + shortcut.iconPath + end + "oShellLink.Save";
    }


    /**
     * arguments must be non-null, since it is iterated directly. For ["a b", "x\"y"] the result is
     * ""a b"" ""x""y"", which the VBScript literal reads as "a b" "x"y". An empty list gives """",
     * which VBScript reads as two quote characters.
     */
    private static String toArguments(List<String> args) {
        List<String> list = new ArrayList<>();

        // Each embedded quote is doubled so that it survives inside the VBScript string literal.
        for (String arg : args) {
            // "需要变成""
            String cmd = arg.replace("\"", "\"\"");
            list.add(cmd);
        }

        // ""构成bat一个空字符，""然后补充""构成重复双引号，在外侧还需要一个构成第一个双引号
        return "\"\"" + String.join("\"\" \"\"", list) + "\"\"";
    }

    /**
     * 快捷方式对象
     */
    public static class Shortcut {
        /**
         * The .lnk save path; createLink overwrites it with the temp path it saves to.
         */
        private String filename;
        private String executePath;
        /**
         * Read by toArguments during createLink, so it must be set, even if only to an empty list.
         */
        private List<String> arguments;
        private String workingDirectory;
        private String description;
        private String iconPath;

        /**
         * 设置文件名称，快捷方式存储路径
         * 
         * @param filename 文件名称，快捷方式存储路径
         */
        public void setFilename(String filename) {
            this.filename = filename;
        }

        /**
         * 设置运行的程序的完整路径地址
         * 
         * @param executePath 运行的程序的完整路径地址
         */
        public void setExecutePath(String executePath) {
            this.executePath = executePath;
        }

        /**
         * 设置运行参数
         * 
         * @param arguments 运行参数
         */
        public void setArguments(List<String> arguments) {
            this.arguments = arguments;
        }

        /**
         * 设置工作目录
         * 
         * @param workingDirectory 工作目录
         */
        public void setWorkingDirectory(String workingDirectory) {
            this.workingDirectory = workingDirectory;
        }

        /**
         * 设置描述信息
         * 
         * @param description 描述信息
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * 设置图标路径
         * 
         * @param iconPath 图标路径
         */
        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        /**
         * 获取文件名称，快捷方式存储路径
         * 
         * @return 文件名称，快捷方式存储路径
         */
        public String getFilename() {
            return filename;
        }

        /**
         * 获取运行的程序的完整路径地址
         * 
         * @return 运行的程序的完整路径地址
         */
        public String getExecutePath() {
            return executePath;
        }

        /**
         * 获取运行参数
         * 
         * @return 运行参数
         */
        public List<String> getArguments() {
            return arguments;
        }

        /**
         * 获取工作目录
         * 
         * @return 工作目录
         */
        public String getWorkingDirectory() {
            return workingDirectory;
        }

        /**
         * 获取描述信息
         * 
         * @return 描述信息
         */
        public String getDescription() {
            return description;
        }

        /**
         * 获取图标路径
         * 
         * @return 图标路径
         */
        public String getIconPath() {
            return iconPath;
        }
    }

    /**
     * 创建url类型的快捷方式
     * 
     * @param dir 快捷方式存储的目录
     * @param fileName 文件名
     * @param urlInfo 快捷方式的参数，URL
     * @throws IOException io异常
     */
    public static void createUrl(Path dir, String fileName, UrlInfo urlInfo) throws IOException {
        // 保证父级目录存在
        if (!Files.exists(dir)) {
            // Creates any missing parent folders as well.
            Files.createDirectories(dir);
        }
        if (!Files.isDirectory(dir)) {
            // Reached when the path exists but is a regular file.
            throw new FileSystemException("dir is not directory");
        }

        // Both int fields default to 0 and are printed in decimal. A null url or iconFile is
        // printed as "null" by String.format.
        String data = String.format(
                "[InternetShortcut]\n" + "IDList=\n" + "URL=%s\n" + "HotKey=%d\n" + "IconIndex=%d\n" + "IconFile=%s\n",
                urlInfo.getUrl(), urlInfo.getHotKey(), urlInfo.getIconIndex(), urlInfo.getIconFile());

        // The temp file is made in the target folder itself, so the final move stays within one
        // directory.
        Path temp = Files.createTempFile(dir, "url-", ".tmp");
        Path url = Paths.get(dir.toString(), fileName);

        // 如果已存在，则删除原文件
        if (Files.exists(url)) {
            // The existing file is removed first because the move below has no REPLACE_EXISTING
            // option and would otherwise fail with FileAlreadyExistsException.
            Files.delete(url);
        }

        // 由于InternetShortcut文件自带编码声明，因此写入时，直接使用系统编码
        FileUtils.write(temp.toFile(), data, System.getProperty("sun.jnu.encoding", "utf-8"));

        // Gives the temp file its final name.
        Files.move(temp, url);
    }

    /**
     * Windows Url文件信息
     */
    public static class UrlInfo {
        private String url;
        /**
         * Written into the HotKey line as a decimal number.
         */
        private int hotKey;
        private int iconIndex;
        private String iconFile;

        /**
         * 设置Url
         * 
         * @param url Url
         */
        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * WORD 与一个键盘快捷键相关联
         * 
         * @param hotKey 与一个键盘快捷键相关联
         */
        public void setHotKey(int hotKey) {
            this.hotKey = hotKey;
        }

        /**
         * 设置图标索引
         * 
         * @param iconIndex 图标索引
         */
        public void setIconIndex(int iconIndex) {
            this.iconIndex = iconIndex;
        }

        /**
         * 设置图标文件
         * 
         * @param iconFile 图标文件
         */
        public void setIconFile(String iconFile) {
            this.iconFile = iconFile;
        }

        /**
         * 获取Url
         * 
         * @return Url
         */
        public String getUrl() {
            return url;
        }

        /**
         * WORD 与一个键盘快捷键相关联
         * 
         * @return 与一个键盘快捷键相关联
         */
        public int getHotKey() {
            return hotKey;
        }

        /**
         * 获取图标索引
         * 
         * @return 图标索引
         */
        public int getIconIndex() {
            return iconIndex;
        }

        /**
         * 获取图标文件
         * 
         * @return 图标文件
         */
        public String getIconFile() {
            return iconFile;
        }
    }
}
