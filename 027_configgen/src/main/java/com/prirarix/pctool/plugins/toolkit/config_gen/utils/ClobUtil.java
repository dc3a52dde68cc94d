/*
 * Converts between JDBC Clob values and Strings in both directions. Each method returns null for
 * null input. It also returns null, after logging the error, when the driver or SerialClob throws
 * SQLException.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.utils;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import java.sql.Clob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 大型文本字段处理工具类
 *
 */
public class ClobUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClobUtil.class);

    /**
     * 转换clob字段为string字符串
     *
     * @param clob 要转换的clob参数
     * @return 转换出来后的string字符串
     */
    public static String convertClob2Str(Clob clob) {
        if (clob == null) {
            return null;
        }

        try {
            // Clob positions start at 1, so reading from position 1 for the full length returns
            // the whole text. The long length is narrowed to int because getSubString takes an
            // int.
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_clob_to_string_conversion_failed,e);
        }
        return null;
    }

    /**
     * 转换string字符串为clob字段
     *
     * @param str 要转换的string字符串
     * @return 转换出来后的clob字段
     */
    public static Clob convertStr2Clob(String str) {
        if (str == null) {
            return null;
        }

        try {
            // SerialClob builds an in-memory Clob from the character array, so no database
            // connection is involved.
            return new SerialClob(str.toCharArray());
        } catch (SQLException e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_string_to_clob_conversion_failed,e);
        }
        return null;
    }
}
