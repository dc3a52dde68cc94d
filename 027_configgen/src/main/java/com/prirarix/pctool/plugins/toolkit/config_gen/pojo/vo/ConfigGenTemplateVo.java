package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 配置模板VO (本地模板与云端模板)
 */
@Data
public class ConfigGenTemplateVo implements Serializable {
    private String id;
    private String name;
    private String source;
    private String userId;
    private Integer userType;
    private String userName;
    private Date createDate;
}
