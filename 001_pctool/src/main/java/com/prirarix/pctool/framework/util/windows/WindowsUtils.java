/*
 * Holds two Windows helpers. One finds the current user's Desktop folder, reading the Shell
 * Folders registry value and falling back to user.home/Desktop; the other checks whether a name
 * appears in tasklist output.
 */
package com.prirarix.pctool.framework.util.windows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class WindowsUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsUtils.class);

    private WindowsUtils() {
    }

    /**
     * @return 当前用户桌面文件夹
     */
    public static File getCurrentUserDesktopDir() {
        // This fallback is returned if the registry read throws.
        File desktopDir = new File(System.getProperty("user.home") + "/Desktop");
        try {
            // -2147483647 (0x80000001) 为 HKEY_CURRENT_USER
            String pathStr = WinRegistryUtils.
                    readString(-2147483647, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer" +
                            "\\Shell Folders", "DESKTOP");
            desktopDir = new File(pathStr);
        } catch (Exception e) {
            // The error is logged and the fallback path is kept.
            LOGGER.error("", e);
        }

        LOGGER.info("Desktop path：{}", desktopDir);
        return desktopDir;
    }

    /**
     * 根据进程名字判断进程是否存在
     */
    public static boolean getProcess(String processName) throws IOException {
        // 返回值
        boolean found = false;
        // 根据cmd命令得到进程列表
        Process process = Runtime.getRuntime().exec("cmd /c tasklist ");
        // 字节流
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // 进程列表文本
        String output;
        try (InputStream inputStream = process.getInputStream()) {
            byte[] buffer = new byte[256];
            int len;
            // Reads until the end of the stream, collecting the whole tasklist output.
            while ((len = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            // Decoded with the platform default charset.
            output = byteArrayOutputStream.toString();
            // Only the output is lowercased, so processName must already be lowercase. The check
            // is a substring match, so "java" also matches javaw.exe.
            if (output.toLowerCase().contains(processName)) {
                found = true;
            }
        }
        return found;
    }
}
