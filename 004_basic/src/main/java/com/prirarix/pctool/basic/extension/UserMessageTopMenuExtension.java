/*
 * Top-bar message indicator: a label whose icon shows whether the logged-in user has unread
 * messages, and whose click opens the message center. init places the no-message icon at once,
 * then starts a background refresh and subscribes to login events, so each login or logout
 * refreshes the icon again. A click opens at most one non-modal message dialog at a time, brings
 * an open one to the front instead, and records a page view.
 */
package com.prirarix.pctool.basic.extension;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.basic.service.UserMessageService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractTopMenuExtension;

import java.util.Objects;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class UserMessageTopMenuExtension extends AbstractTopMenuExtension {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserMessageTopMenuExtension.class);
    private static final String NEW_MESSAGE = "/image/message/new-message.png";
    private static final String NO_MESSAGE = "/image/message/no-message.png";

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private UserMessageService userMessageService;

    @Inject
    private UserService userService;

    @Inject
    private StatService statService;

    @Inject
    private IEventBroker eventBroker;

    private Label msgLbl;

    private JFXAlert<Void> dialog;

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public Node getNode() {
        return msgLbl;
    }

    @Override
    public void init() {
        msgLbl = new Label();
        msgLbl.setTooltip(new Tooltip("消息中心"));
        msgLbl.setCursor(Cursor.HAND);

        // Placeholder until updateIcon, which runs in the background, decides the real icon.
        ImageView imageView = new ImageView(NO_MESSAGE);
        imageView.setFitHeight(16);
        imageView.setPreserveRatio(true);

        msgLbl.setGraphic(imageView);

        updateIcon();
        initListener();
    }

    public void updateIcon() {
        ThreadUtils.run(() -> {
            // When offline the task returns and the current icon stays as it is.
            if (!NetUtils.updateNetStaus()) {
                return;
            }

            String imagePath = "";

            // 稍作等待后再读取登录状态
            ThreadUtils.sleep(1000);
            // The new-message icon needs both a logged-in user and unread messages; every other
            // case, including a logged-out user, gets the no-message icon.
            if (userService.isLogin() && userMessageService.hasUnread()) {
                imagePath = NEW_MESSAGE;
            } else {
                imagePath = NO_MESSAGE;
            }
            String finalImagePath = imagePath;
            
            // The graphic is replaced on the JavaFX thread, with the same 16-pixel height and
            // preserved ratio as the initial icon.
            Platform.runLater(() -> {
                ImageView imageView = new ImageView(finalImagePath);
                imageView.setFitHeight(16);
                imageView.setPreserveRatio(true);
                msgLbl.setGraphic(imageView);
            });
        });
    }


    public void initListener() {
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                   // Any event on the userLogin topic triggers a refresh, whatever its payload.
                   updateIcon();
            }

        };
        eventBroker.subscribe("eventbus/userLogin", eventHandler);
    }

    @Override
    public void action(StackPane contentPane, IEclipseContext context) {
        // Nothing opens when verfyOnlineTips returns false.
        if (!NetUtils.verfyOnlineTips()) {
            return;
        }

        // A new dialog is built when none exists or the last one was closed; Modality.NONE leaves
        // the main window usable while it is open.
        if (Objects.isNull(dialog) || !dialog.isShowing()) {
            dialog = DialogUtils.openWithFxml(loader, "消息中心", "platform:/plugin/com.prirarix.pctool.basic/fxml/user-message.fxml", Modality.NONE);
            dialog.show();
        } else {
            // An open dialog is reused by raising its window instead of loading the FXML again;
            // the page view below is recorded in both cases.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.toFront();
        }
        
        statService.pv("pctool/com.prirarix.pctool.basic/message-center", "用户打开消息中心页面");
    }
}
