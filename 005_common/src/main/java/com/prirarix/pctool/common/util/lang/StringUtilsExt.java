package com.prirarix.pctool.common.util.lang;

import org.apache.commons.lang.StringUtils;
import org.slf4j.helpers.MessageFormatter;

/**
 * commons-lang StringUtils plus "{}" formatting.
 */
public class StringUtilsExt extends StringUtils {

    /**
     * Fills each "{}" with the next argument, e.g. format("IP({})_{}", "10.0.0.1", 3) gives
     * "IP(10.0.0.1)_3".
     */
    public static String format(String pattern, Object... args) {
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }
}
