package com.prirarix.pctool.plugins.toolkit.config_gen.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 配置生成工具-实体基类: 主键 id (009 BaseEntity), 软删除标记与创建时间
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataEntity extends BaseEntity {
    /**
     * 是否已删除 (软删除)
     */
    private Boolean isDelete;
    /**
     * 创建时间
     */
    private Date createDate;
}
