/*
 * Maps one row of the TOOLKIT_DESC table through BeetlSQL, describing a single tool entry: its
 * identity, type code, version, display text, icon, web and download locations, checksum and
 * launch details. Lombok generates the accessors, constructors, builder, toString and
 * equals/hashCode.
 */
package com.prirarix.pctool.plugins.toolkit.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.beetl.sql.core.annotatoin.AssignID;
import org.beetl.sql.core.annotatoin.Table;
import org.beetl.sql.core.annotatoin.UpdateTime;

@ToString
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "TOOLKIT_DESC")
public class ToolkitDesc implements Serializable {
    /**
     * BeetlSQL fills this with a UUID on insert, so callers need not set it before saving.
     */
    @AssignID("UUID")
    protected String id;
    private String toolkitTypeCode;
    /**
     * Marked with BeetlSQL's update-time annotation.
     */
    @UpdateTime
    private Date createTime;
    private String toolId;
    private Integer version;
    private String toolName;
    private String toolTitle;
    private Integer toolType;
    private Integer sort;
    private String toolIcon;
    private String webUrl;
    private String downloadUrl;
    private String fileMd5;
    private String exeLaunchName;
    private String description;
    private String extensionCommands;
    private Boolean isNew;
    private String iconPath;
    private String videoQrcode;
    private String newFlagVersion;
}
