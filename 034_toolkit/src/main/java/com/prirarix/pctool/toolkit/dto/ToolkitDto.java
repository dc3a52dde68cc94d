package com.prirarix.pctool.toolkit.dto;

import com.prirarix.pctool.toolkit.entity.enums.ToolSource;

import lombok.Data;

/**
 * 工具箱中的一个工具（tools.json 的一项，Gson 按字段名读取；toolSource 由 toolType 换算）
 */
@Data
public class ToolkitDto {
    private String toolId;
    private String toolTitle;
    private String toolIcon;
    // 下载后的文件名（安装包、压缩包或 exe）
    private String toolName;
    // ToolSource 的编码
    private String toolType;
    private ToolSource toolSource;
    private String version;
    private String downloadUrl;
    private String webUrl;
    // 安装后启动的程序名
    private String exeLaunchName;
    // 服务端是否提供更新
    private Boolean isUpate = false;
    // 所在分类：usualTool、deviceTool、inspectTool、productTool；未给出时归入常用工具
    private String showClassified = "usualTool";
}
