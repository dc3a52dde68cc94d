/*
 * Wraps another ILogMap and forwards every Map and ILogMap call to it unchanged, with no state of
 * its own beyond the reference. Subclasses can extend it and override only the calls whose
 * behaviour they need to change, while the rest pass through. Because put, remove, putAll and
 * clear go straight to the wrapped map, writes through the adapter change that map. The key, value
 * and entry views it returns are also the wrapped map's own.
 */
package com.prirarix.pctool.crt.extension.log.base;

import com.prirarix.pctool.crt.extension.log.CmdPos;
import com.prirarix.pctool.crt.extension.log.LineRange;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

public class LogMapAdapter implements ILogMap {

    /**
     * Protected so subclasses can call the wrapped map directly, bypassing their own overrides. It
     * is never reassigned after construction.
     */
    protected final ILogMap logMap;

    /**
     * Rejects a null map here with NullPointerException, so forwarded calls never meet a null
     * reference later.
     */
    public LogMapAdapter(ILogMap logMap){
        Objects.requireNonNull(logMap);
        this.logMap = logMap;
    }

    @Override
    public int size() {
        return logMap.size();
    }

    @Override
    public boolean isEmpty() {
        return logMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return logMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return logMap.containsValue(value);
    }

    @Override
    public String get(Object key) {
        return logMap.get(key);
    }

    @Override
    public String put(String key, String value) {
        return logMap.put(key, value);
    }

    @Override
    public String remove(Object key) {
        return logMap.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        logMap.putAll(map);
    }

    @Override
    public void clear() {
        logMap.clear();
    }

    @Override
    public Set<String> keySet() {
        return logMap.keySet();
    }

    @Override
    public Collection<String> values() {
        return logMap.values();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return logMap.entrySet();
    }

    @Override
    public String getOne(Object key, int index) {
        return logMap.getOne(key, index);
    }

    @Override
    public String getExtended(Object key) {
        return logMap.getExtended(key);
    }

    @Override
    public int getSize(Object key) {
        return logMap.getSize(key);
    }

    @Override
    public int valueCount(Object key) {
        return logMap.valueCount(key);
    }

    @Override
    public int getOneSize(Object key, int index) {
        return logMap.getOneSize(key, index);
    }

    @Override
    public int getExtendedSize(Object key) {
        return logMap.getExtendedSize(key);
    }

    @Override
    public BufferedReader getReader(Object key) {
        return logMap.getReader(key);
    }

    @Override
    public BufferedReader getOneReader(Object key, int index) {
        return logMap.getOneReader(key, index);
    }

    @Override
    public BufferedReader getExtendedReader(Object key) {
        return logMap.getExtendedReader(key);
    }

    @Override
    public InputStream getInputStream(Object key) {
        return logMap.getInputStream(key);
    }

    @Override
    public InputStream getInputStream(int start, int end) {
        return logMap.getInputStream(start, end);
    }

    @Override
    public InputStream getOneInputStream(Object key, int index) {
        return logMap.getOneInputStream(key, index);
    }

    @Override
    public InputStream getExtendedInputStream(Object key) {
        return logMap.getExtendedInputStream(key);
    }

    @Override
    public String getLine(int line) {
        return logMap.getLine(line);
    }

    @Override
    public int getTotalLine() {
        return logMap.getTotalLine();
    }

    @Override
    public CmdPos[] getCmdMeta() {
        return logMap.getCmdMeta();
    }

    /**
     * Forwarded like the other calls. If the wrapped map keeps the interface default, this call
     * throws UnsupportedOperationException.
     */
    @Override
    public void setLineRangeFilter(BiFunction<String, LineRange, LineRange> function) {
        logMap.setLineRangeFilter(function);
    }
}
