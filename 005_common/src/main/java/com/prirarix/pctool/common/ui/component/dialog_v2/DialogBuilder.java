/*
 * Collects dialog settings in mutable fields with defaults, and build passes the whole builder to
 * the Dialog constructor. The parent pane must be given to the constructor; every other option has
 * a plain void setter, so the calls are not chained. The callback types come from Dialog and
 * receive the JFXAlert: by default, yes and close close it and show does nothing. Nothing is
 * validated, so null or empty values go straight to Dialog.
 */
package com.prirarix.pctool.common.ui.component.dialog_v2;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.common.ui.component.dialog.DialogType;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

/**
 * 弹窗的构造类
 */
public class DialogBuilder {

    private StackPane parentPane = null;

    private Region regionContent = null;

    /**
     * Empty string rather than null by default, unlike loader and regionContent, which start as
     * null.
     */
    private String fxmlPath = "";

    private FXMLLoader loader = null;

    private Modality modality = Modality.WINDOW_MODAL;

    /**
     * The default yes and close handlers each just close the alert; a replacement handler must
     * close it itself if the dialog should go away.
     */
    private Dialog.CallbackWhenYes<JFXAlert<Void>> yesCallback = dialog -> dialog.close();

    private Dialog.CallbackWhenClose<JFXAlert<Void>> closeCallback = dialog -> dialog.close();

    private Dialog.CallbackWhenShowed<JFXAlert<Void>> showCallback = dialog -> {
    };

    private String title = "";

    private String textContent = "";

    private List<JFXButton> btnList = new ArrayList<JFXButton>();

    private DialogType type = DialogType.INFO;

    private boolean webviewEnable = false;

    private Task<Void> task;

    private String yesBtnText = "确定";

    private boolean hiddenBtns = false;

    /**
     * The pane given here replaces the null default, and it can still be swapped with
     * setParentPane before build is called.
     */
    public DialogBuilder(StackPane parentPane) {
        this.parentPane = parentPane;
    }

    /**
     * Each call passes this same builder object to a new Dialog, so setters called afterwards
     * change the object that every earlier Dialog was given.
     */
    public Dialog build() {
        Dialog dialog = new Dialog(this);
        return dialog;
    }

    public StackPane getParentPane() {
        return parentPane;
    }

    public void setParentPane(StackPane parentPane) {
        this.parentPane = parentPane;
    }

    public Region getRegionContent() {
        return regionContent;
    }

    public void setRegionContent(Region regionContent) {
        this.regionContent = regionContent;
    }

    public String getFxmlPath() {
        return fxmlPath;
    }

    public void setFxmlPath(String fxmlPath) {
        this.fxmlPath = fxmlPath;
    }

    public FXMLLoader getLoader() {
        return loader;
    }

    public void setLoader(FXMLLoader loader) {
        this.loader = loader;
    }

    public Modality getModality() {
        return modality;
    }

    public void setModality(Modality modality) {
        this.modality = modality;
    }


    public Dialog.CallbackWhenYes<JFXAlert<Void>> getYesCallback() {
        return yesCallback;
    }

    public void setYesCallback(Dialog.CallbackWhenYes<JFXAlert<Void>> yesCallback) {
        this.yesCallback = yesCallback;
    }

    public Dialog.CallbackWhenClose<JFXAlert<Void>> getCloseCallback() {
        return closeCallback;
    }

    public void setCloseCallback(Dialog.CallbackWhenClose<JFXAlert<Void>> closeCallback) {
        this.closeCallback = closeCallback;
    }

    public Dialog.CallbackWhenShowed<JFXAlert<Void>> getShowCallback() {
        return showCallback;
    }

    public void setShowCallback(Dialog.CallbackWhenShowed<JFXAlert<Void>> showCallback) {
        this.showCallback = showCallback;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    /**
     * Returns the live list rather than a copy, so buttons can be added to it directly before
     * build.
     */
    public List<JFXButton> getBtnList() {
        return btnList;
    }

    /**
     * Stores the caller's list by reference, so later changes the caller makes to it show through
     * here.
     */
    public void setBtnList(List<JFXButton> btnList) {
        this.btnList = btnList;
    }

    public DialogType getType() {
        return type;
    }

    public void setType(DialogType type) {
        this.type = type;
    }

    public boolean isWebviewEnable() {
        return webviewEnable;
    }

    public void setWebviewEnable(boolean webviewEnable) {
        this.webviewEnable = webviewEnable;
    }

    public Task<Void> getTask() {
        return task;
    }

    public void setTask(Task<Void> task) {
        this.task = task;
    }

    public String getYesBtnText() {
        return yesBtnText;
    }

    public void setYesBtnText(String yesBtnText) {
        this.yesBtnText = yesBtnText;
    }

    public boolean isHiddenBtns() {
        return hiddenBtns;
    }

    public void setHiddenBtns(boolean hiddenBtns) {
        this.hiddenBtns = hiddenBtns;
    }
}
