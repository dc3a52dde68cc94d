package com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 配置生成任务VO
 */
@Data
public class ConfigGenTaskVo implements Serializable {
    private String id;
    private String taskName;
    private String customerId;
    private String customerName;
    private String taskType;
    private String quantityType;
    private String exportFileType;
    private String exportFileName;
    private Integer num;
    private String variableFileName;
    private String userName;
    private Date createDate;
}
