package com.prirarix.pctool.framework.util.windows;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;

/**
 * Windows 注册表读写（Advapi32），根键按 Windows 的数值给出：
 * HKEY_CURRENT_USER = 0x80000001 (-2147483647)，HKEY_LOCAL_MACHINE = 0x80000002 (-2147483646)。
 */
public final class WinRegistryUtils {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private WinRegistryUtils() {
    }

    private static WinReg.HKEY root(int hkey) {
        if (hkey == HKEY_LOCAL_MACHINE) {
            return WinReg.HKEY_LOCAL_MACHINE;
        }
        if (hkey == HKEY_CURRENT_USER) {
            return WinReg.HKEY_CURRENT_USER;
        }
        throw new IllegalArgumentException("hkey=" + hkey);
    }

    /**
     * 读取字符串值
     *
     * @return 值，键或值不存在时为 null
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        WinReg.HKEY root = root(hkey);
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, key, valueName);
    }

    /**
     * 创建键
     */
    public static void createKey(int hkey, String key)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Advapi32Util.registryCreateKey(root(hkey), key);
    }

    /**
     * 写入字符串值
     */
    public static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Advapi32Util.registrySetStringValue(root(hkey), key, valueName, value);
    }
}
