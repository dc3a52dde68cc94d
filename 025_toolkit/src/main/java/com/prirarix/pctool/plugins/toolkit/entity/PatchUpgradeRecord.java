package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of PATCH_UPGRADE_RECORD: the usage record of one device of a patch upgrade task, kept until
 * the cloud accepts it (isUpload 1). Dates are kept as the formatted text that is uploaded.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "PATCH_UPGRADE_RECORD")
public class PatchUpgradeRecord extends BaseEntity {

    private String taskName;

    private String taskType;

    private String lastState;

    private String refreshDate;

    private String deviceName;

    private String deviceModel;

    private String deviceType;

    private String ip;

    private Integer port;

    private String protocol;

    private String serialNumber;

    private String hardwareVersion;

    private String softwareVersion;

    private String patchVersion;

    private String patchVersionState;

    private String patchFileName;

    private String patchMd5;

    private String taskBeforePatchVersion;

    private String taskAfterPatchVersion;

    private String taskState;

    private String executeDate;

    private String uploadedPatchDate;

    private String customerName;

    private String groupName;

    private String logInfo;

    private String userId;

    private String userName;

    private String userType;

    private String appVersion;

    private Integer isUpload;

    private String createBy;

    private Date createDate;
}
