package com.prirarix.pctool.toolkit.bridge.ui.component.shell;

import com.prirarix.pctool.common.util.fx.ClipboardUtils;

import javafx.scene.input.KeyEvent;

/**
 * VT100终端的按键绑定<br>
 */
public class VT100ShellPaneBehavior extends AbstractShellPaneBehavior {

    private VT100ShellPane vt100ShellPane;

    /**
     * 构造器
     *
     * @param shellPane
     */
    public VT100ShellPaneBehavior(VT100ShellPane shellPane) {
        super(shellPane);
        this.vt100ShellPane = shellPane;
    }

    /**
     * 上翻
     */
    @Override
    void up() {
        shellPane.send("\u001b[A");
    }

    /**
     * 下翻
     */
    @Override
    void down() {
        shellPane.send("\u001b[B");
    }

    /**
     * 左/右都由vt自行控制
     *
     * @param ignore 事件源
     */
    @Override
    void left(KeyEvent ignore) {
        shellPane.leftKeyHandle();
    }

    /**
     * 左/右都由vt自行控制
     *
     * @param ignore 事件源
     */
    @Override
    void right(KeyEvent ignore) {
        shellPane.rightKeyHandle();
    }

    @Override
    void paste() {
        vt100ShellPane.setLoginEnd(true);
        // 获取系统剪贴板的文本并发送
        String text = ClipboardUtils.getSysClipboardString();
        shellPane.send(text);
    }

    /**
     * vt100协议<br>
     * <code>ctrl+c</code>键表示退出当前正在运行的任务
     */
    @Override
    void ctrlC() {
        if (shellPane.getArea().getSelectedText().length() != 0) {
            ClipboardUtils.setString(shellPane.getArea().getSelectedText());
            // 移动光标到末尾
            shellPane.getArea().moveTo(shellPane.getArea().getLength());
            return;
        }
        shellPane.send("\u0003");
    }

    /**
     * vt100协议<br>
     * 发送 ctrl + v 控制符
     */
    @Override
    void ctrlV() {
        shellPane.send("\u0016");
    }

    /**
     * 输入数据
     *
     * @param text 输入的文本
     */
    @Override
    void inputDataHandler(String text) {
        vt100ShellPane.setLoginEnd(true);
        shellPane.send(text);
    }

    /**
     * vt100协议<br>
     * 输入退格
     *
     * @param ignore 事件源
     */
    @Override
    void backspace(KeyEvent ignore) {
        shellPane.send("\b");
    }

    /**
     * vt100协议<br>
     * 换行<br>
     * 此方法等同于”回车“
     *
     * @param ignore 事件源
     */
    @Override
    void enter(KeyEvent ignore) {
        shellPane.send("\r\n");
        // 移动光标到末尾
        shellPane.getArea().moveTo(shellPane.getArea().getLength());
    }

    /**
     * vt100协议<br>
     * ctrl+A<br>
     * 光标回到行首 onHome ---> control key 0x1
     *
     */
    @Override
    void ctrlA() {
        vt100ShellPane.caretPositionToStart();
    }

    /**
     * ctrl + w<br>
     * 删除光标前的一个词
     */
    @Override
    void ctrlW() {
        vt100ShellPane.deleteBeforeWord();
    }

    /**
     * vt100协议<br>
     * ctrl + E <br>
     * 光标回到行尾
     *
     */
    @Override
    void ctrlE() {
        vt100ShellPane.caretPositionToEnd();
    }

    /**
     * ctrl + u<br>
     * 删除光标前的整行文本
     */
    @Override
    void ctrlU() {
        vt100ShellPane.deleteBeforeLineText();
    }
}
