/*
 * Binds Shell32's folder-browse dialog, PIDL-to-path conversion and drag-and-drop registration. A
 * caller sets BIF_ flags in a BROWSEINFOW and calls SHBrowseForFolderW to get an item ID list. It
 * then turns that list into a file-system path with SHGetPathFromIDListW.
 */
package com.prirarix.pctool.framework.jna;

import com.prirarix.pctool.framework.jna.struct.BROWSEINFOW;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

public class Shell32Ex implements StdCallLibrary {

    public static final int BIF_RETURNONLYFSDIRS = 0x0001;
    public static final int BIF_DONTGOBELOWDOMAIN = 0x0002;
    public static final int BIF_STATUSTEXT = 0x0004;
    public static final int BIF_RETURNFSANCESTORS = 0x0008;
    public static final int BIF_EDITBOX = 0x0010;
    public static final int BIF_VALIDATE = 0x0020;
    public static final int BIF_NEWDIALOGSTYLE = 0x0040;
    /**
     * Composite of BIF_NEWDIALOGSTYLE and BIF_EDITBOX: 0x0040 | 0x0010 = 0x0050.
     */
    public static final int BIF_USENEWUI = BIF_NEWDIALOGSTYLE | BIF_EDITBOX;
    public static final int BIF_BROWSEINCLUDEURLS = 0x0080;
    public static final int BIF_UAHINT = 0x0100;
    public static final int BIF_NONEWFOLDERBUTTON = 0x0200;
    public static final int BIF_NOTRANSLATETARGETS = 0x0400;
    public static final int BIF_BROWSEFORCOMPUTER = 0x1000;
    public static final int BIF_BROWSEFORPRINTER = 0x2000;
    public static final int BIF_BROWSEINCLUDEFILES = 0x4000;
    public static final int BIF_SHAREABLE = 0x8000;
    public static final int BIF_BROWSEFILEJUNCTIONS = 0x10000;

    static {
        Native.register("Shell32");
    }

    /**
     * Returns null when the user cancels, so check the result before passing it to
     * SHGetPathFromIDListW.
     */
    public static native Pointer SHBrowseForFolderW(BROWSEINFOW.ByReference lpbi);

    /**
     * pszPath must point at a writable buffer of at least MAX_PATH (260) wide chars.
     */
    public static native WinDef.BOOL SHGetPathFromIDListW(Pointer pidl, WTypes.LPWSTR pszPath);

    /**
     * Once enabled, the window receives WM_DROPFILES messages when files are dropped on it.
     */
    public static native void DragAcceptFiles(WinDef.HWND hWnd, WinDef.BOOL fAccept);
}
