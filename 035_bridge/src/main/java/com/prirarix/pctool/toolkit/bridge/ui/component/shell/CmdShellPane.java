/*
 * Command-line shell pane that connects through the inherited connect2Ssh, appends received text
 * unchanged to its area, and replaces the area's key handling with a CmdShellPaneBehavior.
 * connection turns any failure into a PctoolException after clearing isConnected, while
 * reconnection lets exceptions propagate.
 */
package com.prirarix.pctool.toolkit.bridge.ui.component.shell;

import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;

import java.io.File;

import javafx.application.Platform;
import javafx.event.Event;

import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdShellPane extends AbstractShellPane {

    public CmdShellPane(ConnectBean connectBean, File logFile) {
        super(connectBean, logFile);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdShellPane.class);

    @Override
    public void connection() throws PctoolException {
        try {
            // The status line is posted with Platform.runLater, so the area is changed on the FX
            // application thread whichever thread calls connection.
            Platform.runLater(() -> getArea().appendNewLineText("正在连接... "));
            // 连接shell
            connect2Ssh();
            // 已连接
            isConnected.set(true);
        } catch (Exception e) {
            // Only the log keeps the cause; the caller receives a new exception with a fixed
            // message.
            LOGGER.error("", e);
            // 连接关闭
            isConnected.set(false);
            // 抛出异常
            throw new PctoolException("设备连接失败");
        }

    }

    @Override
    public void reconnection() throws Exception {
        // Incoming data is held back while the session is replaced; the flag is cleared
        // afterwards, even when an exception is thrown.
        this.stopReceiveData = true;
        try {
            // 断开连接
            disconnectSsh();
            // 重新连接
            connect2Ssh();
        } finally {
            this.stopReceiveData = false;
        }
    }

    @Override
    void appendTextHandler(String text) {
        getArea().appendText(text);
    }

    @Override
    void resetBehavior() {

        // 屏蔽默认的按键监听
        InputMap<Event> preventKey = InputMap.consume(EventPattern.anyOf(EventPattern.keyPressed()));
        // Nodes.addInputMap gives later maps precedence, so the behavior map added next handles
        // key presses first, and this map consumes the rest before the area's default handling can
        // act.
        Nodes.addInputMap(getArea(), preventKey);
        CmdShellPaneBehavior behavior = new CmdShellPaneBehavior(this);
        // 开始cmd模式，屏蔽默认监听，自定义数据收发
        Nodes.addInputMap(getArea(), VT100ShellPaneBehavior.EVENT_TEMPLATE.instantiate(behavior));

    }

}
