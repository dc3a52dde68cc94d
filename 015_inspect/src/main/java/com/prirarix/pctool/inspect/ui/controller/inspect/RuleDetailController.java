/*
 * Fills a rule-detail view from one task result and one rule result. FXML injects the labels and
 * text areas, init enlarges the suggestion title font, and update binds each field to a fixed
 * string property holding the current value.
 */
package com.prirarix.pctool.inspect.ui.controller.inspect;

import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.inspect.dto.RuleResultVo;
import com.prirarix.pctool.inspect.dto.TaskResultVo;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 规则详情内容显示
 */
@Creatable
public class RuleDetailController extends BaseFxController {

    @FXML
    private Label deviceModel;

    @FXML
    private Label ruleId;

    @FXML
    private Label ruleResultType;

    @FXML
    private Label ruleType;

    @FXML
    private Label scoreDeduction;

    @FXML
    private TextArea description;

    @FXML
    private TextArea suggestion;
    @FXML
    private Label suggestionTitleLbl;
    @FXML
    private Label rulePromptLbl;

    @Override
    public void init(URL location, ResourceBundle resources) {
        // 修改字体的大小
        Font font = Font.font("Verdana", FontWeight.EXTRA_BOLD, 25);
        // Only the suggestion title gets the 25-point extra-bold Verdana font; the other controls
        // keep their FXML styling.
        suggestionTitleLbl.setFont(font);
    }

    /**
     * 更新内容
     * 
     * @param taskResultVo
     * @param ruleResultVo
     */
    public void update(TaskResultVo taskResultVo, RuleResultVo ruleResultVo) {
        // Each field is bound only when its value is non-blank or non-null. Otherwise the control
        // keeps whatever text an earlier update left on it, because nothing unbinds here.
        if (StringUtils.isNotBlank(taskResultVo.getDeviceModel())) {
            deviceModel.textProperty().bind(new SimpleStringProperty(taskResultVo.getDeviceModel()));
        }

        if (StringUtils.isNotBlank(ruleResultVo.getRuleId())) {
            ruleId.textProperty().bind(new SimpleStringProperty(ruleResultVo.getRuleId()));
        }

        if (ruleResultVo.getRuleResultType() != null) {
            ruleResultType.textProperty().bind(new SimpleStringProperty(ruleResultVo.getRuleResultType().getText()));
        }

        if (ruleResultVo.getRuleType() != null) {
            ruleType.textProperty().bind(new SimpleStringProperty(ruleResultVo.getRuleType().getText()));
        }

        // Score deduction is bound without any check, so getScoreDeduction() must be non-null when
        // update is called.
        scoreDeduction.textProperty().bind(new SimpleStringProperty(ruleResultVo.getScoreDeduction().toString()));

        if (StringUtils.isNotBlank(ruleResultVo.getDescription())) {
            description.textProperty().bind(new SimpleStringProperty(ruleResultVo.getDescription()));
        }

        if (StringUtils.isNotBlank(ruleResultVo.getSuggestion())) {
            suggestion.textProperty().bind(new SimpleStringProperty(ruleResultVo.getSuggestion()));
        }

        String prompt = MessageFormat.format("**如果对巡检结果有疑问，请拨打4000-000-000联系【{0}】工程师咨询**",
                taskResultVo.getDeviceModel());
        // The prompt uses setText rather than a binding and is rewritten on every call. The device
        // model goes into the {0} slot even when it is blank.
        rulePromptLbl.setText(prompt);
    }
}
