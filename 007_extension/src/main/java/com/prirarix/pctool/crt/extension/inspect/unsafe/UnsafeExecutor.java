/*
 * Runs tasks on reusable UnsafeThread workers that can be interrupted or force-stopped, and also
 * runs keyed delayed tasks. Each instance keeps idle and busy queues guarded by its own monitor.
 * execute hands a task to an idle worker or starts a new one, and puts that worker in busy. One
 * static monitor thread runs each instance's maintenance every second: it drops stopped workers
 * and long-idle ones, moves busy workers with no running task back to idle, then starts due
 * delayed tasks. The delayed-task map and its two-thread pool are static, so every instance shares
 * and scans them.
 */
package com.prirarix.pctool.crt.extension.inspect.unsafe;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于执行一些不安全的操作
 */
public class UnsafeExecutor {
    private static final Logger logger = LoggerFactory.getLogger(UnsafeExecutor.class);
    /**
     * One thread shared by every instance, for maintenance and for schedule; a long command passed
     * to schedule delays maintenance for all executors.
     */
    private static final ScheduledExecutorService monitorExecutor
            = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setNamePrefix("executor-monitor-").build());
    private final long maxIdleMillis;
    private final ThreadFactory threadFactory;
    private final Queue<UnsafeThread> idleThreads = new LinkedList<>();
    private final Queue<UnsafeThread> busyThreads = new LinkedList<>();

    public UnsafeExecutor(long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory) {
        // Example: 30 seconds gives maxIdleMillis 30000.
        this.maxIdleMillis = TimeUnit.MILLISECONDS.convert(keepAliveTime, unit);
        this.threadFactory = threadFactory;
        scheduleMaintenance();
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return monitorExecutor.schedule(command, delay, unit);
    }

    /**
     * Idle workers are tried in order. One that refuses the task (stopped, running, or already
     * holding a pending task) is interrupted and dropped. With no idle worker left, a new thread
     * is started with the task. The returned worker is what stop and release expect.
     */
    public synchronized UnsafeThread execute(Runnable command) {
        UnsafeThread thread;
        while ((thread = idleThreads.poll()) != null) {
            if (thread.offerTask(command)) {
                busyThreads.add(thread);
                return thread;
            }
            thread.interruptWorker();
        }
        thread = new UnsafeThread(command, threadFactory);
        busyThreads.add(thread);
        return thread;
    }

    private void scheduleMaintenance() {
        monitorExecutor.scheduleWithFixedDelay(() -> {
            cleanUpThreads();
            recycleFinishedThreads();
            runDueDelayTasks();
        }, 1, 1, TimeUnit.SECONDS);
    }

    private synchronized void recycleFinishedThreads() {
        List<UnsafeThread> recycleList = null;
        for (UnsafeThread busyThread : busyThreads) {
            // A busy worker with no running task goes back to idle.
            if (!busyThread.isRunningTask()) {
                if (recycleList == null) {
                    recycleList = new ArrayList<>();
                }
                recycleList.add(busyThread);
            }
        }
        if (recycleList == null) {
            return;
        }
        busyThreads.removeAll(recycleList);
        idleThreads.addAll(recycleList);
    }

    /**
     * Busy workers that are stopped or whose thread has died are interrupted and dropped. Idle
     * ones are dropped once their idle time reaches maxIdleMillis: with 30000, a worker whose last
     * task ended 31000 ms ago goes at the next tick.
     */
    private synchronized void cleanUpThreads() {
        List<UnsafeThread> cleanupList = null;
        for (UnsafeThread busyThread : busyThreads) {
            if (busyThread.isStopped()) {
                busyThread.interruptWorker();
                if (cleanupList == null) {
                    cleanupList = new ArrayList<>();
                }
                cleanupList.add(busyThread);
            }
        }
        for (UnsafeThread idleThread : idleThreads) {
            boolean isTimeout = !idleThread.isRunningTask()
                    && (System.currentTimeMillis() - idleThread.getLastRunningTimestamp()) >= maxIdleMillis;
            if (isTimeout) {
                idleThread.interruptWorker();
                if (cleanupList == null) {
                    cleanupList = new ArrayList<>();
                }
                cleanupList.add(idleThread);
            }
        }
        if (cleanupList != null) {
            busyThreads.removeAll(cleanupList);
            idleThreads.removeAll(cleanupList);
        }
    }

    /**
     * The worker is force-stopped and kept out of both queues, so it is never reused.
     */
    public synchronized void stop(UnsafeThread thread) {
        busyThreads.remove(thread);
        thread.forceStop();
    }

    /**
     * Blocks the caller, polling every millisecond, until the worker's task ends or the caller is
     * interrupted, then moves the worker to idle. The move happens only if the worker is still in
     * busy, so one already recycled by maintenance or removed by stop is not added twice. A dead
     * or stopped worker is only dropped.
     */
    public void release(UnsafeThread thread) {
        if (!thread.isAlive() || thread.isStopped()) {
            synchronized (this) {
                busyThreads.remove(thread);
            }
            return;
        }
        Thread currentThread = Thread.currentThread();
        while (!currentThread.isInterrupted() && thread.isRunningTask()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                currentThread.interrupt();
                break;
            }
        }
        synchronized (this) {
            if (busyThreads.remove(thread)) {
                idleThreads.add(thread);
            }
        }
    }

    private final static ConcurrentHashMap<String, Runnable> delayTaskMap = new ConcurrentHashMap<>();
    private static ExecutorService delayExecutorService = Executors.newFixedThreadPool(2);

    private static final String DELAYED_MAP_KEY_SEPARATOR = "&&";

    /**
     * 添加延时任务
     * @param key key
     */
    public void addDelayTask(String key, Runnable task) {
        if (CharSequenceUtil.isBlank(key)) {
            throw new IllegalArgumentException("参数有误");
        }
        // A repeated key replaces the earlier task. Only keys holding "&&" and a due time are ever
        // run; see generateTaskKey.
        delayTaskMap.put(key, task);
    }

    /**
     * 移除延时任务
     * @param key key
     */
    public void removeDelayTask(String key) {
        delayTaskMap.remove(key);
    }

    /**
     * The key is a random UUID without dashes, then "&&", then the due time in epoch milliseconds:
     * at 1000000 ms with second 5 it ends in "&&1005000".
     */
    public static String generateTaskKey(int second) {
        return UUID.randomUUID().toString().replace("-", "")
                + DELAYED_MAP_KEY_SEPARATOR + (System.currentTimeMillis() + second * 1000);
    }

    /**
     *处理延时队列
     */
    private void runDueDelayTasks() {
        try {
            for (Map.Entry<String, Runnable> entry : delayTaskMap.entrySet()) {
                String key = entry.getKey();
                if (!key.contains(DELAYED_MAP_KEY_SEPARATOR)) {
                    continue;
                }
                String time = key.split(DELAYED_MAP_KEY_SEPARATOR)[1];
                // A parse failure throws out to the catch below, which ends this scan until the
                // next tick.
                if (System.currentTimeMillis() >= Long.valueOf(time)) {
                    // Only the caller whose remove returns the task submits it, so each task runs
                    // once even when several instances scan the map or removeDelayTask races with
                    // this scan.
                    Runnable task = delayTaskMap.remove(key);
                    if (task != null) {
                        delayExecutorService.submit(task);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("handlerDelayedMap error", e);
        }
    }
}
