package com.prirarix.pctool.plugins.inspect.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleSpeed;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.Table;

/**
 * 任务包历史（表 TASK_PACKAGE_HISTORY），id 为任务包 id；userId 为用户表 id
 */
@Getter
@Setter
@Table(name = "TASK_PACKAGE_HISTORY")
public class TaskPackageHistory extends BaseEntity {
    private String taskName;
    private Integer taskCount;
    private Integer abortedTaskCount;
    private TaskPackageType type;
    private TaskBundleState state;
    private TaskBundleSpeed taskPackageSpeed;
    private Date beginTime;
    private Date endTime;
    private Long elapsedSeconds;
    private String customerId;
    private String customerName;
    private String groupId;
    private String groupName;
    private String userId;
    private Date createTime;
    private Boolean generateStatisticsReport;
    private String businessType;
    private String projectCode;
}
