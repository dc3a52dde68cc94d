package com.prirarix.pctool.common.misc.event;

import lombok.Getter;

/**
 * 主窗口导航标签切换事件
 */
@Getter
public class TabChangeEvent {

    /**
     * 切换到的导航标签的 key
     */
    private final String key;

    public TabChangeEvent(String key) {
        this.key = key;
    }
}
