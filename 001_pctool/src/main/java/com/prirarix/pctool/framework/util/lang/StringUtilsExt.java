package com.prirarix.pctool.framework.util.lang;

import cn.hutool.core.text.CharSequenceUtil;

/**
 * 字符串工具类
 */
public final class StringUtilsExt {

    private StringUtilsExt() {
    }

    /**
     * 按顺序用参数替换模板中的 "{}"，例如 format("a{}b{}", 1, 2) 为 "a1b2"
     */
    public static String format(String template, Object... params) {
        return CharSequenceUtil.format(template, params);
    }
}
