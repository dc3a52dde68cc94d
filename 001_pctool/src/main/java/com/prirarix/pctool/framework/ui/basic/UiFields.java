package com.prirarix.pctool.framework.ui.basic;

import java.net.URL;

import javafx.scene.Parent;

/**
 * 加载 UI 配置
 */
public interface UiFields {

    /**
     * FXML 路径
     * 
     * @return Path
     */
    default String fxmlPath() {
        return null;
    }

    /**
     * Resolved relative to the fields class, so a path without a leading slash is looked up in its
     * package.
     */
    default URL fxmlUrl() {
        String path = this.fxmlPath();
        if (path == null) {
            return null;
        } else {
            return this.getClass().getResource(path);
        }
    }

    /**
     * 手动创建 UI
     * 
     * @return UI 根节点
     */
    default Parent initialize() {
        return null;
    }

    /**
     * Fields with no FXML and no manual root; loading one fails with the root-not-found error.
     */
    public static class Empty implements UiFields {
        // noop
    }
}
