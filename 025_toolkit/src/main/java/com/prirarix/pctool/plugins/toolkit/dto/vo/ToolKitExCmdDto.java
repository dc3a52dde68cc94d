package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Data;

/**
 * 工具的扩展命令：type 为 "openWebUrl"（data 为网址）或 "downloadWithoutAuth"（data 为含 fileName、url 的对象）
 */
@Data
public class ToolKitExCmdDto {

    private String type;

    private Object data;
}
