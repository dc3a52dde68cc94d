/*
 * Shows the not-logged-in warning, either as a prompt on a given dialog or as an inner alert. It
 * also opens the login page through the LoginJsHandler held in a context.
 */
package com.prirarix.pctool.login.util;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefPromptDialog;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.login.controller.jshandler.LoginJsHandler;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;

import javafx.application.Platform;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.app.IApplication;

/**
 * 登录消息弹窗工具类
 *
 */
public class LoginDialogUtils {

    private LoginDialogUtils() {
    }

    public static void showLoginPrompt(CefDialog dialog) {
        CefPromptDialog promptDialog = CefPromptDialog.of(dialog, true, LoginNLSMessage.login_tips,
                LoginNLSMessage.login_no_login_tips, customUpdateButtons());

        // The index follows the order of the button array: 0 is exit and 1 is confirm.
        promptDialog.setOnCommandClicked((d, index) -> {
            if (index == 0) {
                // EXIT_OK is recorded before JavaFX and then the JVM are shut down.
                Constants.returnValue.set(IApplication.EXIT_OK);
                Platform.exit();
                System.exit(0);
            }
            if (index == 1) {
                promptDialog.requestClose();
            }
        });
    }

    /**
     * The array order sets the indices the click handler tests.
     */
    private static CefDialog.Button[] customUpdateButtons() {
        CefDialog.Button exitBtn = new CefDialog.Button(LoginNLSMessage.login_exit, CefDialog.ButtonType.DEFAULT);
        CefDialog.Button rightBtn = new CefDialog.Button(LoginNLSMessage.login_confirm, CefDialog.ButtonType.PRIMARY);
        return new CefDialog.Button[]{exitBtn, rightBtn};
    }

    /**
     * 未登录提醒
     */
    public static void showLoginPrompt() {
        CefDialogUtils.showInnerAlert(LoginNLSMessage.login_tips, LoginNLSMessage.login_no_login_tips, "warning");
    }

    /**
     * 打开登录弹窗
     *
     * @param context
     */
    public static void openLoginDialog(IEclipseContext context) {
        // The context must hold a LoginJsHandler; a null result makes the next call throw.
        LoginJsHandler loginJsHandler = context.get(LoginJsHandler.class);
        loginJsHandler.loginPageShow();
    }
}
