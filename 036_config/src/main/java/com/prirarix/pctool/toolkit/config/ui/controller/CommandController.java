/*
 * Holds the text area where configuration commands are typed one per line; init fills it with a
 * sample prompt, and getCommand returns the raw typed text.
 */
package com.prirarix.pctool.toolkit.config.ui.controller;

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
        // The sample uses CRLF breaks, so the prompt shows one command per line.
        String promptText = "请输入配置命令，每一条命令使用换行分隔，如：\r\n" + "terminal length 0\r\n" + "terminal width 256\r\n"
                + "show version\r\n" + "show run\r\n" + "exit";
        commandInput.setPromptText(promptText);
    }

    /**
     * 获取配置命令
     *
     * @return String 配置命令文本
     */
    public String getCommand() {
        return commandInput.getText();
    }
}
