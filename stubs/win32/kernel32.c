/*
 * Stand-in for Windows' Kernel32 library, which this machine does not have (see README, "Stand-ins").
 * JNA binds 001 Kernel32Ex to "Kernel32" by Native.register, which loads libKernel32.so from jna.library.path.
 * Each function answers as a failed Win32 call does (NULL, 0 or FALSE); MulDiv computes.
 * Built by the build with gcc into the installation's lib/.
 */
#include <stdint.h>

int MulDiv(int nNumber, int nNumerator, int nDenominator) {
    if (nDenominator == 0) {
        return -1;
    }
    int64_t p = (int64_t) nNumber * nNumerator, d = nDenominator;
    /* rounded half away from zero, as Win32's MulDiv does */
    int64_t r = ((p < 0) == (d < 0) ? p + d / 2 : p - d / 2) / d;
    return r > INT32_MAX || r < INT32_MIN ? -1 : (int) r;
}
void *CreateMutexW(void *lpMutexAttributes, int bInitialOwner, const void *lpName) { return 0; }
uint32_t GetModuleFileNameW(void *hModule, void *lpFilename, uint32_t nSize) { return 0; }
int SetCurrentDirectoryW(const void *lpPathName) { return 0; }
void *GetCommandLineW(void) { return 0; }
