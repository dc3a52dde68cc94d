/*
 * Converts task-package records field by field into fresh objects: a TaskPackage domain object
 * into a TaskPackageHistory entity, and a list of such entities into TaskPackageHistoryVo table
 * rows. Neither method keeps state, so they can be called in any order.
 */
package com.prirarix.pctool.toolkit.config.util;

import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.toolkit.config.domain.TaskPackage;
import com.prirarix.pctool.toolkit.config.vo.TaskPackageHistoryVo;

import java.util.ArrayList;
import java.util.List;

public class EntityUtils {

    /**
     * domain to entity
     */
    public static TaskPackageHistory toEntiry(TaskPackage taskPackage) {
        // Copies id, name, both task counts, type, begin and end time, elapsed seconds and state;
        // a null argument throws NullPointerException.
        TaskPackageHistory taskPackageHistory = new TaskPackageHistory();
        taskPackageHistory.setId(taskPackage.getTaskPackageId());
        taskPackageHistory.setTaskName(taskPackage.getTaskPackageName());

        taskPackageHistory.setTaskCount(taskPackage.getTaskCount());
        taskPackageHistory.setAbortedTaskCount(taskPackage.getAbortedTaskCount());
        taskPackageHistory.setType(taskPackage.getTaskPackageType());

        taskPackageHistory.setBeginTime(taskPackage.getBeginTime());
        taskPackageHistory.setEndTime(taskPackage.getEndTime());
        taskPackageHistory.setElapsedSeconds(taskPackage.getElapsedSeconds());
        taskPackageHistory.setState(taskPackage.getState());
        return taskPackageHistory;
    }

    /**
     * entity to vo
     */
    public static List<TaskPackageHistoryVo> toVo(List<TaskPackageHistory> entiryList) {
        List<TaskPackageHistoryVo> voList = new ArrayList<>();
        // Produces one vo per entity, in input order; an empty list yields an empty list and a
        // null list throws NullPointerException.
        for(TaskPackageHistory taskPackageHistory: entiryList) {
            // The type is not copied because the vo has no such field; checkBox, progress and
            // progressText keep their defaults (false, 0.0, null).
            TaskPackageHistoryVo taskPackageHistoryVo = new TaskPackageHistoryVo();
            taskPackageHistoryVo.setId(taskPackageHistory.getId());
            taskPackageHistoryVo.setTaskName(taskPackageHistory.getTaskName());

            taskPackageHistoryVo.setTaskCount(taskPackageHistory.getTaskCount());
            taskPackageHistoryVo.setAbortedTaskCount(taskPackageHistory.getAbortedTaskCount());

            taskPackageHistoryVo.setBeginTime(taskPackageHistory.getBeginTime());
            taskPackageHistoryVo.setEndTime(taskPackageHistory.getEndTime());
            taskPackageHistoryVo.setElapsedSeconds(taskPackageHistory.getElapsedSeconds());
            taskPackageHistoryVo.setState(taskPackageHistory.getState());
            voList.add(taskPackageHistoryVo);
        }
        return voList;
    }

}
