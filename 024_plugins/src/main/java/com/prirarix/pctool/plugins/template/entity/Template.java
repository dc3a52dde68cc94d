/*
 * Holds one row of the template table as a mutable bean. Lombok generates getters, setters, a
 * no-argument constructor and a constructor over this class's own fields, and the shared entity
 * columns come from BaseEntity. BeetlSQL's annotations mark updateTime as the update-time column
 * and version as the optimistic-lock version.
 */
package com.prirarix.pctool.plugins.template.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.Table;
import org.beetl.sql.core.annotatoin.UpdateTime;
import org.beetl.sql.core.annotatoin.Version;

/**
 * The all-args constructor takes the seventeen fields below in declaration order, so reordering
 * them breaks positional callers.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "template")
public class Template extends BaseEntity implements Serializable {
    /** 模板名称 */
    private String name;
    /**
     * 模板描述
     */
    private String describe;
    /**
     * 驱动id
     */
    private String driverId;
    /**
     * 父级目录id
     */
    private String parentId;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 用户类型
     */
    private String userType;
    /**
     * 用户名
     */
    private String userName;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 更新时间
     */
    @UpdateTime
    private Date updateTime;
    /**
     * 模板类型
     */
    private Integer type;
    /**
     * 模板分组id
     */
    private String templateGroupId;
    /**
     * 模板分组名称
     */
    private String templateGroupName;
    /**
     * 版本号
     */
    @Version
    private Integer version;
    /**
     * 文件路径
     */
    private String filePath;
    private Integer protocol;
    private Integer platform;
    private Boolean includeSuitableDevice;
}
