/*
 * Stand-in for Windows' User32 library, which this machine does not have (see README, "Stand-ins").
 * JNA binds 001 User32Ex and 009 datasource.jna.User32Ex to "User32" by Native.register, which loads
 * libUser32.so from jna.library.path. Each function answers as a failed Win32 call does: NULL, 0 or FALSE.
 * Built by the build with gcc into the installation's lib/.
 */
typedef void *HANDLE;
typedef int BOOL;

HANDLE CreateMenu(void) { return 0; }
void DestroyMenu(HANDLE hMenu) { }
HANDLE GetSubMenu(HANDLE hMenu, int nPos) { return 0; }
BOOL AppendMenuW(HANDLE hMenu, unsigned uFlags, void *uIDNewItem, const void *lpNewItem) { return 0; }
BOOL TrackPopupMenu(HANDLE hMenu, unsigned uFlags, int x, int y, int nReserved, HANDLE hWnd, const void *prcRect) { return 0; }
BOOL SetWindowTextW(HANDLE hWnd, const void *lpString) { return 0; }
HANDLE SetActiveWindow(HANDLE hWnd) { return 0; }
HANDLE SetCapture(HANDLE hWnd) { return 0; }
BOOL ClientToScreen(HANDLE hWnd, void *lpPoint) { return 0; }
BOOL IsIconic(HANDLE hWnd) { return 0; }
BOOL ShowOwnedPopups(HANDLE hWnd, BOOL fShow) { return 0; }
BOOL BringWindowToTop(HANDLE hWnd) { return 0; }
BOOL EnableWindow(HANDLE hWnd, BOOL bEnable) { return 0; }
BOOL ShowWindowAsync(HANDLE hWnd, int nCmdShow) { return 0; }
unsigned GetDoubleClickTime(void) { return 0; }
int MessageBoxW(HANDLE hWnd, const void *lpText, const void *lpCaption, unsigned uType) { return 0; }
HANDLE RegisterPowerSettingNotification(HANDLE hRecipient, const void *powerSettingGuid, unsigned flags) { return 0; }
BOOL UnregisterPowerSettingNotification(HANDLE handle) { return 0; }
