/*
 * Adds a system settings entry to the top settings menu that opens the system preference form in a
 * confirm dialog and records the use. The dialog's FXML is loaded through the injected loader, and
 * the confirm callback reads the controller back from that same loader, so both steps depend on
 * sharing one loader instance.
 */
package com.prirarix.pctool.basic.extension;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.basic.ui.controller.SystemPreferenceController;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 系统偏好菜单扩展
 * 
 */
public class PreferenceSettingMenu extends AbstractSettingMenuExtension {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceSettingMenu.class);

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private StatService statService;

    @Override
    public String getName() {
        return "系统设置";
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open() {
        DialogUtils.confirmWithFxmlAndCallback(loader, "系统配置",
                "platform:/plugin/com.prirarix.pctool.basic/fxml/system-preference.fxml", alert -> {
                    JFXAlert dialog = (JFXAlert) alert;
                    SystemPreferenceController controller = loader.getController();
                    // On confirm the form is validated first. The settings are applied and the
                    // dialog closed only when validation passes; otherwise the dialog stays open
                    // for correction.
                    if (controller.validation()) {
                        controller.apply();
                        dialog.close();
                    }
                });
        // Logs a function use under a fixed id once the dialog has been requested.
        this.statService.func("top-setting/preference", "顶部设置按钮/系统配置");
    }
}
