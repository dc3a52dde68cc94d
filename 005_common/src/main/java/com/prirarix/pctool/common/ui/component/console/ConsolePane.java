/*
 * Places a ConsoleTextArea in a virtualized scroll pane with text wrapping and keeps the text
 * bounded. After every text change, work is queued to the FX thread that trims the oldest lines
 * once the caret paragraph passes a limit. That work then scrolls the caret into view.
 */
package com.prirarix.pctool.common.ui.component.console;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

/**
 * @projectName PCTool
 * @description: 控制台面板
 */
public class ConsolePane extends BorderPane {
    /**
     * The trim is triggered by the caret's paragraph index, not by the total paragraph count.
     */
    private static final int MAX_CACHE_LINE = 100000;
    private static final int REMOVE_CACHE_LINE = 1000;
    /**
     * 控制台文本域
     */
    protected final ConsoleTextArea area = new ConsoleTextArea();
    private final VirtualizedScrollPane<InlineCssTextArea> vsPane;

    /**
     * 构造函数
     */
    public ConsolePane() {
        area.setAutoScrollOnDragDesired(true);
        area.setWrapText(true);
        area.getStylesheets().add(
                ConsolePane.class.getResource("/css/console.css").toExternalForm());
        area.requestFocus();
        vsPane = new VirtualizedScrollPane<>(area);
        VBox.setVgrow(vsPane, Priority.ALWAYS);
        setCenter(vsPane);

        area.textProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                int currentLineNumber = area.getCurrentParagraph();
                // 超过最大行数时删除最前面的行
                if (currentLineNumber > MAX_CACHE_LINE) {
                    // This is the offset where paragraph 1000 starts, so deleting 0..end removes
                    // paragraphs 0 to 999. For example, a caret at paragraph 100001 drops 1000
                    // paragraphs before the caret is moved to the end.
                    int end = area.getAbsolutePosition(REMOVE_CACHE_LINE, 0);
                    area.deleteText(0, end);
                    area.displaceCaret(area.getLength());
                }

                // Focus and viewport follow the caret after every change, so the view keeps
                // tracking the newest text.
                area.requestFocus();
                area.showParagraphInViewport(area.getCurrentParagraph());
                area.requestFollowCaret();
            });
        });
    }

    /**
     * 获取控制台台文本域
     * @return ConsoleTextArea ，控制台文本域对象
     */
    public ConsoleTextArea getArea() {
        return area;
    }


}
