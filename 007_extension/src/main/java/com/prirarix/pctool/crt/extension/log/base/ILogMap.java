/*
 * Defines a string-keyed map of log content that also exposes each key's content by index, in an
 * extended form, or as a whole, and as a size, BufferedReader or InputStream. It also reads lines
 * by global number, reports command position metadata, and accepts an optional line range filter.
 */
package com.prirarix.pctool.crt.extension.log.base;

import com.prirarix.pctool.crt.extension.log.CmdPos;
import com.prirarix.pctool.crt.extension.log.LineRange;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Map;
import java.util.function.BiFunction;

public interface ILogMap extends Map<String, String> {
    String get(Object key);
    String getOne(Object key, int index);
    String getExtended(Object key);
    int getSize(Object key);
    int valueCount(Object key);

    int getOneSize(Object key, int index);
    int getExtendedSize(Object key);
    BufferedReader getReader(Object key);

    BufferedReader getOneReader(Object key, int index);
    BufferedReader getExtendedReader(Object key);

    /**
     * 获取一个指向key对应内容的InputStream
     */
    InputStream getInputStream(Object key);

    /**
     * 获取一个指向start到end内容的InputStream
     */

    InputStream getInputStream(int start, int end);
    InputStream getOneInputStream(Object key, int index);

    InputStream getExtendedInputStream(Object key);
    /**
     * 获取全局行号的内容
     */
    String getLine(int line);

    /**
     * 获取内容的全局行数
     */
    int getTotalLine();

    CmdPos[] getCmdMeta();

    /**
     * Implementations that do not override this reject any filter with
     * UnsupportedOperationException. The function receives a key and a LineRange and returns a
     * LineRange.
     */
    default void setLineRangeFilter(BiFunction<String, LineRange, LineRange> function) {
        throw new UnsupportedOperationException("未实现的接口");
    }
}
