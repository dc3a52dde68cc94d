package com.prirarix.pctool.plugins.inspect.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 工程师报告首页的一条基本信息：名称（BasicInfoHomeHeader 的别名）和值
 */
@Data
@AllArgsConstructor
public class BasicInfoHome {
    private String key;
    private String value;
}
