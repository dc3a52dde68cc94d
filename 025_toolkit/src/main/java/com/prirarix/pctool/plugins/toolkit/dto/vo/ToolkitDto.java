package com.prirarix.pctool.plugins.toolkit.dto.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具箱大类（TOOLKIT_TYPE 一行）及其下的工具（TOOLKIT_DESC 行），云端 /anno/api/tk/getAllToolkits
 * 以同样的结构返回（Gson 按字段名读写）。equals 比较全部字段：同步时据此判断云端与本地是否有差异。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ToolkitDto {

    /**
     * 大类编码（typeCode）
     */
    private String id;

    private String name;

    private String showClassified;

    private Integer sort;

    private List<Toolkit> toolkits;

    private String icon;

    private String selIcon;

    private Integer indent;

    /**
     * 大类下是否有新工具
     */
    private boolean hasNew;

    /**
     * 复制大类本身（工具列表为新的列表，工具对象共用），供搜索过滤而不改动缓存
     */
    public ToolkitDto copySelf() {
        return new ToolkitDto(id, name, showClassified, sort,
                toolkits == null ? new ArrayList<>() : new ArrayList<>(toolkits), icon, selIcon, indent, hasNew);
    }

    /**
     * 单个工具
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Toolkit {

        private String toolId;

        private String toolName;

        private String toolTitle;

        private String toolIcon;

        /**
         * ToolType 的值
         */
        private Integer toolType;

        private String version;

        private String description;

        private String downloadUrl;

        private String fileMd5;

        private String exeLaunchName;

        private String webUrl;

        private String iconPath;

        private String videoQrcode;

        private String newFlagVersion;

        private String extensionCommands;

        /**
         * 所属大类编码
         */
        private String showClassified;

        private Integer sort;

        /**
         * 打开来源（home、home-toolkit、shortcut ...）
         */
        private String source;

        private boolean isNew;

        private boolean isUpdate;

        private boolean needDownloadForUpdate;

        private boolean checkState;
    }
}
