/*
 * Measures a string's width from the layout bounds of a standalone Text node after applying CSS to
 * it.
 */
package com.prirarix.pctool.common.util.fx;

import javafx.scene.text.Text;

/**
 * 文本测量工具
 * 
 *
 */
public class MeasureTextUtils {

    /**
     * 测量文本宽度
     * 
     * @param text
     * @return
     */
    public static double measureWidth(String text) {
        Text node = new Text(text);
        node.applyCss();
        double width = node.getLayoutBounds().getWidth();
        return width;
    }
}
