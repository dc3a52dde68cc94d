/*
 * Tracks running configuration task packages by id and runs their tasks on a shared thread pool.
 * start must run before addTaskPackage, since the pool is created there. addTaskPackage registers
 * a package, marks it in progress, stamps and announces its start, then submits each task. A
 * static counter rises for each added package and falls when the event bus delivers an end event,
 * which also drops the package from the map; isExistTask reports whether that counter is non-zero.
 */
package com.prirarix.pctool.toolkit.config.misc;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.toolkit.config.domain.ConfigCollectTask;
import com.prirarix.pctool.toolkit.config.domain.TaskPackage;
import com.prirarix.pctool.toolkit.config.event.TaskPackageBeginEvent;
import com.prirarix.pctool.toolkit.config.event.TaskPackageEndEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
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

/**
 * Singleton. The map is also changed by the event-bus handler and add and remove run on whichever
 * threads call them, so it is a ConcurrentHashMap.
 */
public class TaskDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    /**
     * Keyed by task package id; adding a package whose id is already present replaces the earlier
     * entry.
     */
    private Map<String, TaskPackage> taskPackageMap = new ConcurrentHashMap<>();
    private ExecutorService threadPool;
    /**
     * Static and shared by all callers: raised by each addTaskPackage and lowered by each end
     * event, so it counts packages added but not yet reported finished.
     */
    private static AtomicInteger isRunTaskCounts = new AtomicInteger(0);

    private static TaskDispatcher instance = new TaskDispatcher();

    public static TaskDispatcher getInstance() {
        return instance;
    }

    private TaskDispatcher() {
        // The single instance is built when the class initialises, so the end-event handler is
        // registered before start is ever called.
        EventBusUtils.getEventBus().register(new EventHandler());
    }

    public void start() {
        ThreadFactory collectThreadFactory =
                new ThreadFactoryBuilder().setNameFormat("config-thread-pool-%d")
                        .setPriority(Thread.NORM_PRIORITY + 1).build();
        // 线程数为处理器数的5倍
        int threadCount = Runtime.getRuntime().availableProcessors() * 5;
        // The scheduled executor keeps a fixed core size; for example, 8 processors give 40
        // threads.
        this.threadPool = new ScheduledThreadPoolExecutor(threadCount, collectThreadFactory);

        LOGGER.info("启动设备批量配置调度器，线程数量:{}", threadCount);
    }

    public void stop() {
        // Requires start to have run first, since the pool is only created there; running tasks
        // are interrupted and queued ones discarded.
        threadPool.shutdownNow();
    }



    /**
     * 判断运行任务计数器是否归零
     * @return true,任务计数器不为零；false,任务计数器为零
     */
    public boolean isExistTask(){
        if (isRunTaskCounts.get() != 0){
            return true;
        }
        return false;
    }

    /**
     * 添加要执行配置任务
     * @param taskPackage 任务包
     */
    public void addTaskPackage(TaskPackage taskPackage) {
        // 计数加1
        isRunTaskCounts.getAndIncrement();

        this.taskPackageMap.put(taskPackage.getTaskPackageId(), taskPackage);
        // 将任务包的状态立即置为PROGRESS,当页面发现该标志时，立即影藏相应的按钮
        this.taskPackageMap.get(taskPackage.getTaskPackageId()).setState(TaskPackageState.PROGRESS);

        // 设置任务包开始时间
        taskPackage.setBeginTime(new Date());
        // The begin event is posted before any task is submitted, using the time just set on the
        // package.
        final TaskPackageBeginEvent beginEvent =
                new TaskPackageBeginEvent(taskPackage.getTaskPackageId(), taskPackage.getBeginTime());
        EventBusUtils.getEventBus().post(beginEvent);

        for (ConfigCollectTask task : taskPackage.getTaskItems()) {
            this.threadPool.execute(task);
        }
    }

    /**
     * 从内存中删除任务
     * @param taskPackageId 任务包id
     */
    public void removeTaskPackage(String taskPackageId){
        // An unknown or ended id is ignored. Clearing the item list affects every holder of this
        // package.
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        for (ConfigCollectTask task : taskPackage.getTaskItems()) {
            task = null;
        }
        taskPackage.getTaskItems().clear();
        // The running counter is not lowered here; only an end event does that.
        taskPackageMap.remove(taskPackageId);
        taskPackage = null;
    }

    public void cancelTaskPackage(String taskPackageId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        // The state changes before the tasks are asked to cancel; the package stays in the map
        // until its end event or removal.
        taskPackage.setState(TaskPackageState.CANCEL);


        for (ConfigCollectTask task : taskPackage.getTaskItems()) {
            task.cancel();
        }
    }

    public TaskPackage getTaskPackage(String taskPackageId) {
        if (this.taskPackageMap.containsKey(taskPackageId)) {
            return this.taskPackageMap.get(taskPackageId);
        }
        return null;
    }

    public ConfigCollectTask getTask(String taskPackageId, String taskId) {
        if (this.taskPackageMap.containsKey(taskPackageId)) {
            TaskPackage taskPackage = this.taskPackageMap.get(taskPackageId);
            // Returns the first task whose id matches, or null when either the package or the task
            // is unknown.
            Optional<ConfigCollectTask> optional = taskPackage.getTaskItems().stream()
                    .filter(p -> p.getTaskId().equals(taskId)).findFirst();
            if (optional.isPresent()) {
                return optional.get();
            }
        }
        return null;
    }

    public void cancelTask(String taskPackageId, String taskId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }


        // Every task with a matching id is cancelled, not only the first one as in getTask.
        for (ConfigCollectTask task : taskPackage.getTaskItems()) {
            if (task.getTaskId().equals(taskId)) {
                task.cancel();
            }
        }
    }

    public List<TaskPackage> getTaskPackages() {
        List<TaskPackage> taskPackages = new ArrayList<TaskPackage>();
        // The map's current values are copied into a new list, so sorting by TaskPackage's natural
        // order leaves the map untouched.
        for (Iterator<TaskPackage> iter = this.taskPackageMap.values().iterator(); iter
                .hasNext(); ) {
            TaskPackage item = iter.next();
            taskPackages.add(item);
        }

        Collections.sort(taskPackages);
        return taskPackages;
    }

    /**
     * An inner class so the handler can reach the dispatcher's map; it is registered once, in the
     * constructor.
     */
    private class EventHandler {
        @Subscribe
        public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
            // 计数减1
            isRunTaskCounts.getAndDecrement();

            TaskPackage taskPackage = event.getTaskPackage();
            // %tT prints the begin time as hours, minutes and seconds, and %,d groups the elapsed
            // seconds, e.g. 12,345.
            LOGGER.info(String.format("任务完成，任务包id为%s：开始时间%tT 耗时(s):%,d",
                    taskPackage.getTaskPackageId(), taskPackage.getBeginTime(), taskPackage.getElapsedSeconds()));
            // Removing by id means a package already taken out by removeTaskPackage is simply
            // ignored here.
            TaskDispatcher.this.taskPackageMap.remove(event.getTaskPackage().getTaskPackageId());
        }
    }

}
