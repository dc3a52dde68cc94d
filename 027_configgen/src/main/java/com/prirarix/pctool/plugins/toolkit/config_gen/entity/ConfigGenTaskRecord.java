package com.prirarix.pctool.plugins.toolkit.config_gen.entity;

import org.beetl.sql.core.annotatoin.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 配置生成工具-配置生成任务记录实体 (一个生成的配置文件一条)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "CONFIG_GEN_TASK_RECORD")
public class ConfigGenTaskRecord extends DataEntity {
    /**
     * 配置生成任务id
     */
    private String taskId;
    /**
     * 设备IP
     */
    private String deviceIp;
    /**
     * 设备SN
     */
    private String deviceSn;
    /**
     * 设备名称
     */
    private String deviceName;
    /**
     * 设备位置
     */
    private String devicePosition;
    /**
     * 用户ID
     */
    private String userId;
    /**
     * 用户类型
     */
    private Integer userType;
    /**
     * 用户姓名
     */
    private String userName;
    /**
     * 生成的配置文件名
     */
    private String fileName;
    /**
     * 配置内容所在的bson文件名 (detail 或 all 目录下)
     */
    private String bsonPath;
    /**
     * 是否已上传到服务端
     */
    private Boolean isUpload;
}
