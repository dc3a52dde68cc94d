package com.prirarix.pctool.common.dto;

import lombok.Data;

/**
 * 埋点上报数据的公共字段
 */
@Data
public class StatBaseDto {
    /**
     * 用户工号
     */
    private String userId;
    /**
     * 用户名
     */
    private String userName;
    /**
     * 用户类型值
     */
    private String userType;
    /**
     * 程序运行周期id
     */
    private String groupId;
    /**
     * 机器 UUID
     */
    private String machineUuid;
    /**
     * 埋点id
     */
    private String statId;
    /**
     * 埋点名称
     */
    private String statName;
    /**
     * 项目ID
     */
    private String appId;
}
