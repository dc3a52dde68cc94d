/*
 * Binds the common file dialogs in Comdlg32 through JNA direct mapping, so the static native
 * methods below resolve against that library when the class is first initialized. A caller fills
 * an OPENFILENAMEW, ORs the OFN_ values into its flags and calls GetOpenFileNameW or
 * GetSaveFileNameW. When either returns FALSE, CommDlgExtendedError tells a cancelled dialog (0)
 * from a real failure.
 */
package com.prirarix.pctool.framework.jna;

import com.prirarix.pctool.framework.jna.struct.OPENFILENAMEW;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

public class ComDlg32Ex implements StdCallLibrary {

    static {
        Native.register("Comdlg32");
    }

    /**
     * Each OPTION value is a single-bit mask, and they combine with bitwise OR: OFN_FILEMUSTEXIST
     * | OFN_PATHMUSTEXIST gives 0x1800.
     */
    public static int OFN_ALLOWMULTISELECT = 0x00000200;
    public static int OFN_CREATEPROMPT = 0x00002000;
    public static int OFN_DONTADDTORECENT = 0x02000000;
    public static int OFN_ENABLEHOOK = 0x00000020;
    public static int OFN_ENABLEINCLUDENOTIFY = 0x00400000;
    public static int OFN_ENABLESIZING = 0x00800000;
    public static int OFN_ENABLETEMPLATE = 0x00000040;
    public static int OFN_ENABLETEMPLATEHANDLE = 0x00000080;
    public static int OFN_EXPLORER = 0x00080000;
    public static int OFN_EXTENSIONDIFFERENT = 0x00000400;
    public static int OFN_FILEMUSTEXIST = 0x00001000;
    public static int OFN_FORCESHOWHIDDEN = 0x10000000;
    public static int OFN_HIDEREADONLY = 0x00000004;
    public static int OFN_LONGNAMES = 0x00200000;
    public static int OFN_NOCHANGEDIR = 0x00000008;
    public static int OFN_NODEREFERENCELINKS = 0x00100000;
    public static int OFN_NOLONGNAMES = 0x00040000;
    public static int OFN_NONETWORKBUTTON = 0x00020000;
    public static int OFN_NOREADONLYRETURN = 0x00008000;
    public static int OFN_NOTESTFILECREATE = 0x00010000;
    public static int OFN_NOVALIDATE = 0x00000100;
    public static int OFN_OVERWRITEPROMPT = 0x00000002;
    public static int OFN_PATHMUSTEXIST = 0x00000800;
    public static int OFN_READONLY = 0x00000001;
    public static int OFN_SHAREAWARE = 0x00004000;
    public static int OFN_SHOWHELP = 0x00000010;

    public static native WinDef.BOOL GetOpenFileNameW(OPENFILENAMEW OpenFileName);

    public static native WinDef.BOOL GetSaveFileNameW(OPENFILENAMEW OpenFileName);

    /**
     * Returns the code of the most recent dialog error, so read it right after the call that
     * returned FALSE, before another dialog call replaces it.
     */
    public static native int CommDlgExtendedError();
}
