package com.prirarix.pctool.framework.jna.struct;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

/**
 * OPENFILENAMEW structure (commdlg.h), for GetOpenFileNameW / GetSaveFileNameW
 */
@Structure.FieldOrder({"lStructSize", "hwndOwner", "hInstance", "lpstrFilter", "lpstrCustomFilter", "nMaxCustFilter",
        "nFilterIndex", "lpstrFile", "nMaxFile", "lpstrFileTitle", "nMaxFileTitle", "lpstrInitialDir", "lpstrTitle",
        "Flags", "nFileOffset", "nFileExtension", "lpstrDefExt", "lCustData", "lpfnHook", "lpTemplateName",
        "pvReserved", "dwReserved", "FlagsEx"})
public class OPENFILENAMEW extends Structure {
    public WinDef.DWORD lStructSize;
    public WinDef.HWND hwndOwner;
    public WinDef.HINSTANCE hInstance;
    public WTypes.LPWSTR lpstrFilter;
    public WTypes.LPWSTR lpstrCustomFilter;
    public WinDef.DWORD nMaxCustFilter;
    public WinDef.DWORD nFilterIndex;
    public WTypes.LPWSTR lpstrFile;
    public WinDef.DWORD nMaxFile;
    public WTypes.LPWSTR lpstrFileTitle;
    public WinDef.DWORD nMaxFileTitle;
    public WTypes.LPWSTR lpstrInitialDir;
    public WTypes.LPWSTR lpstrTitle;
    public WinDef.DWORD Flags;
    public WinDef.WORD nFileOffset;
    public WinDef.WORD nFileExtension;
    public WTypes.LPWSTR lpstrDefExt;
    public WinDef.LPARAM lCustData;
    public WinUser.WindowProc lpfnHook;
    public WTypes.LPWSTR lpTemplateName;
    public Pointer pvReserved;
    public WinDef.DWORD dwReserved;
    public WinDef.DWORD FlagsEx;

    public OPENFILENAMEW() {
    }

    public OPENFILENAMEW(Pointer memory) {
        super(memory);
        this.read();
    }

    public static class ByReference extends OPENFILENAMEW implements Structure.ByReference {
        public ByReference() {
        }

        public ByReference(Pointer memory) {
            super(memory);
        }
    }
}
