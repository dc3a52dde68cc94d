package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 修改任务记录的参数: 记录id, 新的配置文件名与配置内容
 */
@Data
public class ConfigGenTaskRecordDto implements Serializable {
    /**
     * 记录id
     */
    private String id;
    /**
     * 配置文件名
     */
    private String fileName;
    /**
     * 配置内容
     */
    private String command;
}
