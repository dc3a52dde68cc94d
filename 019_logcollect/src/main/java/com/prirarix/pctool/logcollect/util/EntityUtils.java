/*
 * Converts task package data between three shapes. A live TaskPackage becomes a TaskPackageHistory
 * entity, and a list of such entities becomes a list of TaskPackageHistoryVo objects whose fields
 * are JavaFX properties that can be bound. The two static methods are independent and keep no
 * state between calls.
 */
package com.prirarix.pctool.logcollect.util;

import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.logcollect.domain.TaskPackage;
import com.prirarix.pctool.logcollect.vo.TaskPackageHistoryVo;

import java.util.ArrayList;
import java.util.List;

public class EntityUtils {
    /**
     * Each field is copied straight from the matching getter, with no conversion or checks. A null
     * taskPackage throws NullPointerException at the first getter.
     */
    public static TaskPackageHistory toEntiry(TaskPackage taskPackage) {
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
     * Builds a new list in input order, so an empty input gives an empty list. The type is not
     * carried over, and checkBox, progress, progressText and taskItems keep the view object's
     * defaults.
     */
    public static List<TaskPackageHistoryVo>  toVo(List<TaskPackageHistory> entiryList){
        List<TaskPackageHistoryVo>voList = new ArrayList<>();
        for(TaskPackageHistory taskPackageHistory:entiryList){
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
