package com.prirarix.pctool.plugins.inspect.domain;

import lombok.Data;

/**
 * 日志进度信息
 */
@Data
public class LogProgressResult {
    /**
     * 已完成转换的文件数量
     */
    private int completionCount;
    /**
     * 剩余时间
     */
    private Long estimatedTime;
    /**
     * 耗时
     */
    private Long consumingTime;
    /**
     * 进度
     */
    private int progress;
}
