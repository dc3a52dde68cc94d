package com.prirarix.pctool.basic.entity;

import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务包历史（表 TASK_PACKAGE_HISTORY），id 为任务包 id。
 */
@Getter
@Setter
public class TaskPackageHistory extends BaseEntity {

    private String id;

    private String taskName;

    private int taskCount;

    private int abortedTaskCount;

    private TaskPackageType type;

    private Date beginTime;

    private Date endTime;

    private long elapsedSeconds;

    private TaskPackageState state;
}
