/*
 * Adds the learning platform as a bottom menu entry and, each time its page has loaded, caches the
 * page under its FXML path, asks for login if no user is logged in, and records a page-view
 * statistic, in that order.
 */
package com.prirarix.pctool.elearning.extension;

import com.prirarix.pctool.basic.exception.NoLoginException;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.elearning.ui.page.ElearningMainPage;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractBottomMenuExtension;

import javax.inject.Inject;

/**
 * 学习平台底部菜单扩展类
 */
public class ElearningBottomMenu extends AbstractBottomMenuExtension {


    @Inject
    private UserService userService;
    /**
     * Passed to the superclass as the entry's label and reused as the public name of this menu.
     */
    public static final String NAME = "学习平台";
    @Inject
    private StatService statService;

    public ElearningBottomMenu() {
        super(NAME, "platform:/plugin/com.prirarix.pctool.elearning/image/menu-learing.png", 5,
                ElearningMainPage.class);
    }

    @Override
    public void afterLoading() {
        //将已加载的页面放入FXML缓存
        FxmlLoaderUtils.getCacheMap()
                .put("platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-main.fxml", page);

        // 未登录时弹出登录框
        try {
            // Called only for its exception: the returned user is discarded, and a
            // NoLoginException opens the login dialog over primaryStage instead of ending the
            // method.
            userService.getLoginUser();
        } catch (NoLoginException e) {
            LoginDialogUtils.showLoginDialog(primaryStage);
        }
        // 埋点统计
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/elearning-page";
        String content = "用户点击了学习平台";
        // Runs after the login check whether or not that check failed, so the view is recorded
        // even for a user who was not logged in.
        statService.pv(id, content);
    }
}
