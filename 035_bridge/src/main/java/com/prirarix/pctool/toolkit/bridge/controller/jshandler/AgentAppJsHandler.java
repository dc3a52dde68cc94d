package com.prirarix.pctool.toolkit.bridge.controller.jshandler;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.toolkit.bridge.service.AgentAppService;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 云桥代理端（页面工具 bridge-control）：打开本机的代理端程序，没有时下载后打开
 */
@Creatable
@Singleton
public class AgentAppJsHandler implements CefJavaController {

    @Inject
    private AgentAppService agentAppService;

    @Inject
    private Stage primaryStage;

    @CefMethod
    public void startAgent() {
        Platform.runLater(() -> agentAppService.start(dialogParent()));
    }

    /**
     * 提示框与下载进度框的父布局：主窗口是 JavaFX 页面时为其根布局
     */
    private StackPane dialogParent() {
        Parent root = primaryStage.getScene() == null ? null : primaryStage.getScene().getRoot();
        return root instanceof StackPane ? (StackPane) root : new StackPane();
    }
}
