package com.prirarix.pctool.common.util.misc;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared worker threads of the JavaFX pages. Work runs on daemon threads; the callbacks of
 * runWithCallBack run on the JavaFX application thread, so they may touch the scene graph.
 */
public class ThreadUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadUtils.class);

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(factory("pctool-worker"));

    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(
            Math.max(4, Runtime.getRuntime().availableProcessors()), factory("pctool-scheduler"));

    private ThreadUtils() {
    }

    private static ThreadFactory factory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Logs what the task throws; a pool would otherwise keep it silently in the future (and a
     * periodic task would stop without a trace).
     */
    private static Runnable logged(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                LOGGER.error("后台任务执行异常", e);
                throw e;
            }
        };
    }

    public static Future<?> run(Runnable runnable) {
        return EXECUTOR.submit(logged(runnable));
    }

    public static ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return SCHEDULER.schedule(logged(runnable), delay, unit);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period,
            TimeUnit unit) {
        return SCHEDULER.scheduleAtFixedRate(logged(runnable), initialDelay, period, unit);
    }

    /**
     * Runs the callable on a worker thread and hands its result to the callback on the JavaFX
     * thread. A failure is only logged.
     */
    public static <T> Future<?> runWithCallBack(Callable<T> callable, CallbackWhenTaskFinished<T> callback) {
        return runWithCallBack(callable, callback, null);
    }

    /**
     * As above; a failure goes to exceptionCallback on the JavaFX thread instead of the log.
     */
    public static <T> Future<?> runWithCallBack(Callable<T> callable, CallbackWhenTaskFinished<T> callback,
            CallbackWhenTaskFailed exceptionCallback) {
        return run(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                if (exceptionCallback == null) {
                    LOGGER.error("后台任务执行异常", e);
                } else {
                    Platform.runLater(() -> exceptionCallback.taskFailed(e));
                }
                return;
            }
            Platform.runLater(() -> callback.taskFinished(result));
        });
    }

    /**
     * Runs the task (a JavaFX Task, a download task...) on a worker thread; once it has returned,
     * however it ended, the callback gets null on the JavaFX thread.
     */
    public static <T> Future<?> runWithCallBack(Runnable task, CallbackWhenTaskFinished<T> callback) {
        return run(() -> {
            try {
                task.run();
            } finally {
                Platform.runLater(() -> callback.taskFinished(null));
            }
        });
    }

    /**
     * Sleeps without throwing; an interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public interface CallbackWhenTaskFinished<T> {
        void taskFinished(T result);
    }

    public interface CallbackWhenTaskFailed {
        void taskFailed(Throwable exception);
    }
}
