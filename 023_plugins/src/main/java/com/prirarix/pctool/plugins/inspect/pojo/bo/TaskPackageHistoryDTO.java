/*
 * Extends a task package history entry with restart timing, progress and an upload count; Lombok
 * generates the accessors, and equals/hashCode include the parent's fields.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

@EqualsAndHashCode(callSuper = true)
@Data
public class TaskPackageHistoryDTO extends TaskPackageHistory {


    /**
     * 节数的重启消耗秒数
     */
    protected Long restartElapsedSeconds;

    /**
     * 重启开始时间
     */
    protected Date restartBeginTime;


    /**
     * 进度
     */
    protected int progress;

    /**
     * 已上传个数
     */
    protected int uploaded;


}
