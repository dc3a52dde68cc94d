/*
 * Holds every option for a dialog as mutable fields with defaults, so a caller sets only what
 * differs and chains the setters, each of which returns the same instance. The settings are read
 * back through the getters. The callbacks receive the JFXAlert: by default, yes and close both
 * close it and show does nothing. No setter checks its argument, so null or empty values are
 * stored as given.
 */
package com.prirarix.pctool.common.ui.component.dialog;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

/**
 * 对话框参数
 */
public class DialogParam {

    /**
     * Evaluated once per new instance, so each DialogParam takes whatever
     * DialogUtils.getParentPane returns at the moment it is created; setParentPane overrides it
     * afterwards.
     */
    private StackPane parentPane = DialogUtils.getParentPane();

    private Region regionContent = null;

    /**
     * Starts as an empty string rather than null, while loader and regionContent start as null.
     */
    private String fxmlPath = "";

    private FXMLLoader loader = null;

    private Modality modality = Modality.WINDOW_MODAL;

    /**
     * The default yes and close handlers each just call close on the alert they receive, so a
     * replacement handler must close the alert itself if the dialog should go away.
     */
    private DialogUtils.CallbackWhenYes<JFXAlert<Void>> yesCallback = dialog -> dialog.close();

    private DialogUtils.CallbackWhenClose<JFXAlert<Void>> closeCallback = dialog -> dialog.close();

    private DialogUtils.CallbackWhenShowed<JFXAlert<Void>> showCallback = dialog -> {
    };

    private String title = "";

    private String textContent = "";

    /**
     * Each instance starts with its own empty list, so buttons added to one parameter object never
     * show up in another.
     */
    private List<JFXButton> btnList = new ArrayList<JFXButton>();

    private DialogType type = DialogType.INFO;

    private boolean webviewEnable = false;

    private Task<Void> task;

    private String yesBtnText = "确定";

    private boolean hiddenBtns = false;

    public StackPane getParentPane() {
        return parentPane;
    }

    public DialogParam setParentPane(StackPane parentPane) {
        this.parentPane = parentPane;
        return this;
    }

    public String getTextContent() {
        return textContent;
    }

    public DialogParam setTextContent(String textContent) {
        this.textContent = textContent;
        return this;
    }

    public Region getRegionContent() {
        return regionContent;
    }

    public DialogParam setRegionContent(Region regionContent) {
        this.regionContent = regionContent;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DialogParam setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogUtils.CallbackWhenYes<JFXAlert<Void>> getYesCallback() {
        return yesCallback;
    }

    public DialogParam setYesCallback(DialogUtils.CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        this.yesCallback = yesCallback;
        return this;
    }

    public Modality getModality() {
        return modality;
    }

    public DialogParam setModality(Modality modality) {
        this.modality = modality;
        return this;
    }

    public String getFxmlPath() {
        return fxmlPath;
    }

    public DialogParam setFxmlPath(String fxmlPath) {
        this.fxmlPath = fxmlPath;
        return this;
    }

    public FXMLLoader getLoader() {
        return loader;
    }

    public DialogParam setLoader(FXMLLoader loader) {
        this.loader = loader;
        return this;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding buttons to the result changes
     * this parameter object directly.
     */
    public List<JFXButton> getBtnList() {
        return btnList;
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes to that list show
     * through here.
     */
    public DialogParam setBtnList(List<JFXButton> btnList) {
        this.btnList = btnList;
        return this;
    }

    public DialogType getType() {
        return type;
    }

    public DialogParam setType(DialogType type) {
        this.type = type;
        return this;
    }

    public boolean isWebviewEnable() {
        return webviewEnable;
    }

    public DialogParam setWebviewEnable(boolean webviewEnable) {
        this.webviewEnable = webviewEnable;
        return this;
    }

    public Task<Void> getTask() {
        return task;
    }

    public DialogParam setTask(Task<Void> task) {
        this.task = task;
        return this;
    }

    public String getYesBtnText() {
        return yesBtnText;
    }

    public DialogParam setYesBtnText(String yesBtnText) {
        this.yesBtnText = yesBtnText;
        return this;
    }

    public DialogUtils.CallbackWhenClose<JFXAlert<Void>> getCloseCallback() {
        return closeCallback;
    }

    public DialogParam setCloseCallback(DialogUtils.CallbackWhenClose<JFXAlert<Void>> closeCallback) {
        this.closeCallback = closeCallback;
        return this;
    }

    public boolean isHiddenBtns() {
        return hiddenBtns;
    }

    public DialogParam setHiddenBtns(boolean hiddenBtns) {
        this.hiddenBtns = hiddenBtns;
        return this;
    }

    public DialogUtils.CallbackWhenShowed<JFXAlert<Void>> getShowCallback() {
        return showCallback;
    }

    public DialogParam setShowCallback(DialogUtils.CallbackWhenShowed<JFXAlert<Void>> showCallback) {
        this.showCallback = showCallback;
        return this;
    }
}
