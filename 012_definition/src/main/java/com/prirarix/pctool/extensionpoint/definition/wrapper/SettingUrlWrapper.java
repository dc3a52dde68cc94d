package com.prirarix.pctool.extensionpoint.definition.wrapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统设置扩展点实体类
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SettingUrlWrapper {

    /**
     * 设置项名称
     */
    private String label;
    /**
     * 设置项id，打开对话框时用它查找
     */
    private String id;
    /**
     * 排序，越小越靠前
     */
    private int sort;
    /**
     * 对话框大小
     */
    private Rect rect;
    /**
     * 对话框中打开的页面地址
     */
    private String path;
    /**
     * 扩展项点击后调用的 jsHandler，形如 "类全名#方法"
     */
    private String jsHandler;
    /**
     * 是否扩展项（调用 jsHandler 而非打开 path 页面）
     */
    private Boolean isExtension;

    /**
     * 对话框宽高
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor(staticName = "of")
    public static class Rect {
        private double width;
        private double height;
    }
}
