package com.prirarix.pctool.plugins.device.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.beetl.sql.core.annotatoin.Table;

/**
 * 用户的表格列设置（表 TABLE_COLUMN_SETTING），columns 存页面给出的 json。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "TABLE_COLUMN_SETTING")
public class TableColumnSetting extends BaseEntity {
    private String userId;
    private Integer type;
    private String columns;
    private Date createTime;
}
