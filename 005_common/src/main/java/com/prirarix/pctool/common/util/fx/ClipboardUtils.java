package com.prirarix.pctool.common.util.fx;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text on the system clipboard; usable from any thread.
 */
public class ClipboardUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClipboardUtils.class);

    private ClipboardUtils() {
    }

    public static void setString(String text) {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static String getSysClipboardString() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                return (String) clipboard.getData(DataFlavor.stringFlavor);
            }
        } catch (Exception e) {
            LOGGER.error("读取剪贴板失败", e);
        }
        return "";
    }
}
