/*
 * Wraps another log map and forwards every lookup to it, rewriting each key into its "backup
 * "-prefixed form when backup mode is on. When a lookup returns a value, reader or stream, the
 * listener is told the original String key. It also narrows a line range by time, using the log
 * filter settings of the feature set through setFeature; the line-range filter setter passes
 * straight through to the wrapped map.
 */
package com.prirarix.pctool.crt.extension.inspect.misc;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.util.LogFilterUtil;
import com.prirarix.pctool.crt.extension.log.LineRange;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.extension.log.base.LogMapAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RsspLogMap extends LogMapAdapter {

    private static final Logger logger = LoggerFactory.getLogger(RsspLogMap.class);

    private BiConsumer<ILogMap, String> keyUsedListener;

    private CmdFeature feature;

    /**
     * Boxed flag that buildKey unboxes on every lookup, so it must not be set to null, or each
     * lookup throws NullPointerException.
     */
    private Boolean backupSign = false;

    public RsspLogMap(ILogMap logMap) {
        super(logMap);
    }

    public Boolean getBackupSign() {
        return backupSign;
    }

    public void setBackupSign(Boolean backupSign) {
        this.backupSign = backupSign;
    }

    /**
     * With backup mode on, "disp cpu" becomes "backup disp cpu", while "backup disp cpu" is kept
     * as is, so the prefix is never doubled; with it off, the key is only cast. Either way, a
     * non-String key throws ClassCastException.
     */
    public String buildKey(Object key) {
        if (backupSign) {
            String keyStr = (String) key;
            if (keyStr.startsWith("backup ")) {
                return keyStr;
            } else {
                return "backup " + key;
            }
        }
        return (String) key;
    }

    /**
     * Returns the given range unchanged when no feature is set or both its time value and unit are
     * empty. Otherwise it uses the range computed by LogFilterUtil, falling back to the input
     * range when that result is null or the computation throws; the exception is logged.
     */
    public LineRange handleRiipLogTimeFilter(String key, LineRange range) {
        if (feature == null) {
            return range;
        }
        if (LogFilterUtil.isEmpty(feature.getLogFilterTimeVal()) && LogFilterUtil.isEmpty(feature.getLogFilterTimeUnit())) {
            return range;
        } else {
            try {
                LineRange timeRange = LogFilterUtil.getLineRangeByFilterTime(logMap, key, feature);
                return timeRange != null ? timeRange : range;
            } catch (Exception e) {
                logger.error("handleLogTimeFilter", e);
                return range;
            }
        }
    }

    public void setFeature(CmdFeature feature) {
        this.feature = feature;
    }

    @Override
    public void setLineRangeFilter(BiFunction<String, LineRange, LineRange> lineRangeFilter) {
        logMap.setLineRangeFilter(lineRangeFilter);
    }

    @Override
    public String get(Object key) {
        // The listener receives the caller's key, not the rewritten backup key, and only when a
        // value was found; every lookup method below follows the same pattern.
        String v = logMap.get(buildKey(key));
        if (v != null) {
            notifyKeyUsed(key);
        }
        return v;
    }

    @Override
    public String getOne(Object key, int num) {
        String v = logMap.getOne(buildKey(key), num);
        if (v != null) {
            notifyKeyUsed(key);
        }
        return v;
    }

    @Override
    public BufferedReader getReader(Object key) {
        BufferedReader reader = logMap.getReader(buildKey(key));
        if (reader != null) {
            notifyKeyUsed(key);
        }
        return reader;
    }

    @Override
    public BufferedReader getOneReader(Object key, int num) {
        BufferedReader reader = logMap.getOneReader(buildKey(key), num);
        if (reader != null) {
            notifyKeyUsed(key);
        }
        return reader;
    }

    @Override
    public InputStream getInputStream(Object key) {
        InputStream inputStream = logMap.getInputStream(buildKey(key));
        if (inputStream != null) {
            notifyKeyUsed(key);
        }
        return inputStream;
    }

    @Override
    public InputStream getOneInputStream(Object key, int num) {
        InputStream inputStream = logMap.getOneInputStream(buildKey(key), num);
        if (inputStream != null) {
            notifyKeyUsed(key);
        }
        return inputStream;
    }

    private void notifyKeyUsed(Object key) {
        // Non-String keys are never reported to the listener.
        if (!(key instanceof String)) {
            return;
        }
        if (this.keyUsedListener != null) {
            this.keyUsedListener.accept(this, (String) key);
        }
    }

    public void setKeyUsedListener(BiConsumer<ILogMap, String> keyUsedListener) {
        this.keyUsedListener = keyUsedListener;
    }

    public BiConsumer<ILogMap, String> getKeyUsedListener() {
        return keyUsedListener;
    }
}
