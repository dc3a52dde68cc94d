package com.prirarix.pctool.home.dto;

import lombok.Data;

/**
 * 功能设置页面的一项：功能标题及开关
 */
@Data
public class FunctionSettingDto {

    /**
     * 功能标题
     */
    private String title;

    /**
     * 是否打开
     */
    private boolean status;
}
