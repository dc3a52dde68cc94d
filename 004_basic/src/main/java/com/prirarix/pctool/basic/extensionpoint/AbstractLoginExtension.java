/*
 * Base for login extensions: trigger shows the user's info popup when the user has a non-blank id,
 * and otherwise subscribes a login listener and opens the login dialog. The listener fires once,
 * on the first login-topic event whose data is not the logout marker. It then unsubscribes itself,
 * runs successCallback and closes dialog. This class never assigns dialog, so it must be non-null
 * by the time such an event is handled.
 */
package com.prirarix.pctool.basic.extensionpoint;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.basic.dto.UserVo;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * 用户登录抽象类
 */
public abstract class AbstractLoginExtension {

    @Inject
    protected StackPane contentPane;

    @Inject
    protected IEclipseContext context;

    @Inject
    protected Stage primaryStage;

    @Inject
    protected IEventBroker eventBroker;

    @Inject
    @LocalInstance
    protected FXMLLoader loader;

    protected JFXAlert<Void> dialog;

    /**
     * The current login subscription, or null when none is active; it lets loginEventListener drop
     * an earlier handler so repeated triggers never stack subscriptions.
     */
    private EventHandler userLoginHandler;

    /**
     * Default ordering value; subclasses may override it.
     */
    protected int order() {
        return 1;
    }

    /**
     * Defaults to false; subclasses override it to report that they apply.
     */
    public boolean validate() {
        return false;
    }

    protected abstract void showUserInfoPopup(HBox userHbox, UserVo userVo);

    protected abstract void showUserLoginDialog();

    /**
     * A null or blank id takes the login path. The listener is subscribed before the dialog opens,
     * so an event published while the dialog is showing is not missed.
     */
    public void trigger(HBox userHbox, UserVo userVo) {
        if (StringUtils.isNotBlank(userVo.getId())) {
            showUserInfoPopup(userHbox, userVo);
        } else {
            loginEventListener();
            showUserLoginDialog();
        }
    }

    /**
     * Each call replaces the previous subscription; the handler removes itself once a login
     * event has been handled.
     */
    private void loginEventListener() {
        if (userLoginHandler != null) {
            eventBroker.unsubscribe(userLoginHandler);
        }
        userLoginHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                Object eventData = event.getProperty(IEventBroker.DATA);

                // 除退出登录外的登录事件：执行回调并关闭登录对话框
                if (!eventData.equals("userLoginOutSuccess")) {
                    // Unsubscribing makes the handler one-shot, and clearing the field keeps the
                    // next trigger from unsubscribing it again.
                    eventBroker.unsubscribe(this);
                    userLoginHandler = null;
                    successCallback();
                    dialog.close();
                }
            }
        };

        eventBroker.subscribe("eventbus/userLogin", userLoginHandler);
    }

    /**
     * No-op hook that runs before dialog is closed.
     */
    protected void successCallback() {
    }
}
