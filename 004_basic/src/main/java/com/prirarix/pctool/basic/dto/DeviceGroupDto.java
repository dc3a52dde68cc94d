package com.prirarix.pctool.basic.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 同步用的设备分组：分组字段加所属客户名与用户标识，按 userId + userType + 客户名 + 分组名识别。
 */
@Getter
@Setter
public class DeviceGroupDto extends DrBaseDto {

    private String customerName;

    private String name;

    private String names;

    private String parentId;

    private String parentIds;

    private Long treeSort;

    private String treeSorts;

    private Integer treeLevel;

    private boolean treeLeaf;

    private String remark;
}
