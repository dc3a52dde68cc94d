package com.prirarix.pctool.plugins.template.entity;

import lombok.Data;

/**
 * 模板驱动（登录脚本），与模板文件中的 driver 一致
 */
@Data
public class Driver {
    private String id;
    private String name;
    private String script;
    private String templateId;
    private Integer type;
    private String createTime;
    private String createBy;
    private String updateTime;
    private String updateBy;
}
