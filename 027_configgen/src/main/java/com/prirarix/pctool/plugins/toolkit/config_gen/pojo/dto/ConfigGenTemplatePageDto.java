package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 服务端分页返回的模板 (含命令)
 */
@Data
public class ConfigGenTemplatePageDto implements Serializable {
    private String name;
    private String userId;
    private Integer userType;
    private String userName;
    private String command;
    private String commandHtml;
}
