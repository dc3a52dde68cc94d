// Stand-in for the maker's Chromium wrapper (jfxcef): unpacking of the bundled CEF binaries. No CEF
// binaries exist here, so there is nothing to unpack.
package com.prirarix.jfxcef.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BinaryFileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(BinaryFileUtils.class);

    private BinaryFileUtils() {
    }

    /**
     * Unpacks the CEF binaries of the given version. This stand-in carries no binaries: it only logs.
     */
    public static void unZip(String version) {
        LOGGER.info("CEF binaries {}: none bundled with this stand-in, nothing unpacked", version);
    }
}
