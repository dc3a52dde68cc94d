package com.prirarix.pctool.framework.msic;

import lombok.Data;

/**
 * 页面打开子对话框的参数
 */
@Data
public class CefDialogIframeParam {

    /**
     * 页面地址
     */
    private String url;

    /**
     * 标题
     */
    private String title;

    /**
     * 宽度（未缩放）
     */
    private int width;

    /**
     * 高度（未缩放）
     */
    private int height;

    /**
     * 是否模态
     */
    private Boolean modal;

    /**
     * 父窗口ID（窗口句柄值），为空时以主窗口为父窗口
     */
    private String parentDialogId;
}
