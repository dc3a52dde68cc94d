package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 任务记录VO
 */
@Data
public class ConfigGenTaskRecordVo implements Serializable {
    private String id;
    private String taskId;
    private String deviceIp;
    private String deviceSn;
    private String deviceName;
    private String devicePosition;
    private String fileName;
    private String userName;
    private Date createDate;
}
