/*
 * Runs log-collection task packages on one shared thread pool and tracks them until they end. The
 * single static instance registers an inner subscriber on the shared event bus when created. start
 * must run before addTaskPackage, which marks a package in progress, stamps its begin time, posts
 * a begin event and submits its tasks. A TaskPackageEndEvent lowers the running count and drops
 * the package from the map that the lookup and cancel methods read.
 */
package com.prirarix.pctool.logcollect.misc;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.logcollect.domain.LogCollectTask;
import com.prirarix.pctool.logcollect.domain.TaskPackage;
import com.prirarix.pctool.logcollect.event.TaskPackageBeginEvent;
import com.prirarix.pctool.logcollect.event.TaskPackageEndEvent;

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

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务包调度器
 * （采用线程池方式执行任务包中子任务）
 *
 */
public class TaskDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    //任务包Map
    private Map<String , TaskPackage> taskPackageMap = new ConcurrentHashMap<>();
    //线程池
    private ExecutorService threadPool;
    //任务数量
    private static AtomicInteger isRunTaskCounts = new AtomicInteger(0);
    //单例调度器
    private static TaskDispatcher instance = new TaskDispatcher();
    //事件处理器
    private EventHandler eventHandler;

    public static TaskDispatcher getInstance() {
        return instance;
    }

    private TaskDispatcher() {
        // The subscriber is live from class initialisation, before start has created the pool.
        eventHandler = new EventHandler();
        EventBusUtils.getEventBus().register(eventHandler);
    }

    /**
     * 初始化创建线程池
     */
    public void start() {
        ThreadFactory collectThreadFactory =
                new ThreadFactoryBuilder()
                        .setNameFormat("log-collect-thread-pool-%d")
                        .setPriority(Thread.NORM_PRIORITY + 1)
                        .build();
        // Five threads per logical processor, e.g. 8 processors give 40 threads; further tasks
        // wait in the executor's queue.
        int threadCount = Runtime.getRuntime().availableProcessors() * 5;
        threadPool = new ScheduledThreadPoolExecutor(threadCount , collectThreadFactory);
        LOGGER.info("启动日志采集任务调度器，线程数量:{}", threadCount);
    }

    /**
     * 停止调度器
     */
    public void stop() {
        // threadPool is null until start runs, so stop needs start first; shutdownNow interrupts
        // running tasks and drops queued ones.
        threadPool.shutdownNow();
    }

    /**
     * 是否存在任务
     */
    public boolean isExistTask() {
        if (isRunTaskCounts.get() != 0) {
            return true;
        }
        return false;
    }

    /**
     * 添加任务包
     */
    public void addTaskPackage(TaskPackage taskPackage) {
        // Raised before any task is submitted so isExistTask reports true as soon as submission
        // begins.
        isRunTaskCounts.getAndIncrement();
        taskPackageMap.put(taskPackage.getTaskPackageId() , taskPackage);
        taskPackageMap.get(taskPackage.getTaskPackageId()).setState(TaskPackageState.PROGRESS);
        // Set before the event is built so the event and the package carry the same Date.
        taskPackage.setBeginTime(new Date());
        TaskPackageBeginEvent beginEvent = new TaskPackageBeginEvent(taskPackage.getTaskPackageId() , taskPackage.getBeginTime());
        EventBusUtils.getEventBus().post(beginEvent);
        for (LogCollectTask task : taskPackage.getTaskItems()) {
            // Tasks of one package may run in parallel, up to the pool size.
            threadPool.execute(task);
        }
    }

    /**
     * 移除任务包
     */
    public void removeTaskPackage(String taskPackageId) {
        // Unknown ids are ignored; the package's task list is emptied and it leaves the map
        // without its tasks being cancelled.
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        for (LogCollectTask task : taskPackage.getTaskItems()) {
            task = null;
        }
        taskPackage.getTaskItems().clear();
        taskPackageMap.remove(taskPackageId);
        taskPackage = null;
    }

    /**
     * 取消一个任务包
     */
    public void cancelTaskPackage(String taskPackageId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        taskPackage.setState(TaskPackageState.CANCEL);
        for (LogCollectTask task : taskPackage.getTaskItems()) {
            task.cancel();
        }
    }

    /**
     * 根据任务包id取任务包
     */
    public TaskPackage getTaskPackage(String taskPackageId) {
        if (taskPackageMap.containsKey(taskPackageId)) {
            return taskPackageMap.get(taskPackageId);
        }
        return null;
    }

    /**
     * 根据任务包id和任务id取任务，找不到时返回null
     */
    public LogCollectTask getTask(String taskPackageId, String taskId) {
        if (taskPackageMap.containsKey(taskPackageId)) {
            TaskPackage taskPackage = taskPackageMap.get(taskPackageId);
            Optional<LogCollectTask> optional = taskPackage.getTaskItems().stream().filter(p ->
                    p.getTaskId().equals(taskId)).findFirst();
            if (optional.isPresent()) {
                return optional.get();
            }
        }
        return null;
    }

    /**
     * 取消一个任务
     */
    public void cancelTask(String taskPackageId, String taskId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        for (LogCollectTask task : taskPackage.getTaskItems()) {
            // Unlike getTask, this cancels every task with a matching id, not just the first.
            if (task.getTaskId().equals(taskId)) {
                task.cancel();
            }
        }
    }

    /**
     * 获取全部任务包
     */
    public List<TaskPackage> getTaskPackages() {
        List<TaskPackage> taskPackages = new ArrayList<>();
        for (TaskPackage item : taskPackageMap.values()) {
            taskPackages.add(item);
        }
        // Relies on TaskPackage's natural ordering; the returned list is a fresh list, so changing
        // it leaves the map untouched.
        Collections.sort(taskPackages);
        return taskPackages;
    }

    private class EventHandler {

        @Subscribe
        public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
            // Drops once per end event, e.g. two packages added and one ended leaves 1, so
            // isExistTask stays true.
            isRunTaskCounts.getAndDecrement();
            TaskPackage taskPackage = event.getTaskPackage();
            // %tT prints the begin time as hours:minutes:seconds and %,d the elapsed seconds with
            // grouping, e.g. 1,234.
            LOGGER.info(String.format("任务完成，任务包id为%s：开始时间%tT 耗时(s):%,d",
                    taskPackage.getTaskPackageId(), taskPackage.getBeginTime(), taskPackage.getElapsedSeconds()));
            taskPackageMap.remove(event.getTaskPackage().getTaskPackageId());
        }
    }

    @PreDestroy
    public void preDestroy() {
        // Only unregisters the subscriber; shutting down the pool is left to stop.
        EventBusUtils.getEventBus().unregister(eventHandler);
    }


}
