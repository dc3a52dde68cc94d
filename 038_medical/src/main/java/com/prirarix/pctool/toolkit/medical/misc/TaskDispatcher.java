/*
 * Runs task packages on one shared thread pool and keeps the live packages keyed by id. The single
 * instance registers an end-event listener when it is built. start must run before addTaskPackage,
 * which submits to the pool. addTaskPackage counts the package as running, marks it PROGRESS,
 * stamps and announces its begin time, then submits every task. When the package posts its end
 * event, the listener decrements the running count, logs the elapsed time and drops the package
 * from the map, so the cancel and lookup methods only reach packages that have not yet ended.
 */
package com.prirarix.pctool.toolkit.medical.misc;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.toolkit.medical.domain.MedicalTask;
import com.prirarix.pctool.toolkit.medical.domain.TaskPackage;
import com.prirarix.pctool.toolkit.medical.event.TaskPackageBeginEvent;
import com.prirarix.pctool.toolkit.medical.event.TaskPackageEndEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    /**
     * Keyed by package id; adding a second package with the same id replaces the first in the map.
     */
    private Map<String, TaskPackage> taskPackageMap = new ConcurrentHashMap<String, TaskPackage>();
    private ExecutorService threadPool;

    /**
     * 正在执行任务计数
     */
    private static AtomicInteger isRunTaskCounts = new AtomicInteger(0);
    /**
     * Eagerly created singleton, so the end-event listener is registered once, when the class
     * initialises.
     */
    private static TaskDispatcher instance = new TaskDispatcher();

    public static TaskDispatcher getInstance() {
        return instance;
    }

    private TaskDispatcher() {
        EventBusUtils.getEventBus().register(new EventHandler());
    }

    /**
     * 启动taskDispatcher
     */
    public void start() {
        // Worker threads are named log-collect-thread-pool-N and run one step above normal
        // priority.
        ThreadFactory collectThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("log-collect-thread-pool-%d")
                .setPriority(Thread.NORM_PRIORITY + 1)
                .build();

        // 核心线程数等于CPU数*5
        int threadCount = Runtime.getRuntime().availableProcessors() * 5;
        // Core size is five threads per processor; for example, 8 processors give 40 threads.
        // execute on this executor runs tasks with no delay.
        threadPool = new ScheduledThreadPoolExecutor(threadCount, collectThreadFactory);
        LOGGER.info("启动日志采集任务调度器，线程数量:{}", threadCount);

    }

    /**
     * 停止taskDispatcher
     */
    public void stop() {
        // Interrupts running tasks and drops queued ones; addTaskPackage needs start again
        // afterwards.
        threadPool.shutdownNow();
    }

    /**
     * 判断是否存在任务
     */
    public boolean isExistTask() {
        // True while some added package has not yet posted its end event; removeTaskPackage does
        // not change this count.
        if (isRunTaskCounts.get() != 0) {
            return true;
        }
        return false;
    }

    public void addTaskPackage(TaskPackage taskPackage) {
        // Incremented before any task is submitted, so the matching decrement in the end handler
        // cannot run first.
        isRunTaskCounts.getAndIncrement();
        this.taskPackageMap.put(taskPackage.getTaskPackageId(), taskPackage);
        this.taskPackageMap.get(taskPackage.getTaskPackageId()).setState(TaskPackageState.PROGRESS);
        // The begin time is set before the tasks are submitted, so elapsed seconds cover the whole
        // run.
        taskPackage.setBeginTime(new Date());

        TaskPackageBeginEvent beginEvent = new TaskPackageBeginEvent(
                taskPackage.getTaskPackageId(), taskPackage.getBeginTime());
        EventBusUtils.getEventBus().post(beginEvent);

        // Each task is submitted separately, so tasks of one package run concurrently, up to the
        // pool size.
        for (MedicalTask task : taskPackage.getTaskItems()) {
            threadPool.execute(task);
        }
    }

    /**
     * Clears the package's task list and drops it from the map; it does not cancel running tasks
     * or change the running count.
     */
    public void removeTaskPackage(String taskPackageId) {
        // An unknown or ended id is ignored.
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        for (MedicalTask task : taskPackage.getTaskItems()) {
            task = null;
        }
        taskPackage.getTaskItems().clear();
        this.taskPackageMap.remove(taskPackageId);
        taskPackage = null;
    }

    /**
     * Marks the package CANCEL and asks each task to cancel. The package stays in the map until
     * its end event or removeTaskPackage removes it.
     */
    public void cancelTaskPackage(String taskPackageId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        taskPackage.setState(TaskPackageState.CANCEL);
        for (MedicalTask task : taskPackage.getTaskItems()) {
            task.cancel();
        }
    }

    /**
     * Returns null for an unknown id; a removal between containsKey and get also yields null.
     */
    public TaskPackage getTaskPackage(String taskPackageId) {
        if (this.taskPackageMap.containsKey(taskPackageId)) {
            return this.taskPackageMap.get(taskPackageId);
        }
        return null;
    }

    /**
     * Returns the first task whose id matches, or null if either the package or the task is
     * missing.
     */
    public MedicalTask getTask(String taskPackageId, String taskId) {
        if (this.taskPackageMap.containsKey(taskPackageId)) {
            TaskPackage taskPackage = this.taskPackageMap.get(taskPackageId);
            Optional<MedicalTask> optional = taskPackage.getTaskItems().stream()
                    .filter(p -> p.getTaskId().equals(taskId)).findFirst();
            if (optional.isPresent()) {
                return optional.get();
            }
        }
        return null;
    }

    /**
     * Cancels every task with a matching id, not just the first one.
     */
    public void cancelTask(String taskPackageId, String taskId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        for (MedicalTask task : taskPackage.getTaskItems()) {
            if (task.getTaskId().equals(taskId)) {
                task.cancel();
            }
        }
    }

    /**
     * Builds a new list, so changing it leaves the map alone; it is sorted by package id through
     * compareTo.
     */
    public List<TaskPackage> getTaskPackages() {
        List<TaskPackage> taskPackages = new ArrayList<>();
        for (TaskPackage item : this.taskPackageMap.values()) {
            taskPackages.add(item);
        }
        Collections.sort(taskPackages);
        return taskPackages;
    }

    private class EventHandler {
        @Subscribe
        public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
            // Pairs with the increment in addTaskPackage.
            isRunTaskCounts.getAndDecrement();

            TaskPackage taskPackage = event.getTaskPackage();
            // %tT prints the begin time as hours:minutes:seconds, and %,d prints the elapsed
            // seconds with grouping, for example 1,234.
            LOGGER.info(
                    String.format("任务完成，任务包id为%s：开始时间%tT 耗时(s):%,d", taskPackage.getTaskPackageId(),
                            taskPackage.getBeginTime(), taskPackage.getElapsedSeconds()));
            // Once removed, getTaskPackage returns null for this id, and cancel requests for it
            // are ignored.
            taskPackageMap.remove(event.getTaskPackage().getTaskPackageId());
        }
    }
}
