package com.prirarix.pctool.toolkit.bridge.util;

import javafx.util.Callback;

/**
 * 终端输出中的控制字符处理
 */
public final class EscapeCharacterUtils {

    private EscapeCharacterUtils() {
    }

    /**
     * 处理退格符：每个 \b 删去它前面的一个字符；文本内不够删的个数交给 callback（删去已显示的内容）
     *
     * @param text     终端输出
     * @param callback 参数为需从已显示内容末尾删去的字符数，仅在大于 0 时调用
     * @return 去掉退格后的文本
     */
    public static String backspaceBuild(String text, Callback<Integer, Void> callback) {
        StringBuilder sb = new StringBuilder();
        int delCount = 0;
        for (char c : text.toCharArray()) {
            if (c == '\b') {
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                } else {
                    delCount++;
                }
            } else {
                sb.append(c);
            }
        }
        if (delCount > 0) {
            callback.call(delCount);
        }
        return sb.toString();
    }

    /**
     * 统一换行：设备输出的 \r\n、\n\r 及单独的 \r 去掉回车，只留 \n
     */
    public static String lfBuild(String text) {
        return text.replace("\r", "");
    }
}
