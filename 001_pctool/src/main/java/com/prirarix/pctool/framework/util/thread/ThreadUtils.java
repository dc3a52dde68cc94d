package com.prirarix.pctool.framework.util.thread;

import cn.hutool.cron.Scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具类：后台任务的公共线程池、延时/定时任务及 cron 任务
 */
public final class ThreadUtils {

    /**
     * 后台任务线程池：无缓冲队列，线程按需创建，空闲 60 秒回收
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            8,
            Integer.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new SimpleThreadFactory("pctool-worker-"));

    /**
     * 延时及周期任务线程池
     */
    private static final ScheduledThreadPoolExecutor SCHEDULER = createScheduledThreadPool(8, "pctool-scheduler-");

    /**
     * cron 表达式任务调度器（支持秒，及 Quartz 风格的 "?" 和年份位）
     */
    private static final Scheduler CRON_SCHEDULER = new Scheduler();

    static {
        CRON_SCHEDULER.setMatchSecond(true);
        CRON_SCHEDULER.setDaemon(true);
    }

    private ThreadUtils() {
    }

    /**
     * 在后台线程中执行任务
     */
    public static Future<?> run(Runnable runnable) {
        return EXECUTOR.submit(runnable);
    }

    /**
     * 在后台线程中执行任务
     */
    @SuppressWarnings("unchecked")
    public static Future<Void> submit(Runnable runnable) {
        return (Future<Void>) EXECUTOR.submit(runnable);
    }

    /**
     * 在后台线程中执行有返回值的任务
     */
    public static <T> Future<T> submit(Callable<T> callable) {
        return EXECUTOR.submit(callable);
    }

    /**
     * 延时后在后台线程中执行任务（不占用调度线程）
     */
    public static ScheduledFuture<?> runLater(Runnable runnable, long delay, TimeUnit unit) {
        return SCHEDULER.schedule(() -> {
            EXECUTOR.execute(runnable);
        }, delay, unit);
    }

    /**
     * 延时执行任务
     */
    @SuppressWarnings("unchecked")
    public static ScheduledFuture<Void> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return (ScheduledFuture<Void>) SCHEDULER.schedule(runnable, delay, unit);
    }

    /**
     * 延时执行有返回值的任务
     */
    public static <T> ScheduledFuture<T> schedule(Callable<T> callable, long delay, TimeUnit unit) {
        return SCHEDULER.schedule(callable, delay, unit);
    }

    /**
     * 按 cron 表达式周期执行任务，例如 "0 0 0 1/1 * ? *" 为每天零点
     *
     * @return 任务ID，用于 {@link #unscheduled(String)}
     */
    public static synchronized String schedule(String cron, Runnable runnable) {
        String id = CRON_SCHEDULER.schedule(cron, runnable);
        if (!CRON_SCHEDULER.isStarted()) {
            CRON_SCHEDULER.start();
        }
        return id;
    }

    /**
     * 取消 cron 任务
     *
     * @param id {@link #schedule(String, Runnable)} 返回的任务ID
     */
    public static synchronized void unscheduled(String id) {
        if (id != null) {
            CRON_SCHEDULER.deschedule(id);
        }
    }

    /**
     * 以固定频率周期执行任务
     */
    @SuppressWarnings("unchecked")
    public static ScheduledFuture<Void> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return (ScheduledFuture<Void>) SCHEDULER.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    /**
     * 以固定间隔（上次结束到下次开始）周期执行任务
     */
    @SuppressWarnings("unchecked")
    public static ScheduledFuture<Void> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        return (ScheduledFuture<Void>) SCHEDULER.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }

    /**
     * 休眠；被中断时恢复中断标志并立即返回
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 休眠；被中断时恢复中断标志并立即返回
     */
    public static void sleep(long time, TimeUnit unit) {
        sleep(unit.toMillis(time));
    }

    /**
     * 等待全部任务完成
     */
    public static void waitAll(FutureTask<?>... tasks) throws InterruptedException, ExecutionException {
        for (FutureTask<?> task : tasks) {
            task.get();
        }
    }

    /**
     * 创建固定大小的线程池（无界队列）
     */
    public static ThreadPoolExecutor createFixedSizeThreadPool(int size, String prefix) {
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new SimpleThreadFactory(prefix));
    }

    /**
     * 创建定时任务线程池
     */
    public static ScheduledThreadPoolExecutor createScheduledThreadPool(int size, String prefix) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(size, new SimpleThreadFactory(prefix));
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * 带名称前缀的守护线程工厂
     */
    public static class SimpleThreadFactory implements ThreadFactory {

        private final AtomicInteger counter = new AtomicInteger(1);

        private final String prefix;

        public SimpleThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, prefix + counter.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
}
