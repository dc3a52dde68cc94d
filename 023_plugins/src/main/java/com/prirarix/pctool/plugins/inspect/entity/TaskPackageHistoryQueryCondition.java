/*
 * Carries paging, filter and sort settings for querying task package history. It turns a sort
 * column name into a Beetl SQL LambdaQuery property that refers to the matching TaskPackageHistory
 * getter.
 */
package com.prirarix.pctool.plugins.inspect.entity;

import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import lombok.Data;

import org.beetl.sql.core.query.LambdaQuery;

@Data
public class TaskPackageHistoryQueryCondition {
    private TaskPackageType[] types;
    private String nameOrTaskLike;
    private long pageNumber;
    private long pageSize;
    private String order;
    private LambdaQuery.Property<TaskPackageHistory, ?> prop;

    public TaskPackageHistoryQueryCondition(TaskPackageType[] types,
                                            long pageNumber,
                                            long pageSize,
                                            String prop,
                                            String order,
                                            String nameOrTaskLike) {
        this.types = types;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.nameOrTaskLike = nameOrTaskLike;
        // order is stored as given, with no check against any set of allowed values.
        this.order = order;
        // The match is exact and case-sensitive: "beginTime" picks getBeginTime, but "begintime"
        // or an unknown name leaves prop null. A null prop string throws NullPointerException, as
        // Java's switch on a null String does.
        switch (prop) {
            case "id":
                this.prop = TaskPackageHistory::getId;
                break;
            case "taskName":
                this.prop = TaskPackageHistory::getTaskName;
                break;
            case "type":
                this.prop = TaskPackageHistory::getType;
                break;
            case "state":
                this.prop = TaskPackageHistory::getState;
                break;
            case "beginTime":
                this.prop = TaskPackageHistory::getBeginTime;
                break;
            case "elapsedSeconds":
                this.prop = TaskPackageHistory::getElapsedSeconds;
                break;
            case "taskCount":
                this.prop = TaskPackageHistory::getTaskCount;
                break;
            case "abortedTaskCount":
                this.prop = TaskPackageHistory::getAbortedTaskCount;
                break;
            default:
                this.prop = null;
        }

    }

    private TaskPackageHistoryQueryCondition() {}
}
