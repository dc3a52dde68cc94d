package com.prirarix.pctool.elearning.service;

import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.elearning.util.VideoUtils;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;

/**
 * 其他模块（首页轮播图、消息推送）打开学习平台视频
 */
@Creatable
public class ElearningExtensionService {

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private UserService userService;

    @Inject
    private Stage primaryStage;

    /**
     * 按视频ID打开视频播放窗口；未登录时弹出登录框
     */
    public void playerVideo(String videoId) {
        if (!NetUtils.verfyOnlineTips()) {
            return;
        }
        if (!userService.isLogin()) {
            Platform.runLater(() -> LoginDialogUtils.showLoginDialog(primaryStage));
            return;
        }
        // 播放窗口的token取自UserService.loginUser
        userService.refreshUserValue();
        Platform.runLater(() -> VideoUtils.player(loader, videoId));
    }
}
