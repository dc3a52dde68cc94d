/*
 * Names the kinds of tool entry: built-in, web shortcuts, installers, extensions, download links,
 * local tools and one labelled NetworkManage. Each kind has a code and a text, with lookups that
 * throw when nothing matches.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import java.util.NoSuchElementException;
import java.util.Objects;

public enum ToolType {
    /**
     * 内置
     */
    BUILT_IN(1, "工具内置"),

    WEB_OUTER(2, "外部WEB快捷方式"),
    INSTALL_PACKAGE(3,"安装包"),
    EXTENSION(4,"拓展程序"),
    DOWNLOAD_URL(5, "外部下载链接"),
    YUN_PAN_URL(6, "云盘下载链接"),

    /**
     * The codes happen to equal each ordinal plus one, but both lookups compare the stored code.
     * Reordering or inserting a constant therefore leaves the existing codes unchanged.
     */
    WEB_INNER(7,"内部WEB快捷方式"),
    MY_TOOL(8,"本地工具"),
    NETWORK_MANAGE(9,"NetworkManage")
    ;
    private final Integer value;
    private final String text;

    ToolType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * A null argument matches nothing because of Objects.equals, so it throws
     * NoSuchElementException, as does any code outside 1 to 9.
     */
    public static ToolType get(Integer value) {
        for (ToolType p : values()) {
            if (Objects.equals(p.getValue(), value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Exact match on the text; a null or unknown text throws.
     */
    public static ToolType get(String text) {
        for (ToolType p : values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    public String getText() {
        return text;
    }


    public Integer getValue() {
        return value;
    }
}
