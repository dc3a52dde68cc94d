package com.prirarix.pctool.plugins.collect.pojo.bo;

import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import java.util.List;

import lombok.Data;

/**
 * 日志收集的选择：客户、分组和设备，任务名与任务包类型由后台填入
 */
@Data
public class CollectConfigDTO {
    private String taskName;
    private String customerId;
    private String customerName;
    private String groupId;
    private String groupName;
    private List<String> deviceIds;
    private TaskPackageType type;
}
