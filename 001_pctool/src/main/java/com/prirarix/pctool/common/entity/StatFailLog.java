package com.prirarix.pctool.common.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 上报失败的埋点备份：重发时以 fieldName=fieldValue 表单再次提交到 url
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StatFailLog extends BaseEntity {
    /**
     * 上报的服务器接口（地址后缀）
     */
    private String url;
    /**
     * 表单字段名
     */
    private String fieldName;
    /**
     * 表单字段值（JSON）
     */
    private String fieldValue;
    /**
     * 上报失败的原因
     */
    private String errorMessage;
    /**
     * 记录时间，新建时为当前时间
     */
    private Date createdDate = new Date();
}
