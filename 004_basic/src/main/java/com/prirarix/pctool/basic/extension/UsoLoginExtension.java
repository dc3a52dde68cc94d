/*
 * Login extension that supplies a login dialog shown as a web view and a user-info popup loaded
 * from FXML, the two hooks it overrides from AbstractLoginExtension. Its validate always returns
 * true, and it reports order 2.
 */
package com.prirarix.pctool.basic.extension;

import com.jfoenix.controls.JFXPopup;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.extensionpoint.AbstractLoginExtension;
import com.prirarix.pctool.basic.ui.controller.UserInfoController;
import com.prirarix.pctool.basic.ui.dialog.UsoLoginDialog;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;

import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class UsoLoginExtension extends AbstractLoginExtension {
   
    private static final Logger LOGGER = LoggerFactory.getLogger(UsoLoginExtension.class);
    
    @Inject
    private StatService statService;

    @Override
    public int order() {
        return 2;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    protected void showUserLoginDialog() {
        // The dialog is built with the context and primary stage, injected from the same context,
        // and its dialog handle is kept in the inherited field before the application-modal web
        // view is shown.
        UsoLoginDialog userLoginDialog = new UsoLoginDialog(context,primaryStage);
        ContextInjectionFactory.inject(userLoginDialog, context);
        dialog = userLoginDialog.getDialog();
        userLoginDialog.showWebView(Modality.APPLICATION_MODAL);
    }

    @Override
    protected void showUserInfoPopup(HBox userBox, UserVo userVo) {
        try {
            StackPane userInfoPane = FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.basic" + "/fxml/user-info.fxml");
            JFXPopup userPopup = new JFXPopup(userInfoPane);
            // The popup hides when the mouse leaves the pane, except while the pointer is over the
            // #photoHbox node.
            userInfoPane.setOnMouseExited(event -> {
                HBox hBox = (HBox) userInfoPane.lookup("#photoHbox");
                if (hBox.isHover()) {
                    return;
                }
                userPopup.hide();
            });
            // Anchored to the user widget at top right, offset -20 horizontally and 20 vertically.
            userPopup.show(userBox, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -20.0, 20.0);
            // The controller is read from the same loader passed to load, and it receives the
            // UserVo only after the popup is already showing.
            UserInfoController userInfoController = (UserInfoController) loader.getController();
            userInfoController.setUserVo(userVo);
            statService.pv("pctool/com.prirarix.pctool.basic/user-info", "用户打开个人中心弹框");
        } catch (Exception ex) {
            // Any failure while loading or showing ends here with a log message; no popup opens if
            // the failure happens before show.
            LOGGER.error("加载user-info.fxml失败！");
        }

    }

}
