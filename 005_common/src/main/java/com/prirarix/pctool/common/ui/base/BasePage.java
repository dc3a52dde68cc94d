package com.prirarix.pctool.common.ui.base;

import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * @projectName PCTool
 * @description: Ap + Pane中的Page基类
 */
public abstract class BasePage extends StackPane {
    /**
     * 可以用于绑定自定义对象；外部只能通过@Inject方法获取，但是可以提前注册；
     */
    @Inject
    protected IEclipseContext context;

    /**
     * 展示区域画布; 自动绑定到基类中
     */
    @Inject
    protected StackPane contentPane;

    /**
     * 主stage对象
     */
    @Inject
    protected Stage primaryStage;


    /**
     * 构造用户Ui界面；自动接受->contentPane
     */
    public abstract void initUi();

    /**
     * 当作为单例页面使用时，如果关闭页面，可以根据需要执行此函数
     */
    public void destroy() {
    }

    /**
     * ui线程中触发的刷新方法
     */
    public void refresh() {
    }


    /**
     * 停止页面所有操作
     */
    public void stop() {
    }

    /**
     * Ui初始化后工作
     */
    public void postAction() {
    }


}
