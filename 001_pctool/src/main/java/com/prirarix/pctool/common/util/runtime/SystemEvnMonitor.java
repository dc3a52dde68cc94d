package com.prirarix.pctool.common.util.runtime;

import com.prirarix.pctool.framework.util.thread.ThreadUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统指标监控：每分钟把 JVM 内存、线程数和系统负载写入日志
 */
public class SystemEvnMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemEvnMonitor.class);

    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private SystemEvnMonitor() {
    }

    /**
     * 启动监控，重复调用只启动一次
     */
    public static void startMonitor() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        ThreadUtils.scheduleAtFixedRate(SystemEvnMonitor::log, 0, 1, TimeUnit.MINUTES);
    }

    private static void log() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        LOGGER.info("系统指标: 堆内存 {}M/{}M, 线程数 {}, 系统负载 {}, 处理器 {}", heap.getUsed() >> 20,
                heap.getMax() >> 20, ManagementFactory.getThreadMXBean().getThreadCount(),
                os.getSystemLoadAverage(), os.getAvailableProcessors());
    }
}
