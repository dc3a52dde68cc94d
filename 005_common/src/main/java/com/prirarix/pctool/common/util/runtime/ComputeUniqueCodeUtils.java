package com.prirarix.pctool.common.util.runtime;

import com.prirarix.pctool.common.util.hardware.SystemUtils;

/**
 * The machine's unique code, computed from its hardware (001 SystemUtils.getComposite4Id).
 */
public final class ComputeUniqueCodeUtils {

    private ComputeUniqueCodeUtils() {
    }

    /**
     * Whether the given saved machine information (SystemUtils.getAndSaveMacPhysicInfo) is the code
     * computed now, i.e. the program still runs on the machine it was registered on.
     */
    public static boolean equals(String physicInfo) {
        return String.valueOf(SystemUtils.getComposite4Id()).equals(physicInfo);
    }
}
