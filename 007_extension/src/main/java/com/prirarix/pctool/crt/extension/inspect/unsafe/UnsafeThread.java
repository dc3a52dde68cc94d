/*
 * Wraps one worker thread that runs tasks handed over through a single pending slot and sleeps on
 * waitLock while the slot is empty. The owning executor hands over tasks with offerTask. It reads
 * isRunningTask, isStopped and the last-run time to decide whether to recycle or drop the worker.
 * interruptWorker ends the loop gently and forceStop kills the thread. The flags are volatile and
 * are changed under this object's monitor.
 */
package com.prirarix.pctool.crt.extension.inspect.unsafe;

import com.prirarix.pctool.crt.extension.utils.I18nUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 不稳定线程
 */
public class UnsafeThread  {

    private final AtomicReference<Runnable> pendingTask;
    /**
     * Set at creation and again when each task starts and ends.
     */
    private volatile long lastRunningTimestamp = System.currentTimeMillis();
    private volatile boolean stopRequested = false;
    private volatile boolean interruptRequested = false;
    private volatile boolean runningTask = false;
    private final Object waitLock;
    private final Thread worker;

    UnsafeThread(Runnable task, ThreadFactory threadFactory) {
        pendingTask = new AtomicReference<>(task);
        waitLock = new Object();
        worker = threadFactory.newThread(this::workerLoop);
        worker.start();
    }

    synchronized long getLastRunningTimestamp() {
        return lastRunningTimestamp;
    }

    @SuppressWarnings("deprecation")
    synchronized void forceStop() {
        // Stopping the worker from inside its own task is refused.
        if (Thread.currentThread() == worker) {
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_cannot_finish_self"));
        }
        try {
            stopRequested = true;
            interruptRequested = true;
            runningTask = false;
            // LinkageError and ThreadDeath from the stop are swallowed; the flags are set before
            // the call, so the worker counts as stopped either way.
            worker.stop();
        } catch (LinkageError | ThreadDeath ignore) {
            /* ignore */
        } finally {
            runningTask = false;
        }
    }

    /**
     * 在{@link SecurityException}时并不合理的状态
     */
    synchronized void interruptWorker() {
        try {
            stopRequested = true;
            interruptRequested = true;
            runningTask = false;
            // The interrupt wakes the worker from waitLock.wait; a running task receives the
            // interrupt status, and the loop exits after that task.
            worker.interrupt();
        } catch (SecurityException ignore) {
            /* ignore */
        }
    }

    public synchronized boolean isStopped() {
        return stopRequested || !worker.isAlive();
    }

    public synchronized boolean isRunningTask() {
        return runningTask;
    }

    public synchronized boolean isAlive() {
        return worker.isAlive();
    }

    /**
     * Accepts only when the worker is not stopped, not running and its slot is empty. It holds
     * this and then waitLock; the worker never takes this while holding waitLock, so this lock
     * order cannot deadlock.
     */
    synchronized boolean offerTask(Runnable task) {
        if (isStopped() || runningTask) {
            return false;
        }
        if (pendingTask.get() != null) {
            return false;
        }
        pendingTask.set(task);
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        return true;
    }

    private void workerLoop() {
        Thread currentThread = Thread.currentThread();
        while (!interruptRequested && !currentThread.isInterrupted()) {
            // getAndSet claims the task atomically, so it runs only once.
            Runnable task = pendingTask.getAndSet(null);
            if (task != null) {
                try {
                    synchronized (this) {
                        runningTask = true;
                        lastRunningTimestamp = System.currentTimeMillis();
                    }
                    // If the task throws, finally clears runningTask and the exception ends the
                    // loop, so the thread dies and isStopped reports true.
                    task.run();
                } finally {
                    synchronized (this) {
                        lastRunningTimestamp = System.currentTimeMillis();
                        runningTask = false;
                    }
                }
            } else {
                synchronized (waitLock) {
                    // The slot is rechecked under waitLock; offerTask fills it before taking the
                    // lock to notify, so a hand-off cannot be missed.
                    while (!interruptRequested && !currentThread.isInterrupted() && pendingTask.get() == null) {
                        try {
                            waitLock.wait();
                        } catch (InterruptedException e) {
                            currentThread.interrupt();
                            break;
                        }
                    }
                }
            }
        }
    }
}
