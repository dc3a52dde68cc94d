/*
 * Shows directory, open and save dialogs, either through JavaFX choosers bound to a Stage or
 * through native Win32 calls made via JNA for a CefWindow, and also extracts file icons. The Stage
 * overloads build their choosers inside runOnUI and return the chooser's result. The CefWindow
 * overloads share one sequence: read whether the window is topmost, clear that while the dialog is
 * up, disable the web input handle, call the native dialog, then restore both in finally. Each
 * native dialog gets a hook lambda that, when the dialog initialises, brings it forward, makes it
 * topmost and moves it to the parent window's top-left corner. Native failures are logged and
 * reported as null or an empty list, the same as a cancel.
 */
package com.prirarix.pctool.framework.util.windows;

import com.prirarix.pctool.framework.jna.ComDlg32Ex;
import com.prirarix.pctool.framework.jna.Shell32Ex;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.jna.WinDefEx;
import com.prirarix.pctool.framework.jna.struct.BROWSEINFOW;
import com.prirarix.pctool.framework.jna.struct.OPENFILENAMEW;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件对话框相关功能.
 *
 */
public class FileDialogUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileDialogUtils.class);

    /**
     * Log message shared by the native dialog paths that catch an exception.
     */
    private static final String MSG_OPEN_DIALOG_FAILED = "Failed to open dialog";

    /**
     * Private constructor; the class only has static members.
     */
    private FileDialogUtils() {}

    /**
     * 打开一个目录选择对话框并等待用户选择文件夹;它将返回用户选择的目录，或者如果用户取消了对话框则返回 null.
     *
     * @param title  标题
     * @param window 用于定位在哪个窗口显示
     * @return 选择的目录, 用户取消则返回null
     */
    public static File openFolderDialog(String title, CefWindow window) {
        // The web input handle is disabled during the dialog, while the window handle is used both
        // for the topmost check and for placing the dialog.
        WinDef.HWND webInputHandle = window.getWebInputHandle();
        WinDef.HWND windowHandle = window.getWindowHandle();
        // GWL_EXSTYLE (-20) & WS_EX_TOPMOST (8)
        int windowAttrTopmostFlag =
            User32.INSTANCE.GetWindowLong(windowHandle, WinUser.GWL_EXSTYLE) & 8;
        // Masking with 8 leaves either 0 or 8, so this asks only whether the topmost bit was set.
        // The same saved value decides whether finally restores it, so a window that was not
        // topmost is never made topmost.
        if (windowAttrTopmostFlag == 8) {
            window.setTopMost(false);
        }
        try {
            // Keeps clicks and keys from reaching the page while the native dialog, which is
            // created with no owner, is open.
            User32Ex.EnableWindow(webInputHandle, false);
            return openFolderDialog0(title, windowHandle);
        } catch (Exception e) {
            LOGGER.error(MSG_OPEN_DIALOG_FAILED, e);
            return null;
        } finally {
            // Runs on success, cancel and failure alike, so input is re-enabled even when the
            // native call throws.
            User32Ex.EnableWindow(webInputHandle, true);
            if (windowAttrTopmostFlag == 8) {
                window.setTopMost(true);
            }
        }
    }

    private static File openFolderDialog0(String title, WinDef.HWND parentWindow) {
        // Binds parentWindow into the browse callback so hookFolderProc knows where to place the
        // dialog; the local keeps the callback object referenced for the whole blocking call.
        WinUser.WindowProc proc = (hWnd, uMsg, wParam, lParam) -> hookFolderProc(parentWindow, hWnd, uMsg, wParam, lParam);
        final BROWSEINFOW.ByReference info = new BROWSEINFOW.ByReference();
        // No owner is set; placement and z-order come from the callback instead.
        info.hwndOwner = null;
        info.lpszTitle = new WTypes.LPWSTR(title);
        // BIF_RETURNONLYFSDIRS | BIF_EDITBOX | BIF_NEWDIALOGSTYLE | 0x100
        info.ulFlags = new WinDef.UINT(Shell32Ex.BIF_RETURNONLYFSDIRS | Shell32Ex.BIF_EDITBOX | Shell32Ex.BIF_NEWDIALOGSTYLE | Shell32Ex.BIF_UAHINT);
        info.lpfn = proc;

        // Blocks until the user closes the dialog; a null item ID list means the user cancelled.
        Pointer pointer = Shell32Ex.SHBrowseForFolderW(info);
        if (pointer == null) {
            return null;
        }

        // Buffer of 10240 UTF-16 characters, 20480 bytes, for the converted path.
        Memory memory = new Memory(10240 * 2);
        // The native memory is released when this block exits, so the path is copied into a Java
        // String before the method returns.
        try (memory) {
            WTypes.LPWSTR pszPath = new WTypes.LPWSTR(memory);
            WinDef.BOOL ret = Shell32Ex.SHGetPathFromIDListW(pointer, pszPath);
            // A failed conversion from item ID list to path is treated like a cancel.
            if (!ret.booleanValue()) {
                return null;
            }
            return new File(pszPath.toString());
        }
    }

    /**
     * Builds a JavaFX FileChooser with one extension filter per map entry, using the key as the
     * description and the list as the patterns; filter order follows the map's iteration order,
     * which a HashMap does not define.
     */
    private static FileChooser getChoose(String fileName, String title, Map<String, List<String>> extTypeMap) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        for (Map.Entry<String, List<String>> entry : extTypeMap.entrySet()) {
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(entry.getKey(), entry.getValue()));
        }
        fileChooser.setInitialFileName(fileName);
        return fileChooser;
    }

    private static <T> T runOnUI(Supplier<T> supplier) {
        // A one-element array carries the result out of the lambda, since a captured local cannot
        // be reassigned; the unchecked cast trusts that the supplier returned a T.
        Object[] ret = new Object[1];
        JfxUtils.runAndWait(
            () -> {
                ret[0] = supplier.get();
            }
        );
        return (T) ret[0];
    }

    /**
     * 打开一个目录选择对话框并等待用户选择文件夹;它将返回用户选择的目录，或者如果用户取消了对话框则返回 null.
     *
     * @param title 标题
     * @param stage jfx的UI对象
     * @return 选择的目录, 用户取消则返回null
     */
    public static File openFolderDialog(String title, Stage stage) {
        return runOnUI(
            () -> {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setTitle(title);
                // DirectoryChooser.showDialog returns null when the user cancels.
                return directoryChooser.showDialog(stage);
            }
        );
    }

    /**
     * 打开的保存对话框.
     *
     * @param fileName 默认文件名
     * @param title    标题
     * @param stage    jfx的UI对象
     * @return 用户选择的文件;如果没有选择文件,则为空
     */
    public static File openSaveDialog(final String fileName, final String title, Stage stage) {
        return runOnUI(
            () -> {
                Map<String, List<String>> map = new HashMap<>();
                // A single catch-all filter with an empty description, so the chooser shows all
                // files.
                map.put("", Collections.singletonList("*.*"));
                return openSaveDialog(fileName, title, map, stage);
            }
        );
    }

    /**
     * 打开的保存对话框.
     *
     * @param fileName   默认文件名
     * @param title      标题
     * @param extTypeMap 文件的类型
     * @param stage      jfx的UI对象
     * @return 用户选择的文件;如果没有选择文件,则为空
     */
    public static File openSaveDialog(final String fileName, final String title, final Map<String, List<String>> extTypeMap, Stage stage) {
        return runOnUI(
            () -> {
                FileChooser fileChooser = getChoose(fileName, title, extTypeMap);
                // Same chooser setup as the open dialogs; only the show call differs.
                return fileChooser.showSaveDialog(stage);
            }
        );
    }

    /**
     * 打开的保存对话框.
     *
     * @param fileName   默认文件名
     * @param title      标题
     * @param extTypeMap 文件的类型
     * @param window     显示在哪个窗口
     * @return 用户选择的文件;如果没有选择文件,则为空
     */
    public static File openSaveDialog(final String fileName, final String title, final Map<String, List<String>> extTypeMap, CefWindow window) {
        WinDef.HWND webInputHandle = window.getWebInputHandle();
        WinDef.HWND windowHandle = window.getWindowHandle();
        // GWL_EXSTYLE (-20) & WS_EX_TOPMOST (8)
        int windowAttrTopmostFlag =
            User32.INSTANCE.GetWindowLong(windowHandle, WinUser.GWL_EXSTYLE) & 8;
        if (windowAttrTopmostFlag == 8) {
            window.setTopMost(false);
        }
        // Same topmost and input-disabling sequence as openFolderDialog; exceptions are already
        // caught inside getSaveFileName, so no catch is needed here.
        try {
            User32Ex.EnableWindow(webInputHandle, false);
            return getSaveFileName(windowHandle, fileName, title, extTypeMap);
        } finally {
            User32Ex.EnableWindow(webInputHandle, true);
            if (windowAttrTopmostFlag == 8) {
                window.setTopMost(true);
            }
        }
    }

    /**
     * 打开文件对话框.
     *
     * @param fileName   默认文件名
     * @param title      标题
     * @param extTypeMap 文件的类型
     * @param stage      jfx的UI对象
     * @return 用户选择的文件;如果没有选择文件,则为空
     */
    public static File openFileDialog(final String fileName, final String title, final Map<String, List<String>> extTypeMap, Stage stage) {
        return runOnUI(
            () -> {
                FileChooser fileChooser = getChoose(fileName, title, extTypeMap);
                return fileChooser.showOpenDialog(stage);
            }
        );
    }

    /**
     * 打开文件对话框.
     *
     * @param fileName   默认文件名
     * @param title      标题
     * @param extTypeMap 文件的类型
     * @param window     在该窗口显示
     * @return 用户选择的文件;如果没有选择文件,则为空
     */
    public static File openFileDialog(final String fileName, final String title, final Map<String, List<String>> extTypeMap, CefWindow window) {
        WinDef.HWND webInputHandle = window.getWebInputHandle();
        WinDef.HWND windowHandle = window.getWindowHandle();
        // GWL_EXSTYLE (-20) & WS_EX_TOPMOST (8)
        int windowAttrTopmostFlag =
            User32.INSTANCE.GetWindowLong(windowHandle, WinUser.GWL_EXSTYLE) & 8;
        if (windowAttrTopmostFlag == 8) {
            window.setTopMost(false);
        }
        try {
            User32Ex.EnableWindow(webInputHandle, false);
            List<File> fileList = getOpenFileName(windowHandle, fileName, title, extTypeMap, false);
            // getOpenFileName reports both cancel and failure as an empty list, which is mapped
            // here to null; in single-selection mode the list has at most one entry.
            if (fileList.isEmpty()) {
                return null;
            }
            return fileList.get(0);
        } finally {
            User32Ex.EnableWindow(webInputHandle, true);
            if (windowAttrTopmostFlag == 8) {
                window.setTopMost(true);
            }
        }
    }

    /**
     * 打开多选文件对话框.
     *
     * @param fileName   默认文件名
     * @param title      标题
     * @param extTypeMap 文件的类型
     * @param stage      jfx的UI对象
     * @return 用户选择的文件;如果没有选择文件,则为空
     */
    public static List<File> openMultipleFileDialog(final String fileName, final String title,
                                                    final Map<String, List<String>> extTypeMap, Stage stage) {
        return runOnUI(
            () -> {
                FileChooser fileChooser = getChoose(fileName, title, extTypeMap);
                // showOpenMultipleDialog returns null, not an empty list, when nothing is chosen.
                return fileChooser.showOpenMultipleDialog(stage);
            }
        );
    }

    /**
     * 打开多选文件对话框.
     *
     * @param fileName   默认文件名
     * @param title      标题
     * @param extTypeMap 文件的类型
     * @param window     在哪个窗口显示
     * @return 用户选择的文件;如果没有选择文件,则为空
     */
    public static List<File> openMultipleFileDialog(final String fileName, final String title,
                                                    final Map<String, List<String>> extTypeMap, CefWindow window) {
        WinDef.HWND webInputHandle = window.getWebInputHandle();
        WinDef.HWND windowHandle = window.getWindowHandle();
        // GWL_EXSTYLE (-20) & WS_EX_TOPMOST (8)
        int windowAttrTopmostFlag =
            User32.INSTANCE.GetWindowLong(windowHandle, WinUser.GWL_EXSTYLE) & 8;
        if (windowAttrTopmostFlag == 8) {
            window.setTopMost(false);
        }
        try {
            User32Ex.EnableWindow(webInputHandle, false);
            // Passing true selects multi-select mode, whose null-separated result buffer is parsed
            // into several files.
            return getOpenFileName(window.getWindowHandle(), fileName, title, extTypeMap, true);
        } finally {
            User32Ex.EnableWindow(webInputHandle, true);
            if (windowAttrTopmostFlag == 8) {
                window.setTopMost(true);
            }
        }
    }

    /**
     * Wraps the native call so that any exception becomes a logged error and an empty list.
     */
    private static List<File> getOpenFileName(WinDef.HWND parentWindow, String fileName, String title,
                                              Map<String, List<String>> extTypeMap, boolean isMulti) {
        try {
            return getOpenFileName0(parentWindow, fileName, title, extTypeMap, isMulti);
        } catch (Exception e) {
            LOGGER.error(MSG_OPEN_DIALOG_FAILED, e);
            return Collections.emptyList();
        }
    }

    /**
     * 当对话框即将创建时执行的操作.
     *
     * @param parentWindow 父窗口
     * @param hWnd         窗口
     * @param uMsg         窗口消息
     * @param wParam       参数
     * @param lParam       参数
     * @return 处理结果
     */
    public static WinDef.LRESULT hookFileProc(WinDef.HWND parentWindow, WinDef.HWND hWnd, int uMsg,
                                              WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // WM_INITDIALOG
        if (uMsg != 272) {
            return WinDefEx.LRESULT_FALSE;
        }
        // With an Explorer-style hook, hWnd is a child dialog created inside the real file dialog,
        // so its parent is the window to raise and move.
        WinDef.HWND fileDialog = User32.INSTANCE.GetParent(hWnd);
        if (fileDialog != null) {
            User32.INSTANCE.SetForegroundWindow(fileDialog);
            if (parentWindow != null) {
                WinDef.RECT rect = new WinDef.RECT();
                boolean ret = User32.INSTANCE.GetWindowRect(parentWindow, rect);
                // When the parent's rectangle can be read, the dialog moves to the parent's
                // top-left corner and SWP_NOSIZE keeps its own size, so the 0, 0 width and height
                // are ignored; otherwise only the z-order changes.
                if (ret) {
                    // Syncs the structure's Java fields from native memory before left and top are
                    // read.
                    rect.autoRead();
                    // SWP_NOSIZE
                    User32.INSTANCE.SetWindowPos(
                        fileDialog, WinDefEx.HWND_TOPMOST, rect.left, rect.top,
                        0, 0, WinUser.SWP_NOSIZE
                    );
                } else {
                    // SWP_NOSIZE | SWP_NOMOVE
                    User32.INSTANCE.SetWindowPos(
                        fileDialog, WinDefEx.HWND_TOPMOST, 0, 0,
                        0, 0, WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE
                    );
                }
            } else {
                // With no parent, SWP_NOMOVE and SWP_NOSIZE make the position and size arguments
                // ignored, so the dialog is only made topmost.
                User32.INSTANCE.SetWindowPos(
                    fileDialog, WinDefEx.HWND_TOPMOST, 0, 0,
                    0, 0, WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE
                );
            }
        }
        return WinDefEx.LRESULT_FALSE;
    }

    /**
     * 目录对话框初始化时执行的操作.
     *
     * @param parentWindow 父窗口
     * @param hWnd         窗口
     * @param uMsg         窗口消息
     * @param wParam       参数
     * @param lParam       参数
     * @return 处理结果
     */
    public static WinDef.LRESULT hookFolderProc(WinDef.HWND parentWindow, WinDef.HWND hWnd, int uMsg,
                                                WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // BFFM_INITIALIZED
        if (uMsg != 1) {
            return WinDefEx.LRESULT_FALSE;
        }
        // In the browse callback hWnd is the dialog itself, so unlike hookFileProc no GetParent
        // step is needed.
        User32.INSTANCE.SetForegroundWindow(hWnd);
        if (parentWindow != null) {
            WinDef.RECT rect = new WinDef.RECT();
            boolean ret = User32.INSTANCE.GetWindowRect(parentWindow, rect);
            // Same placement rule as hookFileProc: the parent's top-left corner when its rectangle
            // is readable, otherwise z-order only.
            if (ret) {
                rect.autoRead();
                // SWP_NOSIZE
                User32.INSTANCE.SetWindowPos(
                    hWnd, WinDefEx.HWND_TOPMOST, rect.left, rect.top,
                    0, 0, WinUser.SWP_NOSIZE
                );
            } else {
                // SWP_NOSIZE | SWP_NOMOVE
                User32.INSTANCE.SetWindowPos(
                    hWnd, WinDefEx.HWND_TOPMOST, 0, 0,
                    0, 0, WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE
                );
            }
        } else {
            User32.INSTANCE.SetWindowPos(
                hWnd, WinDefEx.HWND_TOPMOST, 0, 0,
                0, 0, WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE
            );
        }
        return WinDefEx.LRESULT_FALSE;
    }

    private static List<File> getOpenFileName0(WinDef.HWND parentWindow, String defaultFileName, String title,
                                               Map<String, List<String>> extTypeMap, boolean isMulti) {
        // Binds parentWindow into the hook so hookFileProc can place the dialog over it.
        WinUser.WindowProc proc = (hWnd, uMsg, wParam, lParam) -> hookFileProc(parentWindow, hWnd, uMsg, wParam, lParam);
        final OPENFILENAMEW w = new OPENFILENAMEW();
        // The structure size is taken from the JNA layout, since the API reads lStructSize to
        // interpret the structure.
        w.lStructSize = new WinDef.DWORD(w.size());
        w.hwndOwner = null;
        // A null title becomes an empty string so a string pointer is still passed.
        w.lpstrTitle = new WTypes.LPWSTR(title == null ? "" : title);
        w.lpfnHook = proc;
        // Builds the double-null-terminated filter list: each entry adds label\0pattern\0 and one
        // extra \0 ends the list. For example, key Images with [*.png, *.jpg] gives
        // Images(*.png;*.jpg)\0*.png;*.jpg\0\0.
        if (extTypeMap != null && !extTypeMap.isEmpty()) {
            StringBuilder filters = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : extTypeMap.entrySet()) {
                List<String> list = entry.getValue();
                // Null and empty patterns are dropped; if none remain, the entry falls back to
                // *.*, so a key with an empty list still shows every file.
                list = list.stream()
                    .filter(Objects::nonNull)
                    .filter(it -> !it.isEmpty())
                    .collect(Collectors.toList());
                if (list.isEmpty()) {
                    String filter = "*.*";
                    String label = entry.getKey() + "(" + filter + ")";
                    filters.append(label).append('\0').append(filter).append('\0');
                } else {
                    String filter = String.join(";", list);
                    String label = entry.getKey() + "(" + filter + ")";
                    filters.append(label).append('\0').append(filter).append('\0');
                }
            }
            filters.append('\0');
            w.lpstrFilter = new WTypes.LPWSTR(filters.toString());
        } else {
            // With a null or empty map, an empty filter string is passed.
            w.lpstrFilter = new WTypes.LPWSTR("");
        }
        // Multi-select adds OFN_ALLOWMULTISELECT; combined with OFN_EXPLORER, the result then
        // comes back null-separated rather than as one path. OFN_ENABLEHOOK is what makes lpfnHook
        // run.
        if (isMulti) {
            w.Flags = new WinDef.DWORD(ComDlg32Ex.OFN_NOCHANGEDIR
                | ComDlg32Ex.OFN_EXPLORER
                | ComDlg32Ex.OFN_ALLOWMULTISELECT
                | ComDlg32Ex.OFN_FILEMUSTEXIST
                | ComDlg32Ex.OFN_PATHMUSTEXIST
                | ComDlg32Ex.OFN_ENABLEHOOK
                | ComDlg32Ex.OFN_HIDEREADONLY);
        } else {
            w.Flags = new WinDef.DWORD(ComDlg32Ex.OFN_NOCHANGEDIR
                | ComDlg32Ex.OFN_EXPLORER
                | ComDlg32Ex.OFN_FILEMUSTEXIST
                | ComDlg32Ex.OFN_PATHMUSTEXIST
                | ComDlg32Ex.OFN_ENABLEHOOK
                | ComDlg32Ex.OFN_HIDEREADONLY);
        }
        // Two MiB, that is 1048576 UTF-16 characters, so a long multi-selection list fits in the
        // buffer.
        Memory memory = new Memory(1024 * 1024 * 2);
        try (memory) {
            WTypes.LPWSTR pszPath = new WTypes.LPWSTR(memory);
            // The buffer's initial contents become the dialog's initial file name, so it is set to
            // empty when no default is given.
            if (defaultFileName == null) {
                pszPath.setValue("");
            } else {
                pszPath.setValue(defaultFileName + "");
            }
            w.lpstrFile = pszPath;
            // nMaxFile counts characters, not bytes, hence the division by two.
            w.nMaxFile = new WinDef.DWORD(memory.size() / 2L);
            WinDef.BOOL ret = ComDlg32Ex.GetOpenFileNameW(w);
            // False covers both a cancel and a dialog error; both yield an empty list.
            if (!ret.booleanValue()) {
                return Collections.emptyList();
            }
            // Parses the Explorer multi-select layout. Two selected files give
            // dir\0a.txt\0b.txt\0\0: the first string is the folder, each later one is a name
            // resolved against it, and the empty string between two adjacent \0 ends the loop. One
            // selected file gives fullpath\0\0, so only headFile is set, and it becomes the single
            // result.
            if (isMulti) {
                // offset is the index of the last \0 seen; -1 means the next string starts at
                // character 0, so a \0 at index 0 stops at once and yields no files.
                int offset = -1;
                long wideLen = memory.size() / 2L;
                File headFile = null;
                List<File> files = new ArrayList<>();
                for (int i = 0; i < wideLen; i++) {
                    char c = memory.getChar(i * 2L);
                    if (c == '\0') {
                        if (offset + 1 == i) {
                            // continuous \0
                            break;
                        }
                        // Reads from the character after the previous terminator; the byte offset
                        // is that character index times two.
                        String wideString = memory.getWideString((offset + 1) * 2L);
                        if (headFile == null) {
                            headFile = new File(wideString);
                        } else {
                            files.add(new File(headFile, wideString));
                        }
                        offset = i;
                    }
                }
                if (files.isEmpty() && headFile != null) {
                    // select one file
                    files.add(headFile);
                }
                return files;
            }
            // Single selection returns the whole buffer as one path, copied into a String before
            // the memory is freed.
            return Collections.singletonList(new File(pszPath.toString()));
        }
    }

    /**
     * Same error handling as getOpenFileName, except that a failure is reported as null.
     */
    private static File getSaveFileName(WinDef.HWND parentWindow, String defaultFileName, String title,
                                        Map<String, List<String>> extTypeMap) {
        try {
            return getSaveFileName0(parentWindow, defaultFileName, title, extTypeMap);
        } catch (Exception e) {
            LOGGER.error(MSG_OPEN_DIALOG_FAILED, e);
            return null;
        }
    }

    private static File getSaveFileName0(WinDef.HWND parentWindow, String defaultFileName, String title,
                                         Map<String, List<String>> extTypeMap) {
        // Builds the structure and filters exactly as getOpenFileName0 does; only the flags, the
        // buffer size and the API call differ.
        WinUser.WindowProc proc = (hWnd, uMsg, wParam, lParam) -> hookFileProc(parentWindow, hWnd, uMsg, wParam, lParam);

        final OPENFILENAMEW w = new OPENFILENAMEW();
        w.lStructSize = new WinDef.DWORD(w.size());
        w.hwndOwner = null;
        w.lpstrTitle = new WTypes.LPWSTR(title == null ? "" : title);
        w.lpfnHook = proc;
        if (extTypeMap != null && !extTypeMap.isEmpty()) {
            StringBuilder filters = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : extTypeMap.entrySet()) {
                List<String> list = entry.getValue();
                list = list.stream()
                    .filter(Objects::nonNull)
                    .filter(it -> !it.isEmpty())
                    .collect(Collectors.toList());
                if (list.isEmpty()) {
                    String filter = "*.*";
                    String label = entry.getKey() + "(" + filter + ")";
                    filters.append(label).append('\0').append(filter).append('\0');
                } else {
                    String filter = String.join(";", list);
                    String label = entry.getKey() + "(" + filter + ")";
                    filters.append(label).append('\0').append(filter).append('\0');
                }
            }
            filters.append('\0');
            w.lpstrFilter = new WTypes.LPWSTR(filters.toString());
        } else {
            w.lpstrFilter = new WTypes.LPWSTR("");
        }
        // OFN_OVERWRITEPROMPT asks for confirmation when an existing file is picked; there is no
        // OFN_FILEMUSTEXIST, since a new name is expected.
        w.Flags = new WinDef.DWORD(ComDlg32Ex.OFN_NOCHANGEDIR
            | ComDlg32Ex.OFN_EXPLORER
            | ComDlg32Ex.OFN_OVERWRITEPROMPT
            | ComDlg32Ex.OFN_ENABLEHOOK);
        // 10240 UTF-16 characters, 20480 bytes; nMaxFile is set from this size in characters.
        Memory memory = new Memory(10240 * 2L);
        try (memory) {
            WTypes.LPWSTR pszPath = new WTypes.LPWSTR(memory);
            if (defaultFileName == null) {
                pszPath.setValue("");
            } else {
                pszPath.setValue(defaultFileName + "");
            }
            w.lpstrFile = pszPath;
            w.nMaxFile = new WinDef.DWORD(memory.size() / 2L);
            WinDef.BOOL ret = ComDlg32Ex.GetSaveFileNameW(w);
            if (!ret.booleanValue()) {
                // A cancel and a dialog error both return null.
                return null;
            }
            return new File(pszPath.toString());
        }
    }

    /**
     * 获取文件图标.
     *
     * @param f 目标文件
     * @return 图标
     */
    public static ImageIcon getSmallIcon(File f) {
        // A null or nonexistent file gives null without querying the file system view.
        if (null == f || !f.exists()) {
            return null;
        }
        FileSystemView fsv = FileSystemView.getFileSystemView();
        return (ImageIcon) fsv.getSystemIcon(f);
    }

    /**
     * 获取文件图标.
     *
     * @param file 目标文件
     * @return 图标
     */
    public static BufferedImage getIcon(File file) {
        return runOnUI(
            () -> {
                // A fresh JFileChooser serves only to look up the icon the current look and feel
                // gives this file.
                JFileChooser chooser = new JFileChooser();
                Icon icon = chooser.getIcon(file);
                ImageIcon image = (ImageIcon) icon;
                // The icon is drawn at 0,0 on a transparent 50x50 ARGB canvas, so a 16x16 icon
                // leaves the rest transparent and a larger one is clipped.
                BufferedImage newImage = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = newImage.createGraphics();
                g.drawImage(image.getImage(), 0, 0, null);
                g.dispose();
                return newImage;
            }
        );
    }

    /**
     * 将图标保存为png图像.
     *
     * @param image    要保存的目标
     * @param filePath 目标路径
     * @return 保存后的图片
     * @throws IOException failed
     */
    public static File saveExeIconToImage(BufferedImage image, String filePath) throws IOException {
        File file = new File(filePath);
        // Creates any missing parent folders; going through the absolute file gives a parent even
        // for a bare name such as icon.png.
        file.getAbsoluteFile().getParentFile().mkdirs();
        // Writes PNG data whatever extension the path has.
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * 获取文件类型封装的MAP.
     *
     * @param types 文件类型的名称
     * @param name  文件的指定类型
     * @return 封装的MAP
     */
    public static Map<String, List<String>> getFileTypeMap(String[] types, String name) {
        // Produces a one-entry map in the shape the dialog methods expect; for example, types
        // {*.txt} with name Text becomes the native filter Text(*.txt)\0*.txt\0\0.
        Map<String, List<String>> map = new HashMap<>();
        // Copies the array into a growable list, so entries can later be added to it.
        List<String> list = new ArrayList<>(Arrays.asList(types));
        map.put(name, list);
        return map;
    }
}
