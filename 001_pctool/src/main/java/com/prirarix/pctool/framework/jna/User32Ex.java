/*
 * Wraps User32 calls for window z-order, flashing, DPI lookup, message-parameter unpacking,
 * single-instance detection and string messages between windows. GetDpiForWindow asks the
 * LibWindow native library first and falls back to a GetDeviceCaps query. isAlreadyRunning
 * combines Kernel32Ex's module path with a named mutex. getWindowFilePath uses the same
 * grow-and-retry buffer loop as Kernel32Ex.getModuleFileName.
 */
package com.prirarix.pctool.framework.jna;

import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.util.codec.HmacUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.VersionUtil;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class User32Ex implements StdCallLibrary {

    static {
        Native.register("User32");
    }

    private User32Ex() {}

    // 创建菜单窗口
    public static native WinDef.HMENU CreateMenu();

    public static native void DestroyMenu(WinDef.HMENU hMenu);

    public static native WinDef.HMENU GetSubMenu(WinDef.HMENU hMenu, int nPos);

    public static native boolean AppendMenuW(WinDef.HMENU hMeni, WinDef.UINT uFlags, WinDef.UINT_PTR uIDNewItem, WString lpNewItem);

    public static native boolean TrackPopupMenu(WinDef.HMENU hMenu, WinDef.UINT nFlags, int x, int y, int nReserved, WinDef.HWND hWnd, WinDef.RECT prcRect);

    public static native boolean SetWindowTextW(WinDef.HWND hWnd, WString lpString);

    public static native WinDef.HWND SetActiveWindow(WinDef.HWND hWnd);

    public static native WinDef.HWND SetCapture(WinDef.HWND hWnd);

    public static native boolean ClientToScreen(WinDef.HWND hWnd, WinDef.POINT lpPoint);

    public static native boolean IsIconic(WinDef.HWND hWnd);

    public static native boolean ShowOwnedPopups(WinDef.HWND hWnd, boolean fShow);

    public static native boolean BringWindowToTop(WinDef.HWND hWnd);

    // 置顶窗口
    public static void setTopMost(WinDef.HWND hWnd, boolean bTopMost) {
        // With zero position and size plus SWP_NOMOVE | SWP_NOSIZE, only the z-order changes: the
        // window moves into the topmost band or back to the normal one.
        WinDef.HWND iBelow = bTopMost ? WinDefEx.HWND_TOPMOST : WinDefEx.HWND_NOTOPMOST;
        User32.INSTANCE.SetWindowPos(hWnd, iBelow, 0, 0, 0, 0,
                User32.SWP_NOMOVE | User32.SWP_NOSIZE);
    }

    // 尝试置顶
    public static void tryBringToTop(WinDef.HWND hWnd) {
        WinUser.WINDOWPLACEMENT ws = new WinUser.WINDOWPLACEMENT();
        User32.INSTANCE.GetWindowPlacement(hWnd, ws);
        // A window that is neither normal nor maximized is restored rather than made topmost. In
        // both cases the topmost flag is cleared one second later, so the window ends up in front
        // without staying pinned above others.
        if (ws.showCmd != WinUser.SW_SHOWNORMAL
                && ws.showCmd != WinUser.SW_SHOWMAXIMIZED) {
            // 窗口最小化，显示窗口
            User32.INSTANCE.ShowWindow(hWnd, WinUser.SW_RESTORE);
        } else {
            setTopMost(hWnd, true);
        }

        ThreadUtils.runLater(() -> setTopMost(hWnd, false), 1000, TimeUnit.MILLISECONDS);
    }

    // 闪烁窗口
    public static void flashWindowExt(WinDef.HWND hWnd, int times) {
        WinUser.FLASHWINFO flashWinfo = new WinUser.FLASHWINFO();
        flashWinfo.cbSize = flashWinfo.size();
        flashWinfo.hWnd = hWnd;
        flashWinfo.dwFlags = WinUser.FLASHW_TRAY;
        flashWinfo.uCount = times;
        // A zero timeout makes Windows use the default cursor blink rate between flashes.
        flashWinfo.dwTimeout = 0;

        User32.INSTANCE.FlashWindowEx(flashWinfo);
    }

    /**
     * Resolves in up to three steps. A null handle gives DEFAULT_DPI, a nonzero value from the
     * native library is used as is, and a zero falls back to the device-context query in
     * getDpiForWindowOld.
     */
    public static int GetDpiForWindow(WinDef.HWND hWnd) {
        if (hWnd == null) {
            return WinDefEx.DEFAULT_DPI;
        }
        int iDpi = LibWindow.getDpiForWindow(hWnd);
        if (iDpi != 0) {
            return iDpi;
        }
        return User32Ex.getDpiForWindowOld(hWnd);
    }

    public static int getDpiForWindowOld(WinDef.HWND hWnd) {
        if (hWnd == null) {
            return WinDefEx.DEFAULT_DPI;
        }
        WinDef.HDC hDc = User32.INSTANCE.GetDC(hWnd);
        if (hDc == null) {
            return WinDefEx.DEFAULT_DPI;
        }
        // 88 = LOGPIXELSX
        int iX = GDI32.INSTANCE.GetDeviceCaps(hDc, WinDefEx.LOGPIXELSX);
        // The DC is released before returning, so each call gives back what GetDC acquired.
        User32.INSTANCE.ReleaseDC(hWnd, hDc);
        return iX;
    }

    public static int getXlParam(WinDef.LPARAM lParam) {
        // Takes the low 16 bits, and the mask makes the value unsigned: lParam 0x00C80064 gives x
        // 100, while a coordinate of -1 comes back as 65535.
        return lParam.intValue() & 0xFFFF;
    }

    public static int getYlParam(WinDef.LPARAM lParam) {
        // Shifting and then masking picks the high 16 bits, so 0x00C80064 yields 0xC8, which is
        // 200.
        return lParam.intValue() >> 16 & 0xFFFF;
    }

    public static int getLwParam(WinDef.WPARAM wParam) {
        return wParam.intValue() & 0xFFFF;
    }

    public static int getHwParam(WinDef.WPARAM wParam) {
        return wParam.intValue() >> 16 & 0xFFFF;
    }

    public static native boolean EnableWindow(WinDef.HWND hWnd, boolean bEnable);

    public static String getClassName(WinDef.HWND hWnd) {
        char[] cs = new char[1024];
        User32.INSTANCE.GetClassName(hWnd, cs, cs.length);
        return Native.toString(cs);
    }

    public static boolean isAlreadyRunning() {
        // The mutex name comes from the executable path plus the application name. Copies started
        // from the same path therefore share a name, and copies at other paths do not.
        String modulePath = Kernel32Ex.getModuleFileName(null);
        String path = modulePath + ";" + SoftwareContext.APPLICATION_NAME;
        String name = HmacUtils.hmacMd5("Mutex", path);
        WinNT.HANDLE handle = Kernel32Ex.CreateMutexW(null, new WinDef.BOOL(1), new WString(name));
        if (null == handle) {
            return false;
        }
        // CreateMutexW still returns a handle when the mutex already existed, so the last error is
        // what tells a second instance apart.
        if (Kernel32.ERROR_ALREADY_EXISTS == Kernel32.INSTANCE.GetLastError()) {
            return true;
        }

        // Keeping the handle open keeps the mutex alive for the process lifetime, and the shutdown
        // hook closes it on a normal JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> Kernel32.INSTANCE.CloseHandle(handle)));
        return false;
    }

    public static void sendStringMessage(WinDef.HWND toHWnd, int cmdId, String params) {
        // The payload is UTF-8 without a terminating NUL, and cbData carries the byte count, so
        // the receiver must rely on the length: "ok" sends 2 bytes.
        byte[] ps = params.getBytes(StandardCharsets.UTF_8);
        try (Memory palloc = new Memory(ps.length)) {
            palloc.write(0L, ps, 0, ps.length);

            WinUser.COPYDATASTRUCT cds = new WinUser.COPYDATASTRUCT();
            cds.dwData = new BaseTSD.ULONG_PTR(cmdId);
            cds.cbData = ps.length;
            cds.lpData = palloc;
            // only the raw pointer is passed, so the fields must be copied to native memory first
            cds.write();

            // SendMessage blocks until the target has handled WM_COPYDATA, which is why the native
            // buffer can be freed when the try block closes.
            User32.INSTANCE.SendMessage(toHWnd, WinUser.WM_COPYDATA, new WinDef.WPARAM(Pointer.nativeValue(toHWnd.getPointer())), new WinDef.LPARAM(Pointer.nativeValue(cds.getPointer())));
        }
    }

    public static String getWindowFilePath(WinDef.HWND hWnd) {
        for (int i = 0; true; ++i) {
            int nBuffer = 260 * (i + 1);
            char[] filePath = new char[nBuffer];
            int fl = User32.INSTANCE.GetWindowModuleFileName(hWnd, filePath, nBuffer);
            if (0 == fl) {
                return null;
            } else if (Kernel32.ERROR_INSUFFICIENT_BUFFER == Kernel32.INSTANCE.GetLastError()) {
                continue;
            }
            // fl is the number of chars copied, so the string stops at that length rather than at
            // the buffer size.
            return new String(filePath, 0, fl);
        }
    }

    public static native boolean ShowWindowAsync(WinDef.HWND hWnd, int nCmdShow);

    public static native int GetDoubleClickTime();

    public static String getFileVersion(String filepath) {
        try {
            VerRsrc.VS_FIXEDFILEINFO fileVersionInfo = VersionUtil.getFileVersionInfo(filepath);
            StringBuilder versionBuffer = new StringBuilder();
            // Formats the version as major.minor.revision.build, for example 1.2.3.4. Any
            // exception while reading the version info yields null.
            versionBuffer.append(fileVersionInfo.getFileVersionMajor())
                    .append('.')
                    .append(fileVersionInfo.getFileVersionMinor())
                    .append('.')
                    .append(fileVersionInfo.getFileVersionRevision())
                    .append('.')
                    .append(fileVersionInfo.getFileVersionBuild());
            return versionBuffer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static int MessageBox(WinDef.HWND hWnd, String lpText, String lpCaption, int uType) {
        // Converts the Java strings to WString so MessageBoxW receives UTF-16 text. The int result
        // identifies the button the user pressed.
        return MessageBoxW(hWnd, new WString(lpText), new WString(lpCaption), new WinDef.UINT(uType));
    }

    public static native int MessageBoxW(WinDef.HWND hWnd, WString lpText, WString lpCaption, WinDef.UINT uType);

    // 注册功耗
    public static native WinNT.HANDLE RegisterPowerSettingNotification(WinNT.HANDLE hRecipient, Guid.GUID PowerSettingGuid, int Flags);

    // 撤销功耗
    public static native boolean UnregisterPowerSettingNotification(WinNT.HANDLE handle);
}
