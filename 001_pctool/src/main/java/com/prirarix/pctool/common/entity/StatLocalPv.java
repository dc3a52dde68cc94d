package com.prirarix.pctool.common.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 本地保存的PV埋点（未上报的记录 isUpload 为 0，上报后为 1）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StatLocalPv extends BaseEntity {
    private String userId;
    private String userName;
    private String userType;
    private String groupId;
    private String machineUuid;
    private String statId;
    private String statName;
    private String appVersion;
    private String appId;
    private Date createdDate;
    /**
     * 是否已上报：0 否，1 是
     */
    private Integer isUpload;
}
