/*
 * Shows a sign-in web page in an embedded browser inside the dialog and treats a change of the
 * page title as the sign-in result. postAction loads the page on the JavaFX thread and attaches
 * listeners. When the title becomes an encoded address whose part before "?" equals the expected
 * success page, its query parameters are copied onto a User through bean setters and saved. After
 * a successful save the logged-in user is reloaded into the shared userVo, a data sync is started,
 * a stat record is written and the user is sent on the "eventbus/userLogin" topic.
 */
package com.prirarix.pctool.basic.ui.dialog;

import com.google.common.base.Splitter;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.basic.exception.NoLoginException;
import com.prirarix.pctool.basic.service.DataRoamingService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BaseDialog;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.io.PathUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.codec.Charsets;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsoLoginDialog extends BaseDialog {
	private static final Logger LOGGER = LoggerFactory.getLogger(UsoLoginDialog.class);
	private ChromeWebView webView;
	@Inject
	private UserService userService;
	/**
	 * Filled in place by loadLoginUser and sent with the login event; set to null when reloading
	 * the saved user fails.
	 */
	private UserVo userVo = new UserVo();
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private StatService statService;
	@Inject
	private DataRoamingService dataRoamingService;

	public UsoLoginDialog(IEclipseContext context, Stage ownerStage) {
		super(context, ownerStage);
	}

	@Override
	public void initUi(StackPane root) {
		webView = WebViewFactory.getWebView();
		root.getChildren().add(webView);
		title = "登录";
	}

	@Override
	public void postAction() {
		// Runs on the JavaFX application thread, and the listeners are attached in the same
		// runnable right after the page load starts.
		Platform.runLater(() -> {
			LoadingUtils.show(this);
			ChromeWebEngine engine = webView.getEngine();
			engine.load("https://uso.example:8902/uso/index.html?appId=APP_ID&appToken=APP_TOKEN");
			initWebViewListener(engine);
		});

	}

	private void initWebViewListener(ChromeWebEngine engine) {
		/* url加载状态 */
		engine.getLoadWorker().stateProperty().addListener((InvalidationListener) event -> LoadingUtils.close(this));

		/* 获取title值 */
		engine.titleProperty().addListener(event -> {
			// The page reports its result through its title, for example an encoded success
			// address followed by ?userName=abc&userType=1 gives host, userName=abc and
			// userType=1; a title without "?" yields an empty map and is ignored.
			Map<String, String> paramMap = getParam(engine.getTitle());
			if (!paramMap.isEmpty() && paramMap.containsKey("host")) {
				String host = paramMap.get("host");
				// Titles for any other address are ignored, so only the success page leads to a
				// save.
				if (!"https://pro/loginSuccess.html".equals(host)) {
					return;
				}
				// host is removed so it is not tried as a User property.
				paramMap.remove("host");
				boolean suc = saveUserInfo(paramMap);
				if (suc) {
					try {
						userVo = loadLoginUser();
					} catch (NoLoginException e) {
						// Even when reloading fails, the sync, stat and event below still run, and
						// the event then carries null.
						this.userVo = null;
						LOGGER.error("", e);
					}
					dataRoamingService.syncWithThread(false);
					// 登录日志
					String auditMsg = MessageFormat.format("用户{0}登录了", paramMap.get("userName"));
					String data = new StringBuilder("userName= ").append(paramMap.get("userName")).toString();
					statService.func("pctool/com.prirarix.pctool.basic/login", data, auditMsg);
					// IEventBroker.send delivers synchronously, so subscribers have handled the
					// login before this listener returns.
					eventBroker.send("eventbus/userLogin", this.userVo);
				} else {
					DialogUtils.info("登录失败，请重试");
				}
			}
		});
	}

	/**
	 * 获取转义后登录页跳转时传递的path参数
	 * @param url
	 * @return
	 */
	private Map<String, String> getParam(String url) {
		Map<String, String> paramMap = new HashMap<>();
		try {
			// Only the first "?" separates address from query; everything after it is split into
			// "&"-separated key=value pairs.
			int index = url.indexOf("?");
			if (index == -1) {
				return paramMap;
			}
			String host = url.substring(0, index).trim();
			host = URLDecoder.decode(host, Charsets.UTF_8.name());
			paramMap.put("host", host.trim());
			String params = url.substring(url.indexOf("?") + 1, url.length());
			// Guava's map splitter throws IllegalArgumentException for a pair without "=" or for a
			// repeated key; only encoding errors are caught here, so such a title escapes this
			// method.
			Map<String, String> urlMap = Splitter.on("&").withKeyValueSeparator("=").split(params);
			paramMap.putAll(urlMap);
			// Putting a new value for an existing key does not change the map's structure, so
			// updating entries while iterating is allowed.
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				paramMap.put(entry.getKey(), URLDecoder.decode(entry.getValue(), Charsets.UTF_8.name()));
			}
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(new StringBuilder("解码登录参数失败：url=").append(url).toString());
		}
		return paramMap;
	}

	/**
	 * 将登录成功后url参数待用户信息保存到本地
	 * @param paramMap
	 * @return
	 */
	private boolean saveUserInfo(Map<String, String> paramMap) {
		User loginUser = new User();
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			try {
				// PropertyDescriptor needs a matching getter and setter on User; an unknown key
				// throws and is logged and skipped, as is a non-numeric userType or a setter whose
				// parameter is not a String.
				PropertyDescriptor pDescriptor = new PropertyDescriptor(name, loginUser.getClass());
				if ("userType".equals(name)) {
					// userType arrives as a number and is mapped to the enum, e.g. "1" becomes
					// UserType.get(1).
					UserType userType = UserType.get(Integer.valueOf(value));
					pDescriptor.getWriteMethod().invoke(loginUser, userType);
				} else {
					pDescriptor.getWriteMethod().invoke(loginUser, value);
				}
			} catch (Exception e1) {
				LOGGER.error(new StringBuilder("设置用户信息失败：").append(name).append("=").append(value).toString());
			}
		}
		// Marked as logged in however many properties failed to set; the service result alone
		// decides success.
		loginUser.setLogin(true);
		return userService.saveOrUpdateUser(loginUser);
	}

	/**
	 * 加载用户信息到内存
	 * @return
	 * @throws NoLoginException 
	 */
	private UserVo loadLoginUser() throws NoLoginException {
		User user = userService.getLoginUser();
		// The stored photo path is joined to the workspace folder with a Windows separator.
		String photoUrl = PathUtils.getWorkspaceDir() + "\\" + user.getPhotoUrl();
		File photo = new File(photoUrl);
		// Copies into the existing userVo object rather than creating a new one.
		VoUtils.toUserVo(userVo, user);

		// 设置用户名字颜色
		userVo.setUserBtnColor(Color.web("#65C15D"));

		// 如果是原厂用户，设置用户邮箱
		if (user.getUserType() == UserType.ORIGINAL_ENGINEER) {
			// Original engineers get an address built from their user id and a fixed domain.
			userVo.setEmail(new StringBuilder(String.valueOf(user.getUserId())).append("@corp.example").toString());
		}
		if (photo.exists() && photo.isFile()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(photo);
				// JavaFX Image reads the whole stream in this constructor, so closing it in
				// finally leaves the image intact.
				Image image = new Image(fileInputStream);
				userVo.setImage(image);
			} catch (FileNotFoundException e) {
				LOGGER.error("获取用户头像失败！");
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						LOGGER.error("关闭流失败", e);
					}
				}
			}
		}
		return userVo;
	}
}
