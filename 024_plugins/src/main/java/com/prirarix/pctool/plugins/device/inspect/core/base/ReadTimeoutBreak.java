package com.prirarix.pctool.plugins.device.inspect.core.base;

/**
 * 可被其他线程中止读取的对象（如收集超时时中止连接上的读）
 */
public interface ReadTimeoutBreak {
    void readTimeoutBreak();
}
