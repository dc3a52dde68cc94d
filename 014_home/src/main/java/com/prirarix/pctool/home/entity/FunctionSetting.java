package com.prirarix.pctool.home.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 功能设置（表 function_setting）：id 为功能插件的 id（如 com.prirarix.pctool.plugins.device），
 * 标题及状态（见 HomeSettingConstant.SettingStatus）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FunctionSetting extends BaseEntity {

    /**
     * 功能标题
     */
    private String title;

    /**
     * 状态 0-关闭 1-打开
     */
    private Integer status;
}
