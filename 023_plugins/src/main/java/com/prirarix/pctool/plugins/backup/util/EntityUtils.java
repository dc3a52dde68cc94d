/*
 * Stateless helpers for entity objects. Currently it holds one static conversion that copies a
 * task package's fields into a new TaskPackageHistory for storage.
 */
package com.prirarix.pctool.plugins.backup.util;

import com.prirarix.pctool.plugins.backup.domain.TaskPackage;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;

/**
 * 
 * 这是javabean的工具类，请把此类的无状态的工具方法放在这里，比如model中常用的打印字符串。
 */
public class EntityUtils {

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private EntityUtils() {
        throw new IllegalStateException("EntityUtils class");
    }
    
    
    /**
     * 将任务包，转为任务包历史对象
     * @param taskPackage 任务包
     * @return 任务包历史对象
     */
    public static TaskPackageHistory toEntity(TaskPackage taskPackage) {
        // A new history object is built on every call, and the input package is only read.
        TaskPackageHistory taskPackageHistory = new TaskPackageHistory();
        // The history ID is the package ID, which is the key the log collect service's getById
        // lookups use.
        taskPackageHistory.setId(taskPackage.getTaskPackageId());
        taskPackageHistory.setTaskName(taskPackage.getTaskPackageName());
        taskPackageHistory.setTaskCount(taskPackage.getTaskCount());
        taskPackageHistory.setAbortedTaskCount(taskPackage.getAbortedTaskCount());
        taskPackageHistory.setType(taskPackage.getTaskPackageType());
        taskPackageHistory.setBeginTime(taskPackage.getBeginTime());
        taskPackageHistory.setEndTime(taskPackage.getEndTime());
        taskPackageHistory.setElapsedSeconds(taskPackage.getElapsedSeconds());
        taskPackageHistory.setState(taskPackage.getState());
        taskPackageHistory.setCreateTime(taskPackage.getCreateTime());
        return  taskPackageHistory;
    }
}
