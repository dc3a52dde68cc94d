/*
 * Opens one comparison dialog at a time and serves file loading and window control for the page
 * shown inside it. The open dialog is kept in an atomic reference. openTool stores it, the window
 * methods act on it, and requestClose clears it so that a later openTool can open a fresh one.
 */
package com.prirarix.pctool.plugins.toolkit.misc;

import com.google.common.collect.Lists;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.CharsetUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class CompareToolService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompareToolService.class);

    /**
     * Holds the open dialog, or null when none is recorded. It is also the owner passed to the
     * file chooser and the dialog that error messages are shown in.
     */
    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();

    public void openTool() {
        JfxUtils.runLater(() -> {
            // Returns without opening anything while a dialog is already recorded. Only
            // requestClose clears the reference again.
            CefDialog dialog = currentDialog.get();
            if (dialog != null) {
                return;
            }
            dialog = CefDialogUtils.openIframe(null,
                    false,
                    Rect.of(800, 580),
                    "设备配置对比",
                    "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/compare_tool/index.html",
                    this,
                    CefDialogUtils.PARAM_DEF_WIN_BTN,
                    true);
            currentDialog.set(dialog);
        });
    }

    @CefMethod
    public String openTextFile() {
        // Returns the file's text, or an empty string when the chooser is cancelled, the file is
        // too large or reading fails. The page therefore cannot tell these cases apart by the
        // result.
        File file = FileDialogUtils.openFileDialog("",
                "选择日志",
                Collections.singletonMap("文本文件", Lists.newArrayList("*.txt", "*.log")),
                currentDialog.get());

        if (file == null) {
            return "";
        }

        // 过大的文件不支持比较
        if (file.length() > 500 * 1024) {
            CefDialogUtils.showInnerMessage(currentDialog.get(), "请勿导入大于512KB的配置文件进行对比", "error");
            return "";
        }

        try {
            // Reads the file with the charset that CharsetUtils.getEncoding picks for it, not with
            // a fixed charset.
            return FileUtils.readFileToString(file, CharsetUtils.getEncoding(file).name());
        } catch (Exception e) {
            LOGGER.error("打开文本文件失败", e);
            return "";
        }
    }

    @CefMethod
    public void requestClose() {
        // getAndSet clears the reference before closing, so a second call finds null and does
        // nothing, and openTool can then open a new dialog.
        CefDialog dialog = currentDialog.getAndSet(null);
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @CefMethod
    public void restoreWindow() {
        // The stored CefDialog is used here through its CefWindow type. With no dialog open, the
        // call does nothing.
        CefWindow window = currentDialog.get();

        if (window != null) {
            window.restoreWindow();
        }
    }

    @CefMethod
    public void minimizedWindow() {
        CefWindow window = currentDialog.get();

        if (window != null) {
            window.minimizedWindow();
        }
    }
}
