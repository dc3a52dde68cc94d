/*
 * Holds UI state for web pages and offers actions on it: message dialogs, the points-center window
 * and font lookup. The engine, stage, alert and points controller are set from outside through
 * setters, and the methods that use them need those set first. The FXML loader is field-injected,
 * so it is only present on instances created by the injection context.
 */
package com.prirarix.pctool.basic.util;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.basic.ui.controller.UserPointController;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;

import io.jfxcef.web.ChromeWebEngine;

import javafx.fxml.FXMLLoader;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;

public class HomeUtils {

	private String userPhone;

	private ChromeWebEngine webEngine;

	private Stage primaryStage;

	private JFXAlert<Void> jfxAlert;

	private UserPointController userPointController;

	@Inject
	@LocalInstance
	private FXMLLoader loader;

	public String getFontFamily() {
		CssLoaderUtils cssLoaderUtils = new CssLoaderUtils();
		return cssLoaderUtils.getFontFamily();
	}

	public void closeDialog() {
		// Requires setJfxAlert to have been called first; otherwise jfxAlert is null.
		jfxAlert.close();
	}

	public void showDialog(String msg) {
		// This one error text is replaced by a prompt to sign in again; any other text is shown
		// unchanged.
		if ("验权异常-99".equals(msg)) {
			DialogUtils.info("登录信息过期，请重新登录！");
		} else {
			DialogUtils.info(msg);
		}
	}

	public void showUserpoint() {
		DialogUtils.openWithFxml(loader, "积分中心", BasicContants.BUNDLE_PATH_PREFIX + "/fxml/user-point.fxml", Modality.NONE);
	}

	public void reloadUserpoint() {
		// Requires setUserPointController to have been called first.
		userPointController.init();
	}

	public Stage getPrimaryStage() {
		return primaryStage;
	}

	public void setPrimaryStage(Stage primaryStage) {
		this.primaryStage = primaryStage;
	}

	public JFXAlert<Void> getJfxAlert() {
		return jfxAlert;
	}

	public void setJfxAlert(JFXAlert<Void> jfxAlert) {
		this.jfxAlert = jfxAlert;
	}

	public ChromeWebEngine getWebEngine() {
		return webEngine;
	}

	public void setWebEngine(ChromeWebEngine webEngine) {
		this.webEngine = webEngine;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public void setUserPointController(UserPointController userPointController) {
		this.userPointController = userPointController;
	}
}
