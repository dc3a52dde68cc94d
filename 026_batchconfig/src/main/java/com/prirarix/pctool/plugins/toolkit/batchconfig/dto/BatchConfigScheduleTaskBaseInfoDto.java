package com.prirarix.pctool.plugins.toolkit.batchconfig.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 定时任务包本地文件 bundle-task-meta.bin 的一行：一台设备与它的待下发命令。
 */
@Getter
@Setter
public class BatchConfigScheduleTaskBaseInfoDto {

    private String deviceId;
    private List<String> commands;
}
