package com.prirarix.pctool.framework.util.setup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 随插件发布的本地程序文件（Chromium 窗口库等）的安装与更新：文件旁的 "&lt;文件名&gt;.version" 记录已安装的版本，
 * 版本不一致或文件不存在时从插件资源中重新复制。
 */
public final class CefUpdateUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CefUpdateUtils.class);

    /**
     * 本地程序目录的系统属性
     */
    public static final String BIN_DIR_PROPERTY = "jfxcef.bin.dir";

    /**
     * 随本插件发布的窗口库版本
     */
    public static final String VERSION = "76.0.5";

    /**
     * 随本插件发布的本地程序文件（资源目录 /bin 下）
     */
    private static final String[] BIN_FILES = {"RSSPCefWindow.dll"};

    private static final String VERSION_SUFFIX = ".version";

    private CefUpdateUtils() {
    }

    /**
     * 本地程序目录，默认为工作目录下的 bin，可由系统属性 jfxcef.bin.dir 指定
     */
    public static File getBinDir() {
        return new File(System.getProperty(BIN_DIR_PROPERTY, "bin")).getAbsoluteFile();
    }

    /**
     * 按版本更新本插件发布的本地程序文件；插件中没有的文件跳过
     */
    public static void update() throws IOException {
        File binDir = getBinDir();
        for (String name : BIN_FILES) {
            String resource = "/bin/" + name;
            if (CefUpdateUtils.class.getResource(resource) == null) {
                LOGGER.debug("Resource {} is not bundled, skipped", resource);
                continue;
            }
            update(CefUpdateUtils.class, resource, VERSION, new File(binDir, name));
        }
    }

    /**
     * 版本不一致或目标文件不存在时，把资源复制到目标文件并记录版本
     *
     * @param clazz    读取资源的类
     * @param resource 资源路径
     * @param version  资源的版本
     * @param target   目标文件
     * @return true 已更新，false 已是该版本
     * @throws IOException 资源不存在或复制失败
     */
    public static boolean update(Class<?> clazz, String resource, String version, File target) throws IOException {
        File versionFile = new File(target.getPath() + VERSION_SUFFIX);
        if (target.isFile() && versionFile.isFile()
                && version.equals(new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim())) {
            return false;
        }
        try (InputStream in = clazz.getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException(resource);
            }
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(versionFile.toPath(), version.getBytes(StandardCharsets.UTF_8));
        LOGGER.info("Updated {} to version {}", target.getAbsolutePath(), version);
        return true;
    }
}
