package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageType;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of TASK_PACKAGE_HISTORY: one task package (batch upgrade here, batch configuration in 026)
 * of a user, with its overall state and progress.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "TASK_PACKAGE_HISTORY")
public class TaskPackageHistory extends BaseEntity {

    private String taskName;

    private TaskPackageType type;

    private TaskPackageState state;

    private String remark;

    private Integer taskCount;

    private Integer abortedTaskCount;

    private Integer deviceFailedCount;

    private Integer progress;

    private Date beginTime;

    private Date endTime;

    private Integer elapsedSeconds;

    private String customerId;

    private String customerName;

    private String groupId;

    private String groupName;

    private String userId;

    private Date createTime;
}
