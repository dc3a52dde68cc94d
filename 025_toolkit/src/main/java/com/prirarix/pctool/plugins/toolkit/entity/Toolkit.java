package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of the TOOLKIT table: a tool kept for a user. type is a ToolType name ("MY_TOOL" for the
 * user's own tools, the handle's type for downloaded tools, null for the tools chosen for the home
 * page); url is the local program path or web address, refType "EXE" or "WEB_URL".
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "TOOLKIT")
public class Toolkit extends BaseEntity {

    private String toolId;

    private String name;

    private String type;

    private String refType;

    private String url;

    private String iconUrl;

    private String version;

    private String userId;

    private Integer sort;
}
