/*
 * Holds the p2 unit ids of the product and the main application feature group.
 */
package com.prirarix.pctool.p2.util;

public class Constants {

    //p2 feature 产品的id
    public static final String PRODUCT_ID = "com.prirarix.pctool.app.product";

    //p2 主应用的feature.group的id
    public static final String APPLICATION_FEATURE_ID = "com.prirarix.pctool.app.feature.feature.group";
}
