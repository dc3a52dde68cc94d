package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 上传到服务端的任务记录 (记录与所属任务的字段)
 */
@Data
public class ConfigGenTaskRecordUploadDto implements Serializable {
    private String recordId;
    private String taskId;
    private String deviceIp;
    private String deviceSn;
    private String deviceName;
    private String devicePosition;
    private String userId;
    private String userName;
    private Integer userType;
    private String configFileName;
    private String taskName;
    private String taskType;
    private String customerName;
    private String customerId;
    /**
     * 任务创建时间 (yyyy-MM-dd HH:mm:ss)
     */
    private String taskCreateDate;
}
