package com.prirarix.pctool.toolkit.config.vo;

import com.prirarix.pctool.toolkit.config.misc.TaskResult;

import lombok.Data;

/**
 * 设备的一条批量配置历史（任务历史表格的一行，列 id 与属性名相同）
 */
@Data
public class TaskHistoryWithDeviceVo {
    // 序号
    private int id;
    // 配置时间
    private String createdDate;
    // 任务结束状态
    private String state;
    // 中止原因
    private String abortReason;
    // 任务结果（命令列表、任务包id）
    private TaskResult taskResult;
}
