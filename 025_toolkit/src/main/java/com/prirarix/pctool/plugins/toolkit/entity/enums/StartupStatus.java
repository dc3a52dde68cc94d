package com.prirarix.pctool.plugins.toolkit.entity.enums;

/**
 * 测速服务的启动状态（页面读取其文本）
 */
public enum StartupStatus {
    STARTUP_SUCCESS("success"),
    STARTUP_FAIL("fail");

    private final String text;

    StartupStatus(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
