/*
 * Holds the p2 installable unit IDs of the application and plugin feature groups, used as query
 * IDs, and the product ID read from the product.id system property with pctool as the fallback.
 */
package com.prirarix.pctool.p2.utils;

public class P2Constants {

    public static final String APPLICATION_FEATURE_ID = "com.prirarix.pctool.mainapp.feature.feature.group";
    public static final String DEVICE_FEATURE_ID = "com.prirarix.pctool.plugins.device.feature.feature.group";
    public static final String DOCUMENT_FEATURE_ID = "com.prirarix.pctool.plugins.document.feature.feature.group";
    public static final String ELEARNING_FEATURE_ID = "com.prirarix.pctool.plugins.elearning.feature.feature.group";
    public static final String TOOLKIT_FEATURE_ID = "com.prirarix.pctool.plugins.toolkit.feature.feature.group";

    private P2Constants() {

    }

    /**
     * The property is read once when the class initializes, so setting it later has no effect.
     */
    public static final String PRODUCT_ID = System.getProperty("product.id", "pctool");
}
