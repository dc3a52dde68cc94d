/*
 * Wraps another ILogMap and turns its "not found" results into CmdNotFoundException for the
 * lookups overridden here: a null string, reader or stream, a -1 size, or a missing key in
 * containsKey. Each override forwards to the wrapped map first, then checks the result. Any found
 * value is returned unchanged, so callers can use results without null or -1 checks.
 */
package com.prirarix.pctool.crt.extension.log;

import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.extension.log.base.LogMapAdapter;
import com.prirarix.pctool.crt.extension.log.exception.CmdNotFoundException;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.function.Supplier;

/**
 * 严格的日志数据。<br/>
 * 当被包装的日志数据中没有对应数据（结果为 null 或 -1）时，抛出 {@link CmdNotFoundException}。
 */
public class StrictLogMap extends LogMapAdapter {

    public StrictLogMap(ILogMap logMap) {
        super(logMap);
    }

    @Override
    public boolean containsKey(Object key) {
        // Never returns false: a missing key throws, so this works as an assertion rather than a
        // test.
        if (!logMap.containsKey(key)) {
            throw new CmdNotFoundException(notFoundMessage(key));
        }
        return true;
    }

    @Override
    public String get(Object key) {
        return requireFound(logMap.get(key), () -> notFoundMessage(key));
    }

    @Override
    public String getExtended(Object key) {
        return requireFound(logMap.getExtended(key), () -> notFoundMessage(key));
    }

    @Override
    public int getSize(Object key) {
        int size = logMap.getSize(key);
        // Only -1 is treated as missing; a zero-length command or any other value passes through.
        if (size == -1) {
            throw new CmdNotFoundException(notFoundMessage(key));
        }
        return size;
    }

    @Override
    public int getExtendedSize(Object key) {
        int extendedSize = logMap.getExtendedSize(key);
        if (extendedSize == -1) {
            throw new CmdNotFoundException(notFoundMessage(key));
        }
        return extendedSize;
    }

    @Override
    public BufferedReader getReader(Object key) {
        return requireFound(logMap.getReader(key), () -> notFoundMessage(key));
    }

    @Override
    public BufferedReader getOneReader(Object key, int index) {
        return requireFound(logMap.getOneReader(key, index), () -> notFoundMessage(key));
    }

    @Override
    public BufferedReader getExtendedReader(Object key) {
        return requireFound(logMap.getExtendedReader(key), () -> notFoundMessage(key));
    }

    @Override
    public String getOne(Object key, int index) {
        return requireFound(logMap.getOne(key, index), () -> notFoundMessage(key));
    }

    @Override
    public int getOneSize(Object key, int index) {
        int size = logMap.getOneSize(key, index);
        if (size == -1) {
            throw new CmdNotFoundException(notFoundMessage(key));
        }
        return size;
    }

    @Override
    public InputStream getInputStream(Object key) {
        return requireFound(logMap.getInputStream(key), () -> notFoundMessage(key));
    }

    @Override
    public InputStream getOneInputStream(Object key, int index) {
        return requireFound(logMap.getOneInputStream(key, index), () -> notFoundMessage(key));
    }

    @Override
    public InputStream getExtendedInputStream(Object key) {
        return requireFound(logMap.getExtendedInputStream(key), () -> notFoundMessage(key));
    }


    /**
     * The message is built through the supplier only on failure, so successful lookups skip the
     * localized string lookup.
     */
    private static <T> T requireFound(T result, Supplier<String> messageSupplier) {
        if (result == null) {
            throw new CmdNotFoundException(messageSupplier.get());
        }
        return result;
    }

    private static String notFoundMessage(Object key) {
        // The key is inserted into the localized template with String.format; the message for
        // getOne and getOneReader names only the key, not the index.
        return String.format(I18nUtils.getMessage("pctool_riip_ext_cmd_no_found"), key);
    }
}
