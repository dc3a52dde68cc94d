package com.prirarix.pctool.basic.entity;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * 设备分组（表 DEVICE_GROUP），parentId 为所属客户的 id。
 */
@Getter
@Setter
public class DeviceGroup extends BaseEntity {

    private String id = UUID.randomUUID().toString();

    private String name;

    private String names;

    private String parentId;

    private String parentIds;

    private Long treeSort;

    private String treeSorts;

    private Integer treeLevel;

    private boolean treeLeaf;

    private String remark;

    private Date createdDate = new Date();
}
