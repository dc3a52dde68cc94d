package com.prirarix.pctool.framework.msic;

import java.util.Map;

import lombok.Data;

/**
 * 页面按ID关闭对话框的参数
 */
@Data
public class CefDialogCloseExtParam {

    /**
     * 对话框ID（窗口句柄值）
     */
    private String dialogId;

    /**
     * 随关闭事件派发给父窗口的扩展数据
     */
    private Map<String, Object> ext;
}
