package com.prirarix.pctool.titlebox.enums;

/**
 * 用户信息相关页面事件名
 */
public enum UserInfoEventEnum {

    /**
     * 积分数据刷新
     */
    USER_POINT_DATA_REFRESH("dataRefresh");

    private final String text;

    UserInfoEventEnum(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
