package com.prirarix.pctool.plugins.toolkit.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.beetl.sql.core.annotatoin.AssignID;
import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of the TOOLKIT_TYPE table: one category of the Toolbox (typeCode is the category id the
 * tools name in TOOLKIT_DESC.toolkit_type_code).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "TOOLKIT_TYPE")
public class ToolkitType implements Serializable {

    @AssignID("UUID")
    private String id;

    private String typeCode;

    private String name;

    private Integer sort;

    private String icon;

    private String selIcon;

    private Integer indent;

    private Date createTime;
}
