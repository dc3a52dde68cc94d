package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 保存到本地或分享到云端的配置模板
 */
@Data
public class ConfigGenTemplateDto implements Serializable {
    private String templateName;
    /**
     * 产品线 (分享到云端时必填)
     */
    private String productLine;
    private String command;
    private String commandHtml;
    private String userId;
    private Integer userType;
    private String userName;
}
