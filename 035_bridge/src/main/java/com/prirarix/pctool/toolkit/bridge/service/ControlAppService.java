/*
 * Opens the bridge tool from the host application. start does nothing unless the online check
 * passes. A user who is not logged in is sent to the agent launcher. A logged-in user gets a
 * single controller window: a stage that is already showing is brought forward and de-iconified.
 * Otherwise a new 880x580 workbench stage is built, published into the Eclipse context as
 * bridgeWorkbench and bridgeStage, given its first page and shown. After show, initListener wires
 * up the close request and a logout subscription. Because the class is a singleton, bridgeStage is
 * the one shared window reference, and it is cleared to null on close.
 */
package com.prirarix.pctool.toolkit.bridge.service;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.service.AppService;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.worbench.Workbench;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.lang.SystemExt;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;
import com.prirarix.pctool.toolkit.bridge.ui.controller.ConsoleMainController;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class ControlAppService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ControlAppService.class);
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    @Inject
    private AppService appService;
    @Inject
    private BridgeStatService statService;
    @Inject
    private IEclipseContext context;
    @Inject
    private Stage primaryStage;
    @Inject
    private UserService userService;
    @Inject
    private IEventBroker eventBroker;
    @Inject
    private AgentAppService agentAppService;

    private Stage bridgeStage;
    /**
     * Static so that the next window can unsubscribe the previous handler before it registers its
     * own; this leaves one handler from initListener subscribed.
     */
    private static EventHandler userLoginoutHandler;

    public void start() {
        if (!NetUtils.verfyOnlineTips()) {
            return;
        } else if (!userService.isLogin()) {
            // The primary stage's scene root is cast to StackPane to serve as the dialog parent,
            // so that root must be a StackPane.
            agentAppService.start((StackPane) primaryStage.getScene().getRoot());
            statService.hints("role-choose-page/open-agent-btn", "工具箱页/点击打开代理端");
        } else {
            statService.hints("control-app/start", "控制端app/启动控制端");
            if (bridgeStage != null && bridgeStage.isShowing()) {
                bridgeStage.toFront();
                bridgeStage.setIconified(false);
            } else {
                bridgeStage = new Stage();
                Workbench workbench = new Workbench(bridgeStage);
                workbench.setSize(880.0D, 580.0D, 880.0D, 580.0D);
                context.set("bridgeWorkbench", workbench);
                Scene scene = new Scene(workbench);
                scene.setFill(Color.TRANSPARENT);
                CssLoaderUtils.addDefaultStyle(scene.getStylesheets());
                scene.getStylesheets().add(ControlAppService.class.getResource("/css/bridge-main.css").toExternalForm());
                bridgeStage.setScene(scene);
                bridgeStage.setTitle("小锐云桥");
                context.set("bridgeStage", bridgeStage);
                // Chooses the first page from the stored agreement preference before the stage is
                // shown.
                this.userAgreementHandle(workbench);
                bridgeStage.show();
                this.initListener();
            }
        }
    }

    private void initListener() {
        // Closing disconnects every session of the controller found in the context, then drops the
        // stage reference so that the next start builds a fresh window.
        this.bridgeStage.setOnCloseRequest((event) -> {
            statService.hints("control-app/close", "控制端app/关闭控制端");
            ConsoleMainController controller = (ConsoleMainController)context.get(ConsoleMainController.class);
            if (controller != null) {
                controller.disconnectAll();
            }

            bridgeStage.close();
            bridgeStage = null;
            SystemExt.gc();
        });
        // Removes the handler registered by the previous window before replacing the static
        // reference.
        eventBroker.unsubscribe(userLoginoutHandler);
        userLoginoutHandler = new EventHandler() {
            public void handleEvent(org.osgi.service.event.Event event) {
                // Reacts only to the logout value of the event's data property, and only while
                // this window is showing.
                if (event.getProperty("org.eclipse.e4.data").equals("userLoginOutSuccess") && bridgeStage != null
                        && bridgeStage.isShowing()) {
                    JFXAlert<Void> exitDialog = (new Dialog(bridgeStage)).infoWithCallback("退出提示", "用户已退出登陆，确定后关闭云桥！", (alert) -> {
                        alert.close();
                    });
                    // Dismissing the notice clears the stored agreement, so the next start shows
                    // the agreement page again. It then fires a close request so that the normal
                    // close handler disconnects sessions and clears the stage.
                    exitDialog.setOnCloseRequest((dialogEvent) -> {
                        PreferenceUtils.remove("bridge", "user_agreement");
                        bridgeStage.fireEvent(new WindowEvent(bridgeStage, WindowEvent.WINDOW_CLOSE_REQUEST));
                    });
                }

            }
        };
        eventBroker.subscribe("eventbus/userLogin", userLoginoutHandler);
    }

    private void userAgreementHandle(Workbench workbench) {
        // Any non-blank stored value counts as accepted and leads to role choice; a blank or
        // missing value shows the agreement page.
        String userAgreement = PreferenceUtils.get("bridge", "user_agreement");
        StackPane roleChoosePane;
        if (StringUtils.isNotBlank(userAgreement)) {
            roleChoosePane = FxmlLoaderUtils.load(this.loader, "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/role-choose.fxml");
            workbench.setPage(roleChoosePane);
        } else {
            roleChoosePane = FxmlLoaderUtils.load(this.loader, "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/user-agreement.fxml");
            workbench.setPage(roleChoosePane);
        }

    }
}
