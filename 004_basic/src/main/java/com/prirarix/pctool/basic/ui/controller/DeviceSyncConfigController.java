/*
 * Shows and saves two stored switches through DeviceSyncConfigService: automatic device sync and
 * whether account passwords are synced too. init attaches the listener first and then loads the
 * stored values. The password section is visible only while sync is on. saveConfig writes the
 * switches back, logs them and records a stat event.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXToggleButton;
import com.prirarix.pctool.basic.service.DeviceSyncConfigService;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.controller.BaseFxController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据同步controller
 */
public class DeviceSyncConfigController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSyncConfigController.class);

    @FXML
    private JFXToggleButton syncToggleBtn;
    @FXML
    private JFXToggleButton syncPasswordToggleBtn;
    @FXML
    private VBox syncPasswordVbox;
    @Inject
    private DeviceSyncConfigService syncConfigService;
    @Inject
    private StatService statService;

    @Override
    public void init(URL location, ResourceBundle resources) {
        initListener();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        boolean syncToggle = syncConfigService.getSyncToggle();
        syncToggleBtn.setSelected(syncToggle);
        // The stored password switch is read only when sync is on; otherwise the password section
        // and its toggle keep their FXML defaults.
        if (syncToggle) {
            syncPasswordVbox.setVisible(true);
            boolean syncPassword = syncConfigService.getSyncPasswordToggle();
            syncPasswordToggleBtn.setSelected(syncPassword);
        }

    }

    /**
     * 初始化事件
     */
    private void initListener() {
        // Toggling only shows or hides the password section; nothing is stored until saveConfig is
        // called.
        syncToggleBtn.setOnAction(event -> {
            if (syncToggleBtn.isSelected()) {
                syncPasswordVbox.setVisible(true);

            } else {
                syncPasswordVbox.setVisible(false);
            }
        });
    }

    /**
     * 保存数据同步配置
     */
    public void saveConfig() {
        syncConfigService.setSyncToggle(syncToggleBtn.isSelected());
        // With sync off, the stored password switch is left unchanged, so it comes back when sync
        // is turned on again.
        if (syncToggleBtn.isSelected()) {
            syncConfigService.setSyncPasswordToggle(syncPasswordToggleBtn.isSelected());
        }
        LOGGER.info("保存数据同步配置成功，开关：{}，同步账户密码：{}",
                syncToggleBtn.isSelected(), syncPasswordToggleBtn.isSelected());

        // The event id ends in "true" or "false", so the two switch states are counted separately.
        String id = "pctool/com.prirarix.pctool.basic/device-manager/auto-sync-" + syncToggleBtn.isSelected();
        statService.func(id, "用户将自动同步开关设为：" + syncToggleBtn.isSelected());
    }
}
