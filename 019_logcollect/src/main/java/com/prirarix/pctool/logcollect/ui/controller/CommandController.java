/*
 * Provides the text area where the user types collection commands, one per line, shows an example
 * command list as its prompt, and returns the raw text through getCommand.
 */
package com.prirarix.pctool.logcollect.ui.controller;

import com.prirarix.pctool.common.ui.controller.BaseFxController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

public class CommandController extends BaseFxController {

    @FXML
    private TextArea commandInput;

    @Override
    public void init(URL location, ResourceBundle resources) {
        String promptText = "请输入采集命令，每一条采集命令使用换行分隔，如：\r\n"
            + "terminal length 0\r\n"
            + "terminal width 256\r\n"
            + "show version\r\n"
            + "show run\r\n"
            + "exit";
        commandInput.setPromptText(promptText);
    }

    public String getCommand() {
        return commandInput.getText();
    }

}
