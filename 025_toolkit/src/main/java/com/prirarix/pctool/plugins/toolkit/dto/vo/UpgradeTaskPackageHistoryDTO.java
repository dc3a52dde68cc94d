package com.prirarix.pctool.plugins.toolkit.dto.vo;

import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;

import lombok.Data;

/**
 * 页面提交的补丁升级任务包：名称、操作类型及上传补丁时的 VRF 参数
 */
@Data
public class UpgradeTaskPackageHistoryDTO {

    private String taskName;

    private UpgradeTaskPackageType type;

    private String vrfParam;
}
