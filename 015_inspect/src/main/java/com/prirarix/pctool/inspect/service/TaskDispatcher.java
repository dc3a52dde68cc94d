/*
 * Schedules inspection task packages and runs their tasks on two thread pools, one for collection
 * and one for rule evaluation, all behind one shared instance. addTaskPackage records a package,
 * then a one-thread scheduler starts it after its delay: it marks the package in progress, posts a
 * begin event and sends each task to the collect pool. A CollectFinishedEvent later moves each
 * still-active task to the rule pool. Offline packages skip the scheduler and go straight to the
 * rule pool. A static counter rises with each added package and falls with each package end event,
 * and startByConfig rebuilds the collect pool only while that counter is zero.
 */
package com.prirarix.pctool.inspect.service;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.inspect.domain.AbstractTask;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.inspect.event.CollectFinishedEvent;
import com.prirarix.pctool.inspect.event.TaskPackageBeginEvent;
import com.prirarix.pctool.inspect.event.TaskPackageEndEvent;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务调度器。
 * 
 * 
 */
public class TaskDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    /**
     * Holds both scheduled and running packages, from the moment they are added until
     * removeTaskPackage or removeScheduleTaskPackage drops them. It is used from the scheduler and
     * worker threads as well as from callers, so it is a ConcurrentHashMap.
     */
    private Map<String, TaskPackage> taskPackageMap = new ConcurrentHashMap<String, TaskPackage>();

    /**
     * Pending schedule futures keyed by package id. The scheduled job removes its own entry once
     * it has dispatched its tasks, so an absent id means the package has started or was never
     * scheduled, and scheduleTaskPackageIsRun relies on that.
     */
    private Map<String, ScheduledFuture<?>> scheduleTaskPackageMap
        = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    /**
     * Collect pool. startByConfig can replace it, and the scheduled job reads this field when it
     * runs, so it uses whichever pool is current at that moment.
     */
    private ExecutorService threadPool;

    private ExecutorService ruleThreadPool;

    /**
     * With a single thread, due packages are started one at a time, each waiting for the previous
     * start job to finish dispatching.
     */
    private ScheduledExecutorService taskPackageScheduler
        = new ScheduledThreadPoolExecutor(1);

    /**
     * Counts packages that have been added and not yet ended, not individual tasks. Each add
     * method increments it and each TaskPackageEndEvent decrements it.
     */
    private static AtomicInteger isRunTaskCounts
        = new AtomicInteger(0);

    /**
     * Base collect thread count read from preferences at start-up. startByConfig scales this base
     * value rather than the current pool size, so repeated calls do not compound the ratio.
     */
    private int inspectCollecThread;

    /**
     * 单例实例。
     */
    private static TaskDispatcher instance = new TaskDispatcher();

    /**
     * 获取任务调度器单例。
     * 
     * @return 任务调度器单例。
     */
    public static TaskDispatcher getInstance() {
        return instance;
    }

    /**
     * 私有构造，单例。
     */
    private TaskDispatcher() {
        // The pools are built before the handler is registered, so any event the handler receives
        // finds both pools in place.
        initConfig();
        EventBusUtils.getEventBus().register(new EventHandler());
    }

    /**
     * 初始化配置。
     */
    private void initConfig() {
        int inspectPriority = 5;
        // A missing property keeps priority 5, and a non-integer value is logged and also keeps 5.
        // The value goes to ThreadFactoryBuilder.setPriority, which accepts only 1 to 10.
        Object temp = System.getProperty("pctool.inspect.priority");
        if (temp != null) {
            try {
                inspectPriority = Integer.parseInt(temp.toString());
            } catch (NumberFormatException exp) {
                LOGGER.warn("inspectPriority设置失败，应当为整形数值。"
                    + "此处将采用默认值："
                        + inspectPriority);
            }
        }
        
        int inspectCollectThread = SystemPreferenceUtils.getCollectThreadCount();
        int inspectRuleThread = SystemPreferenceUtils.getRuleThreadCount();
        
        initThreadPool(inspectCollectThread, inspectRuleThread, inspectPriority);
    }

    /**
     * 初始化线程池。
     * @param inspectCollecThread 巡检采集个数
     * @param inspectRuleThread 巡检规则个数
     * @param inspectPriority 巡检优先级
     */
    private void initThreadPool(int inspectCollecThread
        , int inspectRuleThread, int inspectPriority) {      
        // 巡检采集线程池
        this.inspectCollecThread = inspectCollecThread;
        ThreadFactory collectThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("inspect-collect-thread-pool-%d")
            .setPriority(inspectPriority).build();
        // Collect tasks from addTaskPackage run on this pool; rule work (offline packages and
        // CollectFinishedEvent) runs on ruleThreadPool.
        this.threadPool = new ScheduledThreadPoolExecutor(inspectCollecThread,
            collectThreadFactory);
        LOGGER.info("启动巡检任务调度器，线程数量:{}", inspectCollecThread);

        // 规则线程池 
        ThreadFactory ruleThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("inspect-rule-thread-pool-%d")
            .setPriority(inspectPriority).build();
        // A ScheduledThreadPoolExecutor keeps exactly its core size, so inspectRuleThread is the
        // number of rule tasks that can run at the same time.
        this.ruleThreadPool = new ScheduledThreadPoolExecutor(inspectRuleThread,
            ruleThreadFactory);   
        LOGGER.info("启动巡检规则调度器，线程数量:{}", inspectRuleThread);
    }

    /**
     * 根据线程配置参数开始巡检工作。
     * 
     * @param ratio 用户所配的巡检采集线程数的利用比率
     * @return true：巡检开始
     *         false：巡检不能开始
     */
    public boolean startByConfig(double ratio) {
        // 如果有任务，则不允许启动新任务
        if (isExistTask()) {
            // Reconfiguring is refused while any package is counted, because the scheduler sends
            // tasks to whatever collect pool is current.
            return false;
        }

        // 如果没有任务，则仅将全局线程池重新配置
        this.threadPool.shutdown();
        // shutdown lets tasks already queued on the old pool finish but accepts no new ones, and
        // the field is then replaced.
        this.threadPool = null;

        // Example: a base of 8 threads with ratio 0.5 gives 4, and 8 × 0.6 = 4.8 truncates to 4. A
        // ratio of 0.1 gives (int) 0.8 = 0, which is raised to 1.
        int threadNum = inspectCollecThread;

        // 将原本系统配置的线程数量根据线程利用率进行缩减
        threadNum = (int) (threadNum * ratio);

        // 截取缩减后的线程数量与资源利用最少的线程数量比较，返回比较后的最大值
        // 最少资源利用线程数
        if (threadNum == 0) {
            threadNum = 1;
        }
        // The rebuilt pool uses a different name prefix and the default thread priority, not the
        // configured inspect priority.
        ThreadFactory inspectTaskThreadFactory = new ThreadFactoryBuilder().setNameFormat(
            "inspect-task-pool-%d").build();
        this.threadPool = new ScheduledThreadPoolExecutor(threadNum, inspectTaskThreadFactory);

        // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
        LOGGER.info("手动配置巡检速度，默认线程数：{}，配置后线程数:{}", inspectCollecThread, threadNum);
        return true;
    }

    /**
     * 判断当前是否有正在运行的任务。
     * 
     * @return true 有 false 没有
     */
    public boolean isExistTask() {
        // Reaches zero only after an end event has been received for every package added through
        // either add method.
        return isRunTaskCounts.get() != 0;
    }

    /**
     * 添加任务包到调度器。
     * 
     * @param taskPackage 任务包
     */
    public void addTaskPackage(final TaskPackage taskPackage) {

        // 在内存中记录任务的个数
        isRunTaskCounts.getAndIncrement();

        // Example: a schedule time 90 s ahead gives a delay of 90, while a null, past or current
        // time gives 0 and runs as soon as the scheduler thread is free. getSeconds floors, so 1.5
        // s ahead becomes 1.
        long delaySeconds = 0;
        if (taskPackage.getSheduleTime() != null) {
            Duration duration = Duration.between(LocalDateTime.now(), taskPackage.getSheduleTime());
            long seconds = duration.getSeconds();
            // 如果日期小于或等于当前，立即执行
            if (seconds <= 0) {
                delaySeconds = 0;
            } else {
                delaySeconds = seconds;
            }
        }

        // The package is put into the map before scheduling because the job looks it up by id, and
        // a zero delay can start the job at once.
        taskPackageMap.put(taskPackage.getTaskPackageId(), taskPackage);
        ScheduledFuture<?> scheduleFuture = taskPackageScheduler.schedule(() -> {
            taskPackageMap.get(taskPackage.getTaskPackageId()).setState(TaskPackageState.PROGRESS);
            taskPackage.setBeginTime(new Date());
            TaskPackageBeginEvent beginEvent = new TaskPackageBeginEvent(taskPackage
                .getTaskPackageId(), taskPackage.getBeginTime());
            EventBusUtils.getEventBus().post(beginEvent);
            // Each task goes to the collect pool; rule work happens later, when its
            // CollectFinishedEvent arrives.
            for (AbstractTask task : taskPackage.getTaskItems()) {
                threadPool.execute(task);
            }
            // The future is removed only after every task has been submitted, so
            // scheduleTaskPackageIsRun keeps reporting the package as not run until dispatch is
            // complete.
            scheduleTaskPackageMap.remove(taskPackage.getTaskPackageId());
        }, delaySeconds, TimeUnit.SECONDS);
        // Both maps are keyed by package id, so adding a package with an id already present
        // replaces the earlier map entry and future.
        scheduleTaskPackageMap.put(taskPackage.getTaskPackageId(), scheduleFuture);
    }
    
    /**
     * 针对离线巡检，立即执行。
     * @param taskPackage 任务包
     */
    public void addTaskPackageWithOffline(final TaskPackage taskPackage) {
        // 在内存中记录任务的个数
        isRunTaskCounts.getAndIncrement();

        // There is no delay and no schedule future, so scheduleTaskPackageIsRun reports an offline
        // package as already run. The state change, begin event and task submission all happen on
        // the calling thread.
        taskPackageMap.put(taskPackage.getTaskPackageId(), taskPackage);
            taskPackageMap.get(taskPackage.getTaskPackageId())
                .setState(TaskPackageState.PROGRESS);
            taskPackage.setBeginTime(new Date());
            TaskPackageBeginEvent beginEvent
                = new TaskPackageBeginEvent(
                    taskPackage.getTaskPackageId(), taskPackage.getBeginTime());
            // The begin event is posted before any task is submitted, so subscribers see the begin
            // event before task work is queued.
            EventBusUtils.getEventBus().post(beginEvent);

            for (AbstractTask task : taskPackage.getTaskItems()) {
                this.ruleThreadPool.execute(task);
            }
    }

    /**
     * 移除任务包中的所有任务。
     * 
     * @param taskPackageId 任务包ID
     */
    public void removeTaskPackage(String taskPackageId) {
        // An unknown or ended id is ignored.
        TaskPackage taskPackage = this.getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        for (AbstractTask task : taskPackage.getTaskItems()) {
            task = null;
        }
        // Clearing the list empties it for every holder of this TaskPackage, but tasks already
        // submitted to a pool are not stopped by it.
        taskPackage.getTaskItems().clear();

        // Only taskPackageMap changes here. A pending schedule future stays in place, and
        // removeScheduleTaskPackage is the method that cancels one.
        taskPackageMap.remove(taskPackageId);
        taskPackage = null;
    }

    /**
     * 移除定时任务中的任务包。
     * 
     * @param taskPackageId 任务包ID
     */
    public void removeScheduleTaskPackage(String taskPackageId) {
        // Acts only while the package is still waiting: once the scheduled job has removed its
        // future, nothing is cancelled or removed. cancel(true) may interrupt the scheduler thread
        // if the job is already running.
        ScheduledFuture<?> scheduledFuture = scheduleTaskPackageMap.get(taskPackageId);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduleTaskPackageMap.remove(taskPackageId);
            taskPackageMap.remove(taskPackageId);
        }
    }

    /**
     * 定时任务的任务包是否执行。
     * 
     * @param taskPackageId 任务包ID
     * @return true 执行 false 未执行
     */
    public boolean scheduleTaskPackageIsRun(String taskPackageId) {
        // 如果移除则证明开始执行
        return !scheduleTaskPackageMap.containsKey(taskPackageId);
    }

    /**
     * 任务包事件处理。
     *
     */
    private class EventHandler {

        /**
         * 任务包结束事件处理方法。
         * 
         * @param event 任务包结束事件
         */
        @Subscribe
        public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
            // 将当前正在执行的任务从集合中去除
            isRunTaskCounts.getAndDecrement();
            TaskPackage taskPackage = event.getTaskPackage();
            // %tT prints the begin time as HH:MM:SS, and %,d adds grouping separators, so 12345
            // seconds prints as 12,345.
            LOGGER.info(String.format("任务完成，任务包id为%s：开始时间%tT " + "耗时(s):%,d"
                , taskPackage              .getTaskPackageId(), taskPackage.getBeginTime(),
                taskPackage.getElapsedSeconds())); // CHECKSTYLE IGNORE LineLength
        }

        /**
         * 巡检项采集完毕Event.
         * @param event 巡检项采集完成Event
         * 
         */
        @Subscribe
        public void handleCollectFinishedEvent(CollectFinishedEvent event) {
            // Only ACTIVE tasks go on to rule evaluation, and tasks in any other state are dropped
            // here. The same task object is executed again, now on ruleThreadPool.
            if (event.getTask().getState() == TaskState.ACTIVE) {
                ruleThreadPool.execute(event.getTask());
            }
        }
    }

    /**
     * 获取任务包。
     * 
     * @param taskPackageId 任务包ID
     * @return 任务包
     */
    public TaskPackage getTaskPackage(String taskPackageId) {
        // The check and the lookup are two separate map calls. A removal between them yields null,
        // which is the same result as an unknown id.
        if (taskPackageMap.containsKey(taskPackageId)) {
            return taskPackageMap.get(taskPackageId);
        }
        return null;

    }

    /**
     * 获取任务。
     * 
     * @param taskPackageId 任务包ID
     * @param taskId 任务ID
     * @return 任务
     */
    public AbstractTask getTask(String taskPackageId, String taskId) {
        if (taskPackageMap.containsKey(taskPackageId)) {
            TaskPackage taskPackage = taskPackageMap.get(taskPackageId);
            // Linear scan that returns the first task whose id equals taskId. Each task id must be
            // non-null, or equals throws.
            Optional<AbstractTask> optional =
                taskPackage.getTaskItems().stream()
                    .filter(p ->      p.getTaskId().equals(taskId)).findFirst();
            // 如果找到符合的Task
            if (optional.isPresent()) {
                return optional.get();
            }
        }
        return null;
    }

    /**
     * 取消任务。
     * 
     * @param taskPackageId 任务包ID
     * @param taskId 任务ID
     */
    public void cancelTask(String taskPackageId, String taskId) {
        // An unknown package id is ignored. The loop cancels every task whose id matches, not just
        // the first one.
        TaskPackage taskPackage = this.getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }

        for (AbstractTask task : taskPackage.getTaskItems()) {
            if (task.getTaskId().equals(taskId)) {
                task.cancel();
            }
        }
    }

    /**
     * 取消任务包。
     * 
     * @param taskPackageId 任务包ID
     */
    public void cancelTaskPackage(String taskPackageId) {
        TaskPackage taskPackage = this.getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }

        // The package stays in taskPackageMap, and only its state and its tasks change. Every task
        // receives cancel, including tasks that have already finished.
        taskPackage.setState(TaskPackageState.CANCEL);
        for (AbstractTask task : taskPackage.getTaskItems()) {
            task.cancel();
        }
    }

    /**
     * 获取任务包集合。
     * 
     * @return 任务包集合
     */
    public List<TaskPackage> getTaskPackages() {
        List<TaskPackage> taskPackages = new ArrayList<TaskPackage>();
        for (TaskPackage item : taskPackageMap.values()) {
            taskPackages.add(item);
        }
        // Returns a new snapshot list sorted by TaskPackage's natural order, so later map changes
        // do not affect it.
        Collections.sort(taskPackages);
        return taskPackages;
    }

}
