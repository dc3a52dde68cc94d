package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of UPGRADE_TASK_PACKAGE_HISTORY: one patch upgrade task package (one operation over several
 * devices). Customer and group names are filled from the results for display only.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@Table(name = "UPGRADE_TASK_PACKAGE_HISTORY")
public class UpgradeTaskPackageHistory extends BaseEntity {

    private String taskName;

    private UpgradeTaskPackageType type;

    private UpgradeTaskPackageState state;

    private Integer taskCount;

    private Integer abortedTaskCount;

    private Date beginTime;

    private Date endTime;

    private Long elapsedSeconds;

    private String userId;

    private Integer isDeleted = 0;

    private Date createTime;

    private String customerName;

    private String groupName;
}
