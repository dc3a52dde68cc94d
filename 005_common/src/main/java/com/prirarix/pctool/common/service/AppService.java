/*
 * Turns on the minimize button of the application window by adding a bit to its Win32 style. The
 * native handle is read on the JavaFX thread inside Platform.runLater. The style is then read and
 * rewritten on a background thread started by ThreadUtils.
 */
package com.prirarix.pctool.common.service;

import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.sun.glass.ui.Window;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import javafx.application.Platform;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AppService {

    /**
     * 使客户端窗口的最小化按钮可用
     * 通过JNA调用Win32接口，所以只能windows下生效
     */
    public void supportMinimize() {
        Platform.runLater(() -> {
            // Uses the first window in the glass toolkit's list. If no window is open, get(0)
            // throws.
            long lhwnd = Window.getWindows().get(0).getNativeWindow();
            ThreadUtils.run(() -> {
        
                Pointer lpVoid = new Pointer(lhwnd);
                WinDef.HWND hwnd = new WinDef.HWND(lpVoid);// 获取窗口句柄
                final User32 user32 = User32.INSTANCE;

                int oldStyle = user32.GetWindowLong(hwnd, WinUser.GWL_STYLE);

                // The OR keeps every existing style bit and only adds the minimize-box bit.
                int newStyle = oldStyle | WinUser.WS_MINIMIZEBOX; // 最小化
                user32.SetWindowLong(hwnd, WinUser.GWL_STYLE, newStyle);

            });
        });
        
    }

}
