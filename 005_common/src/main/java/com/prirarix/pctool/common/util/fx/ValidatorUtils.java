/*
 * Validates JFoenix text and password fields found inside a StackPane, either all at once on
 * submit or one field at a time when focus leaves it. The form-wide methods collect fields by the
 * style classes .jfx-text-field and .jfx-password-field. They check text fields before password
 * fields and stop at the first field that fails, showing that field's active validator message in
 * a Dialog over the same pane. focusValidate only attaches listeners, so each call adds one more
 * listener to every field it finds.
 */
package com.prirarix.pctool.common.util.fx;

import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.base.ValidatorBase;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * @description: 表单校验
 */
public class ValidatorUtils{

    private static Pattern IP_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /**
     * 校验IP是否正确
     * @param ip
     * @return
     */
    public static boolean validateIp(String ip) {
        // A null ip makes matcher throw NullPointerException, and matches requires the whole
        // string to fit, not just a substring.
        Matcher matcher = IP_PATTERN.matcher(ip);
        if(matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * 表单验证，jfxTextField和jfxPasswordField校验
     * @param mainPane
     * @return
     */
    public static boolean validateForm(StackPane mainPane) {
        // lookupAll searches the pane and all its descendants by style class, so fields inside
        // nested containers are included.
        Set<Node> inputList = mainPane.lookupAll(".jfx-text-field");
        for(Node node : inputList){
            if(!validateForm(mainPane,node)) {
                return false;
            }
        }
        inputList = mainPane.lookupAll(".jfx-password-field");
        for(Node node : inputList){
            if(!validateForm(mainPane,node)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单个field校验
     * @param mainPane
     * @param node
     * @return
     */
    public static boolean validateForm(StackPane mainPane,Node node) {
        // 校验jfxtextField
        if(node instanceof JFXTextField) {
            JFXTextField jfxTextField =(JFXTextField)node;
            // Hidden fields pass whatever their content, and a visible field fails when its
            // validate() call returns false.
            if(jfxTextField.isVisible() && !jfxTextField.validate()) {
                ValidatorBase validator = jfxTextField.getActiveValidator();
                if(validator != null) {
                    // If validation fails with no active validator, the method still returns false
                    // but shows no dialog.
                    new Dialog(mainPane).info(validator.getMessage());
                }
                return false;
            }
        // 校验JFXPasswordField
        } else if(node instanceof JFXPasswordField) {
            JFXPasswordField jfxPasswordField = (JFXPasswordField)node;
            if(jfxPasswordField.isVisible() && !jfxPasswordField.validate()) {
                ValidatorBase validator = jfxPasswordField.getActiveValidator();
                if(validator != null) {
                    new Dialog(mainPane).info(validator.getMessage());
                }
                return false;
            }
        }
        // Nodes of any other type count as valid.
        return true;
    }

    /**
     * 为表单中的jfxTextField和jfxPasswordField注册失去焦点校验
     * @param mainPane
     */
    public static void focusValidate(StackPane mainPane) {
        Set<Node> inputList = mainPane.lookupAll(".jfx-text-field");
        for(Node node : inputList){
            focusValidate(node);
        }
        inputList = mainPane.lookupAll(".jfx-password-field");
        for(Node node : inputList){
            focusValidate(node);
        }
    }

    /**
     * input组件失去焦点后，校验input
     * @param node
     */
    public static void focusValidate(Node node) {
        // 若field为jfxTextField
        if(node instanceof JFXTextField) {
            JFXTextField jfxTextField = (JFXTextField) node;
            // Gaining focus clears the error state so the user can type without a stale message,
            // and losing focus runs the validators again.
            jfxTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    jfxTextField.resetValidation();
                } else {
                    jfxTextField.validate();
                }
            });
            // 若field为passwordField
        } else if(node instanceof JFXPasswordField) {
            JFXPasswordField jfxPasswordField = (JFXPasswordField) node;
            jfxPasswordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    jfxPasswordField.resetValidation();
                } else {
                    jfxPasswordField.validate();
                }
            });
        }
    }

}
