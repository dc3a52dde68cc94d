package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of UPGRADE_RECORD: a batch software upgrade usage record (the "statData" JSON that
 * BatchUpgradeTask.upgradeRecord sends) kept while the cloud upload fails; uploaded and deleted
 * later by UpgradeRecordService.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "UPGRADE_RECORD")
public class UpgradeRecord extends BaseEntity {

    private String userId;

    private String userName;

    private String userType;

    private String machineUuid;

    private String statId;

    private String appId;

    private String appVersion;

    private String content;

    private String statName;

    private String groupId;

    private String deviceName;

    private String deviceModel;

    private String deviceIp;

    private String deviceSn;

    private String hardwareVersion;

    private String fileName;

    private String startDate;

    private String finishDate;

    private Integer spendTime;

    private String softVersion;

    private String endVersion;

    private String state;

    private String stateDetail;

    private String taskName;

    private String openValidate;

    private String customerName;

    private String groupName;

    private Integer isUpload;

    private Date createdDate;
}
