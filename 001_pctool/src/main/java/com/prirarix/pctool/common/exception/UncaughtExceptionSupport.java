package com.prirarix.pctool.common.exception;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局非捕获异常处理（JavaFX 主程序 003 MainApp 启动时创建）：创建它的线程（JavaFX 线程）及其他所有线程的
 * 非捕获异常都带一个错误编号写入日志
 */
public class UncaughtExceptionSupport implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UncaughtExceptionSupport.class);

    public UncaughtExceptionSupport() {
        Thread.currentThread().setUncaughtExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exp) {
        LOGGER.error("Unhandled exception in thread {}, error code:{}", thread.getName(), UUID.randomUUID(), exp);
    }
}
