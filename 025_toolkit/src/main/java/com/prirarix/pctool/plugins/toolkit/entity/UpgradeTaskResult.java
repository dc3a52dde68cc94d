package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of UPGRADE_TASK_RESULT: one device of one patch upgrade task package (taskPackageId), with
 * the patch versions before and after, the end state text ("待进行", "进行中 n%", "上传补丁成功", ...)
 * and the progress 0-100.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@Table(name = "UPGRADE_TASK_RESULT")
public class UpgradeTaskResult extends BaseEntity {

    private String taskPackageId;

    private String taskName;

    private UpgradeTaskPackageType type;

    private String deviceId;

    private String deviceIp;

    private String deviceName;

    private String deviceModel;

    private String serialNumber;

    private String softwareVersion;

    private String patchVersion;

    private String patchVersionState;

    private String patchFileName;

    private String patchMd5;

    private String releaseNoteMd5;

    private String taskBeforePatchVersion;

    private String taskAfterPatchVersion;

    private String taskEndState;

    private Integer progress;

    private String progressText;

    private Long taskElapsedSeconds;

    private String customerId;

    private String customerName;

    private String groupId;

    private String groupName;

    private Integer isDeleted;

    private String createBy;

    private Date createDate;

    private String modifyBy;

    private Date modifyDate;
}
