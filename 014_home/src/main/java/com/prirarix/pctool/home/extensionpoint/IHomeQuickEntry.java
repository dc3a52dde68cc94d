package com.prirarix.pctool.home.extensionpoint;

import javafx.scene.layout.StackPane;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * @descripiton 自定义扩展点文件展示接口
 *
 */
public interface IHomeQuickEntry {

    /**
     * 获取图标路径
     * 
     * @return
     */
    String getIcon();

    /**
     * 获取名字
     * 
     * @return
     */
    String getName();

    /**
     * 排序号
     * 
     * @return
     */
    int getOrder();

    /**
     * 执行action
     */
    void open(StackPane pane, IEclipseContext eclipseContext);


    /**
     * 验证
     * @return
     */
    boolean validate();
}
