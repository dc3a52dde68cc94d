package com.prirarix.pctool.basic.entity.enums;

/**
 * 工具类型：本地程序或网页
 */
public enum ToolkitType {
    EXE,

    WEBSITE
}
