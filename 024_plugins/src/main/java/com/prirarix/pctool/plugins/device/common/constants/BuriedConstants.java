/*
 * Holds the common path prefix put in front of statistics report keys.
 */
package com.prirarix.pctool.plugins.device.common.constants;

/**
 * 统计上报Common基础信息
 */
public class BuriedConstants {

    private BuriedConstants() {}

    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.basic/";
}
