/*
 * Carries one dialog's input and output between Java and the dialog pages. The two argument
 * constructors fill either message-box fields or prompt fields and set dialogType to message or
 * prompt. The result fields are filled later by CrtDialog's callbacks. The no-argument constructor
 * and setters let CrtDialog.opens build instances by JSON round trip, in which case dialogType
 * comes from the incoming data.
 */
package com.prirarix.pctool.plugins.toolkit.inspect.context;

import java.io.Serializable;

class DialogInfo implements Serializable {
    private String message;
    private String title;
    /**
     * Nullable; messagebox passes it through unchanged, and the prompt constructor leaves it null.
     */
    private Integer type;
    private boolean isPassword;
    private String defaultInputText;
    /**
     * Stays 0 unless a command click in a message box sets it.
     */
    private int resultInt;
    /**
     * Filled only by CrtDialog.clickOk; null means no OK was given.
     */
    private String resultText;
    private String dialogType;

    public DialogInfo() {
    }

    //这是用来弹出messagebox的构造函数
    public DialogInfo(String message, String title, Integer type) {
        this.message = message;
        this.title = title;
        this.type = type;
        this.dialogType = "message";
    }

    //这是用来弹出prompt输入框的构造函数
    public DialogInfo(String message, String title, boolean isPassword, String defaultInputText) {
        this.message = message;
        this.title = title;
        this.isPassword = isPassword;
        this.defaultInputText = defaultInputText;
        this.dialogType = "prompt";
    }

    // Getter和Setter方法
    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public Integer getType() {
        return type;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public String getDefaultInputText() {
        return defaultInputText;
    }

    public int getResultInt() {
        return resultInt;
    }

    public String getResultText() {
        return resultText;
    }

    public String getDialogType() {
        return dialogType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setPassword(boolean isPassword) {
        this.isPassword = isPassword;
    }

    public void setDefaultInputText(String defaultInputText) {
        this.defaultInputText = defaultInputText;
    }

    public void setResultInt(int resultInt) {
        this.resultInt = resultInt;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

}
