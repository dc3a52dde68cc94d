package com.prirarix.pctool.plugins.device.inspect.core.base;

/**
 * 可被其他线程中止等待的对象（如收集超时时中止 CRT 的等待）
 */
public interface TimeoutBreak {
    void timeoutBreak();
}
