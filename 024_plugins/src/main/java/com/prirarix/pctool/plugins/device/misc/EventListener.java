/*
 * Callback taking one event of type T; the batch executor uses it for progress and finish events.
 */
package com.prirarix.pctool.plugins.device.misc;

/**
 * 事件处理
 */
public interface EventListener<T> {
    void handle(T event);
}
