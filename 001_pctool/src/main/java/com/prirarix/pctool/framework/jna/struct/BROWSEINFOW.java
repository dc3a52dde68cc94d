package com.prirarix.pctool.framework.jna.struct;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

/**
 * BROWSEINFOW structure (shlobj_core.h), for SHBrowseForFolderW
 */
@Structure.FieldOrder({"hwndOwner", "pidlRoot", "pszDisplayName", "lpszTitle", "ulFlags", "lpfn", "lParam", "iImage"})
public class BROWSEINFOW extends Structure {
    public WinDef.HWND hwndOwner;
    public Pointer pidlRoot;
    public WTypes.LPWSTR pszDisplayName;
    public WTypes.LPWSTR lpszTitle;
    public WinDef.UINT ulFlags;
    public WinUser.WindowProc lpfn;
    public WinDef.LPARAM lParam;
    public int iImage;

    public BROWSEINFOW() {
    }

    public BROWSEINFOW(Pointer memory) {
        super(memory);
        this.read();
    }

    public static class ByReference extends BROWSEINFOW implements Structure.ByReference {
        public ByReference() {
        }

        public ByReference(Pointer memory) {
            super(memory);
        }
    }
}
