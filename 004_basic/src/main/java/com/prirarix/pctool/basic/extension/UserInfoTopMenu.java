/*
 * Top-bar user widget: init builds an HBox whose name label and icon color are bound to one shared
 * UserVo, fills it from the stored login user, then checks the machine and the account and
 * subscribes to login events. Later changes to what the widget shows are made by writing into that
 * UserVo. The account checks run on a background thread and return to the JavaFX thread before
 * showing dialogs or sending events. A click hands the widget and the UserVo to the first login
 * extension that validates.
 */
package com.prirarix.pctool.basic.extension;

import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.basic.extensionpoint.AbstractLoginExtension;
import com.prirarix.pctool.basic.extensionpoint.LoginExtensionService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.HttpClientUtils;
import com.prirarix.pctool.common.util.runtime.ComputeUniqueCodeUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractTopMenuExtension;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class UserInfoTopMenu extends AbstractTopMenuExtension {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserInfoTopMenu.class);

    @Inject
    private UserService userService;

    @Inject
    private LoginExtensionService loginExtensionService;
    @Inject
    private IEventBroker eventBroker;
    @Inject
    private UsoLoginExtension usoLoginExtension;

    /**
     * Shared by the bound labels, the event handler and the login extensions; it is never
     * reassigned and only its contents change, so the bindings made in init stay attached.
     */
    private UserVo userVo = new UserVo();

    private HBox userHbox;

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public Node getNode() {
        return userHbox;

    }

    @Override
    public void init() {
        userHbox = new HBox();
        userHbox.setSpacing(5);
        userHbox.setAlignment(Pos.CENTER_LEFT);
        userHbox.setCursor(Cursor.HAND);
        userHbox.setId("userBox");

        Label nameLbl = new Label();
        nameLbl.setFont(new Font(new CssLoaderUtils().getFontFamily(), 14));
        nameLbl.textProperty().bind(userVo.userNameProperty());
        userHbox.getChildren().add(nameLbl);

        Label userIcon = new Label("\uf007");
        userIcon.textFillProperty().bind(userVo.userBtnColorProperty());
        userHbox.getChildren().add(userIcon);

        User user = userService.getLoginUserOrDefault();
        // Only a user with a non-blank id is copied in and colored green; the login event handler
        // below applies the same green.
        if (StringUtils.isNotBlank(user.getUserId())) {
            VoUtils.toUserVo(this.userVo, user);
            this.userVo.setUserBtnColor(Color.web("#65C15D"));
        }

        userValidate();
        loginEventListener();
    }

    private void userValidate() {
        User user = userService.getLoginUserOrDefault();
        // When the stored machine info does not match, it is saved again with true, and any
        // logged-in user is logged out, cleared from the UserVo and told so in an info dialog.
        if (!checkMacPhysicInfo()) {
            SystemUtils.getAndSaveMacPhysicInfo(true);
            if (StringUtils.isNotBlank(user.getUserId())) {
                userService.resetUserLoginStatus();
                VoUtils.toUserVo(userVo, new UserVo());
                DialogUtils.info("检测到当前机器无注册信息，已注销【" + user.getUserName() + "】用户！");
            }
        }

        originalEngineerValidation(user);
    }

    private void originalEngineerValidation(User user) {
        // Everything in this task runs on a worker thread; UI work and event sends are wrapped in
        // Platform.runLater.
        ThreadUtils.run(() -> {
            // Returning here ends the whole task, so logged-out and non-engineer users also skip
            // the timeout check further down.
            if (StringUtils.isBlank(user.getUserId()) || !UserType.ORIGINAL_ENGINEER.equals(user.getUserType())) {
                return;
            }

            try {
                String response = HttpClientUtils.get(CommonProperties.BASE_URL + "/anno/api/pctool/user/get-working-state" + "?userId="
                        + user.getUserId());
                // The server answer is compared as exact text: "true" refreshes the modified date
                // and saves the user, "false" opens the login dialog, resets the login status and
                // broadcasts a logout, and any other text changes nothing.
                if (response.equals("true")) {
                    user.setModifedDate(new Date());
                    userService.saveOrUpdateUser(user);
                } else if (response.equals("false")) {
                    Platform.runLater(() -> {
                        LoginDialogUtils.showLoginDialogWithMsg(primaryStage, "当前登录账户【" + user.getUserName() + "】员工已离职，请重新登录！");
                        userService.resetUserLoginStatus();
                        eventBroker.send("eventbus/userLogin", "userLoginOutSuccess");
                    });
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            }

            // A non-null result gets a login dialog naming that user and a logout broadcast;
            // unlike the "false" branch above, the login status is not reset here.
            User timeoutUser = userService.selectTimeOutUser();
            if (timeoutUser != null) {
                Platform.runLater(() -> {
                    LoginDialogUtils.showLoginDialogWithMsg(primaryStage, "当前登录账户【" + timeoutUser.getUserName() + "】已过期，请重新登录！");
                    eventBroker.send("eventbus/userLogin", "userLoginOutSuccess");
                });
            }
        });
    }

    private boolean checkMacPhysicInfo() {
        // Reads the machine info with false, unlike the true passed in userValidate's mismatch
        // branch, and asks ComputeUniqueCodeUtils whether it matches.
        String physicInfo = SystemUtils.getAndSaveMacPhysicInfo(false);
        boolean euqals = ComputeUniqueCodeUtils.equals(physicInfo);
        return euqals;
    }

    @Override
    public void action(StackPane contentPane, IEclipseContext context) {
        // The injected UsoLoginExtension is appended after the registered extensions, and the loop
        // stops at the first one whose validate returns true; since that extension's validate
        // returns true, a click reaches it whenever no earlier extension accepts.
        List<AbstractLoginExtension> loginExtensionList = loginExtensionService.getExtensions();
        loginExtensionList.add(usoLoginExtension);
        for (AbstractLoginExtension extension : loginExtensionList) {

            boolean result = extension.validate();
            if (result) {
                extension.trigger(userHbox, userVo);
                return;
            }
        }
    }

    protected void loginEventListener() {
        EventHandler userLoginHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                // The topic carries either the text userLoginOutSuccess, which clears the UserVo,
                // or a UserVo whose properties are copied in, with the button turned green.
                if (event.getProperty("org.eclipse.e4.data").equals("userLoginOutSuccess")) {
                    BeanUtilsExt.copyProperties(UserInfoTopMenu.this.userVo, new UserVo());
                } else {
                    UserVo data = (UserVo) event.getProperty("org.eclipse.e4.data");
                    BeanUtilsExt.copyProperties(userVo, data);
                    userVo.setUserBtnColor(Color.web("#65C15D"));
                }
            }

        };
        eventBroker.subscribe("eventbus/userLogin", userLoginHandler);

    }

}
