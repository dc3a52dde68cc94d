/*
 * Opens the elearning video page in a Chrome-based web view inside a single player window, keeping
 * all state in static fields so each call replaces the previous window. player disposes any
 * showing window, builds the pane and web view, loads EL_API with an encrypted token, and on a
 * successful load wires listeners, injects an ElearningJsContextUtils and starts the course_video
 * element. addListener maps page full-screen events and ESC to maximize/minimize, cleans up on
 * close, and pauses or resumes playback as network status changes. getUserToken AES-encrypts the
 * login user's id for the URL.
 */
package com.prirarix.pctool.elearning.util;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.framework.util.net.NetStatusEvent;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.ui.component.worbench.Workbench;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.fx.WebViewUtils;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;
import io.jfxcef.web.event.display.FullScreenEvent;
import io.jfxcef.web.event.display.FullScreenEventAdapter;

import java.net.URLEncoder;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.codec.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName VideoUtils
 * @Description 视频播放工具类
 */
public class VideoUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(VideoUtils.class);
	
	/**
	 * Key handed to AesEncryptUtils.aesEncrypt when building the token in getUserToken.
	 */
	private static final String KEY = "YOUR_AES_KEY_16B";

	/**
	 * Window bounds saved by maximize and restored by minimize; also passed to each new
	 * ElearningJsContextUtils when a player opens.
	 */
	private static BoundingBox currentBoundingBox;

	private static Stage stage;
	
	private static ChromeWebView webView;
	
	/**
	 * Set true when a page load succeeds and not reset by this class; read only by the 20-second
	 * timeout check.
	 */
	private static boolean loadFlag = false;
	
	/**
	 * Handle from NetStatusEvent registration, kept so the close handler can unregister it from
	 * the event bus and clear it.
	 */
	private static Object listenerObj = null;
	
	/**
	 * True between maximize and minimize; the ESC handler acts only while it is set.
	 */
	private static boolean isFullScreen = false;
	
	/**
	 * @Title player
	 * @Description 打开视频
	 * @param loader
	 * @param videoId
	 */
	public static void player(FXMLLoader loader, String videoId) {
		
		//已有播放窗口在显示时，先释放并关闭，再重新创建stage
		if(stage != null && stage.isShowing()) {
			//关闭前释放WebView资源
			if(webView != null) {
				// The web view is disposed and both fields cleared before a new one is made, so
				// only one player window and web view are live at a time.
				webView.dispose();
				webView = null;
			}
			stage.close();
			stage = null;
		}
		
		StackPane pane = new StackPane();
		pane.setId("videoPlayer");
		//增加顶部边距
		pane.setPadding(new Insets(2, 0, 0, 0));
		webView = WebViewFactory.getWebView();
		pane.getChildren().add(webView);
		// The loading overlay stays on the pane until the load worker reports SUCCEEDED.
		LoadingUtils.show(pane);
		
		String token = getUserToken();
		
		// For token "abc" and videoId "42" this gives EL_API + "?token=abc&id=42"; the token is
		// already URL-encoded by getUserToken, while videoId is appended as given.
		String webUrl = ElearningContants.EL_API+"?token=" + token + "&id="+videoId;
		ChromeWebEngine webEngine = webView.getEngine();
		webEngine.load(webUrl);
		
		System.out.print("EL视频ID："+videoId+"\n");
        System.out.print("EL视频访问连接："+webUrl+"\n");
		
		// A fresh context object per player, holding the login user as it is at this moment.
		ElearningJsContextUtils videoPlayerToolUtils = new ElearningJsContextUtils();
		videoPlayerToolUtils.setUser(UserService.loginUser);
		videoPlayerToolUtils.setCurrentBoundingBox(currentBoundingBox);
		videoPlayerToolUtils.setLoader(loader);
		
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				// Only SUCCEEDED is handled; a failed or cancelled load leaves the overlay up and
				// relies on the timeout dialog.
				if(newValue == Worker.State.SUCCEEDED) {
					LoadingUtils.close(pane);
					loadFlag = true;

					//窗体监听
					addListener(webView);
					//向页面注入Java对象
					WebViewUtils.javaMethodHandle(webEngine, videoPlayerToolUtils);
					// 播放视频
					webEngine.executeScript("var myVideo = document.getElementById('course_video'); if(myVideo && myVideo.paused){myVideo.play();}");
				}
			}
		});
		
		//20秒没加载完成则提示超时
		ThreadUtils.schedule(() -> {
			// Runs 20 seconds after scheduling and shows a timeout dialog if no load has succeeded
			// by then.
			if(!loadFlag) {
				DialogUtils.info("视频资源请求超时！");
			}
		}, 20, TimeUnit.SECONDS);
		
		stage = new Stage();
		Workbench workbench = new Workbench(stage);
		CssLoaderUtils.addDefaultStyle(workbench.getStylesheets());
		workbench.setPage(pane);
		workbench.setSize(880, 580, 880, 580);
		Scene scene = new Scene(workbench);
		stage.setScene(scene);
		stage.show();
		
		// Gives the injected object this window so its own maximize and minimize act on it.
		videoPlayerToolUtils.setStage(stage);
	}
	

	/**
	 * @Title addListener
	 * @Description 增加监听
	 * @param webView
	 */
	private static void addListener(ChromeWebView webView) {
		//视频全屏监听
		webView.getEngine().setFullScreenListener(new FullScreenEventAdapter() {
			public void handle(FullScreenEvent event) {
				// Page full-screen requests resize the window to the screen's visual bounds rather
				// than switching the stage to JavaFX full-screen mode.
				if(event.isFullScreen()){
					//全屏
					maximize();
				}else{
					//非全屏
					minimize();
				}
			}
		});
		
		//窗体关闭时取消网络连接监听并释放WebView
		stage.setOnCloseRequest(event -> {
			// The network listener is unregistered first so no status callback touches the web
			// view after it is disposed.
			if(Objects.nonNull(listenerObj)) {
				EventBusUtils.getEventBus().unregister(listenerObj);
				listenerObj = null;
			}
			webView.dispose();
		});
		
		//全屏时按ESC恢复窗口
		webView.setOnKeyPressed(event -> {
			// Consuming the event stops ESC from reaching other handlers once the window has been
			// restored.
			if(event.getCode() == KeyCode.ESCAPE && isFullScreen) {
				minimize();
				event.consume();
			}
		});
		
		//增加网络监听，有网络继续播放，无网络暂停播放
		listenerObj = NetStatusEvent.registerNetStatusEvent(isConnected -> {
			// 切换到UI线程执行
			Platform.runLater(() -> {
				// The status callback is moved to the JavaFX thread, and nothing is done once the
				// player window is gone.
				if(stage != null && stage.isShowing()) {
					// The node with style class jfx-alert-content-container is the target of the
					// no-network overlay.
					StackPane videoPane = (StackPane) stage.getScene().getRoot().lookup(".jfx-alert-content-container");
					// Offline pauses a playing video and shows the overlay; online plays a paused
					// video and removes it.
					if(!isConnected) {
						webView.getEngine().executeScript("var myVideo = document.getElementById('course_video'); if(myVideo && !myVideo.paused){myVideo.pause();}");
						LoadingUtils.show("无网络连接", videoPane);
					}else {
						webView.getEngine().executeScript("var myVideo = document.getElementById('course_video'); if(myVideo && myVideo.paused){myVideo.play();}");
						LoadingUtils.close(videoPane);
					}
				}
			});
		});
	}
	
	/**
	 * @Title getUserToken
	 * @Description 获取用户加密信息
	 * @return
	 */
	public static String getUserToken() {
		User user = UserService.loginUser;
		// 加密后token
		String token = "";

		try {
			String encrypt = "";
			// For a XIAO_RUI user with id "1001" the encrypted text is "XIAORUI_1001"; other users
			// encrypt the bare id.
			if(user.getUserType() == UserType.XIAO_RUI) {
				//SSO用户加密处理需要加XIAORUI_前缀
				encrypt = AesEncryptUtils.aesEncrypt("XIAORUI_" + user.getUserId(), KEY);
			}else {
				encrypt = AesEncryptUtils.aesEncrypt(user.getUserId(), KEY);
			}
			// 加密结果按UTF-8进行URL编码
			token = URLEncoder.encode(encrypt, Charsets.UTF_8.name());
		} catch (Exception e) {
			// Any failure, including no logged-in user, is logged and leaves the token as an empty
			// string.
			LOGGER.error("", e);
		}
		return token;
	}
	
	/**
	 * @Title maximize
	 * @Description 全屏
	 */
	private static void maximize() {
		// Bounds are saved before resizing so minimize can restore them.
		currentBoundingBox = new BoundingBox(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
		Screen screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()).get(0);
		// 整个显示区域
		Rectangle2D bounds = screen.getVisualBounds();
		BoundingBox maximizedBox = new BoundingBox(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
		stage.setX(maximizedBox.getMinX());
		stage.setY(maximizedBox.getMinY());
		stage.setWidth(maximizedBox.getWidth());
		stage.setHeight(maximizedBox.getHeight());
		isFullScreen = true;
	}

	/**
	 * @Title minimize
	 * @Description 恢复
	 */
	private static void minimize() {
		// Expects maximize to have run first, since currentBoundingBox starts as null.
		stage.setX(currentBoundingBox.getMinX());
		stage.setY(currentBoundingBox.getMinY());
		stage.setWidth(currentBoundingBox.getWidth());
		stage.setHeight(currentBoundingBox.getHeight());
		isFullScreen = false;
	}
}
