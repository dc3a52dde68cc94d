/*
 * Backs a preferences form. initialize copies the stored debug and plugin-update switches and four
 * numeric settings into the controls. validation checks the form through ValidatorUtils, and apply
 * writes the controls back under fixed preference keys. apply stores the text fields' raw text
 * unchecked, so callers should call validation before it.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXCheckBox;
import com.prirarix.pctool.common.ui.component.textfield.MaskTextField;
import com.prirarix.pctool.common.util.fx.ValidatorUtils;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemPreferenceController implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemPreferenceController.class);

    @FXML
    private StackPane mainPane;
    @FXML
    private JFXCheckBox eclipseDebugCheckBox;
    @FXML
    private JFXCheckBox pluginUpdateCheckBox;
    @FXML
    private MaskTextField testThreadTextField; // 批量测试连接最大并发数
    @FXML
    private MaskTextField testConcurrentPeriodTextField; // 批量测试连接并发周期
    @FXML
    private MaskTextField collectThreadTextField; // 采集基线阀值
    @FXML
    private MaskTextField ruleThreadTextField; // 规则分析阀值

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // initUi is empty, so loading the stored values is the only work done when the view loads.
        initUi();
        initData();
    }

    /**
     * 初始化布局
     */
    private void initUi() {

    }

    /**
     * 同步数据
     */
    private void initData() {
        this.eclipseDebugCheckBox.setSelected(SystemPreferenceUtils.getPctoolDebug());
        this.pluginUpdateCheckBox.setSelected(SystemPreferenceUtils.getPluginUpdate());
        // The numeric settings are shown as their decimal text via String.valueOf.
        this.testThreadTextField
                .setText(new StringBuilder(
                        String.valueOf(SystemPreferenceUtils.getTestConcurrentCount())).toString());
        this.testConcurrentPeriodTextField.setText(new StringBuilder(
                String.valueOf(SystemPreferenceUtils.getTestConcurrentPeriod())).toString());
        this.collectThreadTextField
                .setText(new StringBuilder(
                        String.valueOf(SystemPreferenceUtils.getCollectThreadCount())).toString());
        this.ruleThreadTextField.setText(
                new StringBuilder(String.valueOf(SystemPreferenceUtils.getRuleThreadCount()))
                        .toString());
    }

    /**
     * 校验
     * 
     * @return true：校验通过 false：校验失败
     */
    public boolean validation() {
        // Validates everything under mainPane, so the validators attached to the fields inside it
        // decide the result.
        final boolean validateResult = ValidatorUtils.validateForm(mainPane);
        return validateResult;
    }

    /**
     * 保存配置
     */
    public void apply() {
        // The two switches are stored as booleans with putAsBoolean, and the four counts as the
        // unparsed field text with putAsString.
        SystemPreferenceUtils.putAsBoolean("pctool.debug",
                this.eclipseDebugCheckBox.isSelected());
        SystemPreferenceUtils.putAsBoolean("pctool.basic.plugin.update",
                this.pluginUpdateCheckBox.isSelected());
        SystemPreferenceUtils.putAsString("pctool.basic.connectTestConcurrentNumbers",
                this.testThreadTextField.getText());
        SystemPreferenceUtils.putAsString("pctool.basic.connectTestConcurrentPeriod",
                this.testConcurrentPeriodTextField.getText());
        SystemPreferenceUtils.putAsString("pctool.inspect.collectThread",
                this.collectThreadTextField.getText());
        SystemPreferenceUtils.putAsString("pctool.inspect.ruleThread",
                this.ruleThreadTextField.getText());
    }
}
