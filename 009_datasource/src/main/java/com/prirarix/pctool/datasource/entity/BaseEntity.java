package com.prirarix.pctool.datasource.entity;

import lombok.Data;

import org.beetl.sql.core.annotatoin.AssignID;

/**
 * 实体基类：表的主键 id（字符串），插入时未设置则由 "SnowflakeIdStr" 生成器分配
 */
@Data
public class BaseEntity {

    /**
     * 主键id
     */
    @AssignID("SnowflakeIdStr")
    private String id;
}
