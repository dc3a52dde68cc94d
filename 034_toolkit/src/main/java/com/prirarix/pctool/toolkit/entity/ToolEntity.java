/*
 * Holds one tool entry for a user: its name, type, source, launch and icon paths, update address,
 * and last-edit and creation times. There are no methods, so other code cannot reach the fields as
 * shown.
 */
package com.prirarix.pctool.toolkit.entity;

import com.prirarix.pctool.toolkit.entity.enums.ToolSource;

import java.util.Date;

public class ToolEntity {

    private String id;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 应用名称
     */
    private String name;

    private String type;

    /**
     * 工具来源
     */
    private ToolSource toolSource;

    /**
     * 启动路径
     */
    private String path;

    /**
     * 图标路径
     */
    private String iconPath;

    /**
     * 升级地址
     */
    private String updateUrl;

    /**
     * 最后一次编辑时间
     */
    private Date modifedDate;

    /**
     * 创建时间
     */
    private Date createDate;

}
