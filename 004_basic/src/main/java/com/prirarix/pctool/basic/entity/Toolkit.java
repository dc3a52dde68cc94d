package com.prirarix.pctool.basic.entity;

import com.prirarix.pctool.basic.entity.enums.ToolkitType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * 工具箱中的工具（表 TOOLKIT）：本地程序（url 为 exe 路径）或网页（url 为网址）。
 */
@Getter
@Setter
public class Toolkit {

    private String id = UUID.randomUUID().toString();

    private String toolId;

    private String name;

    private ToolkitType type = ToolkitType.EXE;

    private String refType;

    private String url;

    private String iconUrl;

    private String updateUrl;

    private String version;

    private String userId;

    private Date createdDate = new Date();

    private Date modifedDate;
}
