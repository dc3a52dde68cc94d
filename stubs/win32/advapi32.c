/*
 * Stand-in for Windows' Advapi32 library (the registry), which this machine does not have (see README, "Stand-ins").
 * jna-platform's Advapi32 interface loads libAdvapi32.so from jna.library.path; its calls then fail at the call itself
 * (stdcall), an Exception that the program's catch blocks take. Only the functions that the program's registry calls
 * reach through Advapi32Util; each answers as Windows does for a key or value that is not there.
 * Built by the build with gcc into the installation's lib/.
 */
#include <stdint.h>

#define ERROR_FILE_NOT_FOUND 2
#define ERROR_INVALID_HANDLE 6

int32_t RegOpenKeyExW(void *hKey, const void *lpSubKey, uint32_t ulOptions, uint32_t samDesired, void **phkResult) {
    return ERROR_FILE_NOT_FOUND;
}
int32_t RegQueryValueExW(void *hKey, const void *lpValueName, uint32_t *lpReserved, uint32_t *lpType, void *lpData,
        uint32_t *lpcbData) {
    return ERROR_FILE_NOT_FOUND;
}
int32_t RegCreateKeyExW(void *hKey, const void *lpSubKey, uint32_t Reserved, void *lpClass, uint32_t dwOptions,
        uint32_t samDesired, void *lpSecurityAttributes, void **phkResult, uint32_t *lpdwDisposition) {
    return ERROR_FILE_NOT_FOUND;
}
int32_t RegSetValueExW(void *hKey, const void *lpValueName, uint32_t Reserved, uint32_t dwType, const void *lpData,
        uint32_t cbData) {
    return ERROR_FILE_NOT_FOUND;
}
int32_t RegCloseKey(void *hKey) { return ERROR_INVALID_HANDLE; }
