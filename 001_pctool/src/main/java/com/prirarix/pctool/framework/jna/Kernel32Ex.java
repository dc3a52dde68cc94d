/*
 * Wraps Kernel32 calls with Java helpers that handle buffer sizing and native memory.
 * getModuleFileName retries with growing buffers until the path fits, and setCurrentDirectory
 * turns a canonical path into a wide string before the native call. getCommandArgs splits the raw
 * command line and frees the native argument block afterwards. The first two helpers release their
 * Memory through try-with-resources.
 */
package com.prirarix.pctool.framework.jna;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.IOException;

public class Kernel32Ex implements StdCallLibrary {

    static {
        Native.register("Kernel32");
    }

    private Kernel32Ex() {}

    public static native int MulDiv(int nNumber, int nNumerator, int nDenominator);

    /**
     * Java-side variant that multiplies in double precision, so nNumber * nNumerator cannot
     * overflow int, then truncates toward zero: toMulDiv(10, 3, 4) is 30 / 4.0 = 7.5, returned as
     * 7.
     */
    public static int toMulDiv(int nNumber, int nNumerator, int nDenominator) {
        return (int) ((double) nNumber * nNumerator / nDenominator);
    }

    public static native WinNT.HANDLE CreateMutexW(Pointer lpMutexAttributes, WinDef.BOOL bInitialOwner, WString lpName);

    public static native WinDef.DWORD GetModuleFileNameW(WinDef.HMODULE hModule, WTypes.LPWSTR lpFilename, WinDef.DWORD nSize);

    public static String getModuleFileName(WinDef.HMODULE hModule) {
        for (int i = 0; true; ++i) {
            // The buffer grows by 260 characters per attempt (260, 520, 780, ...), and the
            // allocation doubles that count because each UTF-16 char takes two bytes.
            int nBuffer = 260 * (i + 1);
            try (Memory memory = new Memory((long) nBuffer * Character.BYTES)) {
                WTypes.LPWSTR glpwsBuffer = new WTypes.LPWSTR(memory);
                WinDef.DWORD dwRet = GetModuleFileNameW(hModule, glpwsBuffer, new WinDef.DWORD(nBuffer));
                // A zero return means the call failed and yields null. A truncated path is
                // signalled instead by ERROR_INSUFFICIENT_BUFFER, which triggers another pass with
                // a larger buffer.
                if (dwRet.longValue() == 0) {
                    return null;
                } else if (Kernel32.ERROR_INSUFFICIENT_BUFFER == Kernel32.INSTANCE.GetLastError()) {
                    continue;
                }
                return glpwsBuffer.getValue();
            }
        }
    }

    public static native WinDef.BOOL SetCurrentDirectoryW(WTypes.LPWSTR lpPathName);

    public static boolean setCurrentDirectory(File directory) throws IOException {
        String newPath = directory.getAbsoluteFile().getCanonicalPath();
        newPath = newPath.replace("/", "\\");
        if (newPath.endsWith("\\")) {
            newPath = newPath + "\\";
        }
        // The one extra char leaves room for the terminating NUL that setValue writes after the
        // path.
        try (Memory memory = new Memory((long) (newPath.length() + 1) * Character.BYTES)) {
            WTypes.LPWSTR lpwsPath = new WTypes.LPWSTR(memory);
            lpwsPath.setValue(newPath);
            return SetCurrentDirectoryW(lpwsPath).booleanValue();
        }
    }

    public static native WTypes.LPWSTR GetCommandLineW();

    public static String[] getCommandArgs() {
        WTypes.LPWSTR lpwsCommand = GetCommandLineW();
        IntByReference intByReference = new IntByReference(0);
        Pointer pointer = null;

        try {
            // The number of parsed arguments comes back through intByReference and sets how many
            // strings are read from the returned pointer array.
            pointer = Shell32.INSTANCE.CommandLineToArgvW(new WString(lpwsCommand.toString()), intByReference);
            if (pointer == null) {
                return new String[0];
            }

            return pointer.getWideStringArray(0, intByReference.getValue());
        } finally {
            // The shell allocates the whole argument array as one local block, so a single
            // LocalFree releases every string, including when reading them throws.
            if (pointer != null) {
                Kernel32.INSTANCE.LocalFree(pointer);
            }
        }
    }
}
