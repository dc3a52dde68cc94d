/*
 * A TreeMap keyed by strings compared case-insensitively, so "Key" and "key" share one entry.
 */
package com.prirarix.pctool.crt.template.utils;

import java.util.TreeMap;

/**
 * 忽略大小写有序map 内部使用TreeMap实现
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
