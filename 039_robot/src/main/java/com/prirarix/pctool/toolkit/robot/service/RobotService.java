/*
 * Builds an embedded Chrome web view that loads the robot mobile page inside an 880 by 580
 * StackPane. It also hands any pending external link to the desktop browser after a page load
 * finishes. The externalUrl field is shared between showRobot and the load listener. showRobot
 * clears it, and the listener opens it and clears it again after each successful load while it is
 * non-blank.
 */
package com.prirarix.pctool.toolkit.robot.service;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class RobotService {
	private static final Logger LOGGER = LoggerFactory.getLogger(RobotService.class);

	@Inject
	private StatService statService;

	private String externalUrl = "";

	private static final String ROBOT_HOST = "https://robot-service.example:8451";

	private static final String ROBOT_URI_SUFFIX = "/robot/mobile/index.html";

	public StackPane showRobot() {

		String reqUrl = ROBOT_HOST + ROBOT_URI_SUFFIX;
		StackPane pane = new StackPane();

		// Clearing the field here stops a link left over from an earlier view from being opened by
		// the new view's first successful load.
		externalUrl = "";

		ChromeWebView webView = WebViewFactory.getWebView();

		ChromeWebEngine webEngine = webView.getEngine();
		webEngine.load(reqUrl);
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

			@Override
			public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState,
					Worker.State newState) {
				// Only SUCCEEDED triggers the handoff. Failed or cancelled loads leave externalUrl
				// pending for a later load.
				if (Worker.State.SUCCEEDED == newState && StringUtils.isNotBlank(externalUrl)) {
					try {
						// Each percent sign not followed by two hex digits becomes %25, so the URI
						// constructor does not reject it. For example, "a%zz" becomes "a%25zz",
						// while "%2F" stays the same.
						DesktopUtils.browse(new URI(externalUrl.replaceAll("(?i)%(?![\\da-f]{2})", "%25")));
					} catch (URISyntaxException e) {
						LOGGER.error("", e);
					}
					// The field is cleared even after a URISyntaxException, so a bad link is
					// attempted only once.
					externalUrl = "";
				}
			}
		});
		pane.getChildren().add(webView);
		pane.setPrefSize(880, 580); // 设置对话框长度和宽度
		pane.setPadding(new Insets(0, 0, 0, 0));

		return pane;
	}
}
