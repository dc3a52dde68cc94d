/*
 * Command-line editing on top of the shared behavior. Typed and pasted text is inserted at the
 * caret, the offset where the current command started is remembered, and Enter sends the text
 * typed since then to the pane. Caret moves, backspace, Ctrl+A, Ctrl+U and Ctrl+W stay within the
 * region after that offset, and Ctrl+C triggers a reconnection.
 */
package com.prirarix.pctool.toolkit.bridge.ui.component.shell;

import com.prirarix.pctool.common.util.misc.ThreadUtils;

import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 统一管理键盘快捷键
 */
public class CmdShellPaneBehavior extends AbstractShellPaneBehavior {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdShellPane.class);

    /**
     * Start offset of the current command; 0 means nothing has been typed since the last Enter,
     * and most hooks then do nothing.
     */
    private int startInputIndex = 0;

    public CmdShellPaneBehavior(CmdShellPane shellPane) {
        super(shellPane);
    }

    @Override
    void ctrlC() {
        // Failures during reconnection are logged, not passed back to the key handler.
        ThreadUtils.run(() -> {
            try {
                System.out.println("cmd准备重连");
                shellPane.reconnection();
                System.out.println("cmd重连成功");
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        });
    }

    @Override
    void ctrlV() {
        // 暂不处理
    }

    @Override
    void up() {
        // 上下键不做处理
    }

    @Override
    void down() {
        // 上下键不做处理
    }

    @Override
    void left(KeyEvent ignore) {
        if (startInputIndex == 0)
            return;
        // The caret never moves left of the command start; with start 50 and caret 50 it stays
        // put.
        if (view.getCaretPosition() - 1 >= startInputIndex) {
            view.displaceCaret(view.getCaretPosition() - 1);
        }
    }

    @Override
    void right(KeyEvent ignore) {
        // The caret moves right up to the end of the text; at caret == length it stays.
        boolean outbound = view.getCaretPosition() + 1 <= view.getLength();
        if (outbound) {
            view.displaceCaret(view.getCaretPosition() + 1);
        }
    }

    @Override
    void inputDataHandler(String text) {
        if (startInputIndex == 0) {
            // The first input after Enter records the current text length as the command start,
            // e.g. output ending at offset 80 gives start 80.
            startInputIndex = view.getLength();
        }
        view.insertText(view.getCaretPosition(), text);
    }

    @Override
    void backspace(KeyEvent event) {
        if (startInputIndex == 0)
            return;
        if (view.getCaretPosition() - 1 >= startInputIndex) {
            view.deletePreviousChar();
        }
    }

    @Override
    void enter(KeyEvent event) {
        if (startInputIndex != 0) {
            view.appendText("\n");
            // The command includes the newline just appended, e.g. "ls\n"; an extra "\n" follows,
            // and only that "\n" is sent when nothing was typed.
            String command = view.getText(startInputIndex, view.getLength());
            shellPane.send(command);
        }
        shellPane.send("\n");
        startInputIndex = 0;
    }

    @Override
    void ctrlA() {
        if (startInputIndex == 0)
            return;
        view.displaceCaret(startInputIndex);
    }

    @Override
    void ctrlE() {
        view.displaceCaret(view.getLength());
    }

    @Override
    void ctrlW() {
        int end = view.getCaretPosition();
        if (startInputIndex == 0)
            return;
        if (end <= startInputIndex)
            return;
        view.selectWord();
        // Distance from the selected word's start back to the caret; a single character, such as a
        // separator, is deleted and the method recurses so the word before it also goes.
        int length = end - view.getSelection().getStart();
        if (length == 0)
            return;
        if (length == 1) {
            view.deleteText(view.getSelection().getStart(), end);
            ctrlW();
        } else {
            view.deleteText(view.getSelection().getStart(), end);
        }
    }

    @Override
    void ctrlU() {
        if (startInputIndex == 0)
            return;
        // Removes the text from the command start up to the caret; text after the caret stays.
        view.deleteText(startInputIndex, view.getCaretPosition());
    }
}
