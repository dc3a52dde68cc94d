/*
 * Checks whether a code is one of the two supported languages, zh or en.
 */
package com.prirarix.pctool.nls.i18n;

import java.util.Arrays;

public class NLSLocale {

    private static final String[] locales = {"zh", "en"};

    public static boolean verifyLocale(String locale) {
        return Arrays.asList(locales).contains(locale);
    }
}
