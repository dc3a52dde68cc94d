/*
 * Runs backup task packages through one shared instance: each package gets a ScheduledTask that
 * submits its tasks to a thread pool, then checks repeatedly until no task is STANDBY or ACTIVE.
 * taskPackageMap holds the packages the UI lists, both running ones and the templates of
 * schedules, and scheduleTaskPackageMap holds their futures; both are keyed by package id. For a
 * repeating schedule the same ScheduledTask builds a fresh package from the config each period and
 * reschedules itself until the end time passes or the schedule is removed. isRunTaskCounts rises
 * when a package starts and falls when its TaskPackageEndEvent arrives.
 */
package com.prirarix.pctool.plugins.backup.misc;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.backup.domain.BackupConfigTask;
import com.prirarix.pctool.plugins.backup.domain.TaskPackage;
import com.prirarix.pctool.plugins.backup.dto.BackupConfigDto;
import com.prirarix.pctool.plugins.backup.enums.TaskState;
import com.prirarix.pctool.plugins.backup.event.ScheduleTaskPackageEndEvent;
import com.prirarix.pctool.plugins.backup.event.TaskPackageBeginEvent;
import com.prirarix.pctool.plugins.backup.event.TaskPackageEndEvent;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.common.util.id.IdGenerator;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    /**
     * Created when the class loads; its constructor starts the thread pool and registers the
     * end-event handler, so touching the class brings up those threads.
     */
    public static final TaskDispatcher INSTANCE = new TaskDispatcher();

    /**
     * A schedule's template stays here between runs, and ScheduledTask ends the schedule when it
     * no longer finds the template here.
     */
    private final Map<String, TaskPackage> taskPackageMap = new ConcurrentHashMap<>();

    /**
     * A template's entry here is what lets each rerun go ahead, so removing it ends the repeats.
     */
    private final Map<String, ScheduledFuture<?>> scheduleTaskPackageMap = new ConcurrentHashMap<>();

    /**
     * Packages started but not yet reported ended; raised in addTaskPackage and when ScheduledTask
     * builds a package, lowered only by the TaskPackageEndEvent handler.
     */
    private final AtomicInteger isRunTaskCounts = new AtomicInteger(0);

    /**
     * Payload of the backupConfig UI event that asks for the package list to be refreshed.
     */
    private final static String LIST_PACKAGES_STR = "listPackages";

    /**
     * Set once in start(); tasks go in through execute, so they run without delay on a free core
     * thread.
     */
    private ExecutorService threadPool;

    private TaskDispatcher() {
        start();
        EventBusUtils.register(new EventHandler());
    }

    private void start() {
        ThreadFactory collectThreadFactory = new ThreadFactoryBuilder().setNameFormat("device-backup-thread-pool-%d").setPriority(Thread.NORM_PRIORITY + 1).build();
        // Five threads per reported processor, so 8 processors give 40; all are core threads of
        // the executor, at one priority step above normal.
        final int threadCount = Runtime.getRuntime().availableProcessors() * 5;
        threadPool = new ScheduledThreadPoolExecutor(threadCount, collectThreadFactory);

        LOGGER.info("启动设备批量配置调度器，线程数量:{}", threadCount);
    }

    /**
     * Interrupts running backup tasks and drops queued ones; futures scheduled through ThreadUtils
     * are not touched here.
     */
    public void stop() {
        threadPool.shutdownNow();
    }

    public boolean isExistTask() {
        return isRunTaskCounts.get() != 0;
    }

    /**
     * Builds a TIMING-state package with a fresh id and the config's name, group, time and repeat;
     * no task items are added here.
     */
    public static TaskPackage createTimingPackage(BackupConfigDto config) {
        TaskPackage timing = new TaskPackage();
        timing.setTaskPackageId(IdGenerator.getId1());
        timing.setTaskPackageName(config.getTaskName());
        timing.setGroupName(config.getGroupName());
        timing.setState(TaskBundleState.TIMING);
        timing.setTaskPackageType(TaskPackageType.BACK_UP_SCHEDULED);
        timing.setScheduledTime(config.getScheduledTime());
        timing.setRepeat(config.getRepeat());
        return timing;
    }

    private class EventHandler {

        @Subscribe
        public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {

            isRunTaskCounts.getAndDecrement();

            TaskPackage taskPackage = event.getTaskPackage();

            LOGGER.info(String.format("任务完成，任务包id为%s：开始时间%tT 耗时(s):%,d",
                    taskPackage.getTaskPackageId(), taskPackage.getBeginTime(),
                    taskPackage.getElapsedSeconds()));

            // After removal getTaskPackage returns null for this id, so later cancel calls on it
            // do nothing.
            taskPackageMap.remove(event.getTaskPackage().getTaskPackageId());
        }
    }

    public synchronized void addScheduledTaskPackage(BackupConfigDto config, Function<BackupConfigDto, TaskPackage> packageCreator) {
        // Delay is the whole seconds until the scheduled time, floored at zero, plus one: a time
        // 90 s ahead runs after 91 s, a past time after 1 s.
        Duration duration = Duration.between(LocalDateTime.now(), config.getScheduledTime());
        final long seconds = duration.getSeconds();
        final long delaySeconds = seconds <= 0 ? 0 : seconds;
        TaskPackage timingTemplate = config.getTiming();
        // Starts with no package, so the first run builds one in getTaskPackage from the template,
        // config and creator.
        ScheduledTask scheduledTask = new ScheduledTask(null);
        scheduledTask.setTimePackage(timingTemplate);
        scheduledTask.setConfig(config);
        scheduledTask.setPackageCreator(packageCreator);

        final ScheduledFuture<?> schedule = ThreadUtils.schedule(scheduledTask,
                delaySeconds + 1, TimeUnit.SECONDS);
        scheduledTask.setScheduledFuture(schedule);
        // The template must sit in both maps, because each run reloads it from taskPackageMap and
        // each rerun checks scheduleTaskPackageMap; nothing is counted until a package is built.
        taskPackageMap.put(timingTemplate.getTaskPackageId(), timingTemplate);
        scheduleTaskPackageMap.put(timingTemplate.getTaskPackageId(), schedule);
    }

    public synchronized void addTaskPackage(TaskPackage pkg) {
        //预留1s处理时间
        final ScheduledFuture<?> schedule = ThreadUtils.schedule(new ScheduledTask(pkg), 1, TimeUnit.SECONDS);
        // Counted now, before the task runs, so isExistTask is true from this call on.
        isRunTaskCounts.getAndIncrement();
        taskPackageMap.put(pkg.getTaskPackageId(), pkg);
        scheduleTaskPackageMap.put(pkg.getTaskPackageId(), schedule);
    }

    public TaskPackage getTaskPackage(String taskPackageId) {
        // Returns null for an unknown or ended id; the cancel methods below return early on it.
        return taskPackageMap.getOrDefault(taskPackageId, null);
    }

    public List<TaskPackage> getTaskPackages() {
        // A sorted copy, ordered by TaskPackage's natural ordering; sorting it leaves the map
        // untouched.
        List<TaskPackage> taskPackages = new ArrayList<>(taskPackageMap.values());
        Collections.sort(taskPackages);
        return taskPackages;
    }

    /**
     * Returns the live map itself, so changes made through it change what the dispatcher sees.
     */
    public Map<String, TaskPackage> getTaskPackageMap() {
        return taskPackageMap;
    }

    public void cancelTask(String taskPackageId, String taskId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return;
        }
        // Every task with a matching id is cancelled; cancel() marks it cancelling unless it has
        // already ended, so the run loop stops treating it as active.
        for (BackupConfigTask task : taskPackage.getTaskItems()) {
            if (task.getTaskId().equals(taskId)) {
                task.cancel();
            }
        }
    }

    /**
     * Marks the package CANCEL and cancels each task but leaves its future and map entries alone;
     * the running ScheduledTask ends at its next check once no task is STANDBY or ACTIVE.
     */
    public TaskPackage cancelTaskPackage(String taskPackageId) {
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        if (taskPackage == null) {
            return null;
        }
        taskPackage.setState(TaskBundleState.CANCEL);
        for (BackupConfigTask taskItem : taskPackage.getTaskItems()) {
            taskItem.cancel();
        }
        return taskPackage;
    }

    /**
     * Does nothing for an id with no future. cancel(true) interrupts a run in progress, whose loop
     * then refreshes the list and returns, and dropping the entry stops any pending rerun of a
     * template.
     */
    public void removeScheduleTaskPackage(String taskPackageId) {
        ScheduledFuture<?> scheduledFuture = scheduleTaskPackageMap.get(taskPackageId);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduleTaskPackageMap.remove(taskPackageId);
            taskPackageMap.remove(taskPackageId);
        }
    }

    /**
     * One instance per added package or schedule; for a schedule the same instance runs again each
     * period, holding the newest package in pkgRef.
     */
    private class ScheduledTask implements Runnable {

        /**
         * Null for a schedule until its first run builds a package; it is set from the rerun
         * callback's thread and read in run.
         */
        private final AtomicReference<TaskPackage> pkgRef = new AtomicReference<>();
        /**
         * The latest future; timingRunTask replaces it, and the callback stores it under the new
         * package's id.
         */
        private ScheduledFuture<?> scheduledFuture;

        /**
         * The schedule's template, reloaded from taskPackageMap on each run; null for a one-off
         * package, which also leaves config and packageCreator null.
         */
        private TaskPackage timing;
        private BackupConfigDto config;
        private Function<BackupConfigDto, TaskPackage> packageCreator;

        public ScheduledTask(TaskPackage pkg) {
            pkgRef.set(pkg);
        }

        public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
            this.scheduledFuture = scheduledFuture;
        }

        @Override
        public void run() {

            try {
                // Starts the tasks; null means the template has been removed or the creator built
                // no package.
                TaskPackage pkg = getTaskPackage();
                if (pkg == null) {
                    return;
                }

                while (true) {
                    // An interrupt, such as cancel(true) on this run's future, refreshes the list
                    // and stops without rescheduling.
                    if (Thread.currentThread().isInterrupted()) {
                        // 刷新任务列表
                        JfxCefUtils.dispatchEvent(new CustomEvent("backupConfig", LIST_PACKAGES_STR));
                        return;
                    }

                    // 判断当前任务是否都执行完成
                    boolean checkRunning = false;
                    // Any task still STANDBY or ACTIVE keeps the loop going; an empty task list
                    // counts as finished at once.
                    for (BackupConfigTask task : pkg.getTaskItems()) {
                        boolean ret = task.getState() == TaskState.STANDBY ||
                                task.getState() == TaskState.ACTIVE;
                        checkRunning = checkRunning || ret;
                    }
                    if (!checkRunning) {
                        // Drops this run's future; the package itself stays in taskPackageMap
                        // until its end event arrives.
                        TaskDispatcher.INSTANCE.scheduleTaskPackageMap.remove(pkg.getTaskPackageId());
                        JfxCefUtils.dispatchEvent(new CustomEvent("backupConfig", LIST_PACKAGES_STR));
                        // 判断是否为定时任务
                        if (timing == null || TaskDispatcher.INSTANCE.scheduleTaskPackageMap.get(timing.getTaskPackageId()) == null
                                || config.getRepeatMinutes() <= 0) {
                            break;
                        }
                        LocalDateTime nextTime = getNextTime();
                        LOGGER.info("获取到任务下次执行时间 {}", nextTime);
                        // Ends the schedule if its end time has already passed or the next run
                        // would fall after it, e.g. end 18:00, interval 60, next run 18:30.
                        boolean outOfTime = config.getScheduledEndTime().isBefore(LocalDateTime.now())
                                || nextTime.isAfter(config.getScheduledEndTime());
                        if (outOfTime) {
                            LOGGER.info("通知结束定时任务： {}", timing);
                            ScheduleTaskPackageEndEvent taskPackageEndEvent = new ScheduleTaskPackageEndEvent();
                            taskPackageEndEvent.setTaskPackage(timing);
                            EventBusUtils.post(taskPackageEndEvent);
                            // Dropping the template from both maps takes the schedule off the
                            // list.
                            TaskDispatcher.INSTANCE.taskPackageMap.remove(timing.getTaskPackageId());
                            TaskDispatcher.INSTANCE.scheduleTaskPackageMap.remove(timing.getTaskPackageId());
                            break;
                        }
                        // Returns instead of looping, because the next run happens inside the
                        // callback that timingRunTask schedules.
                        timingRunTask(nextTime);
                        return;
                    } else {
                        ThreadUtils.sleep(1000);
                    }
                }
            } catch (Exception e) {
                // Any exception ends this run with a log entry and no reschedule, so a repeating
                // schedule stops there.
                LOGGER.error("执行定时任务失败", e);
            }

        }

        private void timingRunTask(LocalDateTime nextTime) {
            // Moving the template's time forward lets the refreshed list show the next run and
            // makes getNextTime step from the planned time rather than from when this run
            // finished.
            timing.setScheduledTime(nextTime);
            Duration duration = Duration.between(LocalDateTime.now(), nextTime);
            // Same delay rule as addScheduledTaskPackage: whole seconds ahead, at least zero, plus
            // one.
            long seconds = Math.max(0, duration.getSeconds());
            scheduledFuture = ThreadUtils.schedule(() -> {
                if (TaskDispatcher.INSTANCE.scheduleTaskPackageMap.get(timing.getTaskPackageId()) == null) {
                    return;
                }
                // Each period gets a fresh package from the config; a null result skips this
                // period and ends the schedule, since nothing reschedules it.
                TaskPackage pg = packageCreator.apply(config);
                if (pg == null) {
                    return;
                }
                pkgRef.set(pg);
                // Counting and registering happen here because pkgRef is now set, so
                // getTaskPackage will not repeat them.
                TaskDispatcher.INSTANCE.isRunTaskCounts.getAndIncrement();
                TaskDispatcher.INSTANCE.taskPackageMap.put(pg.getTaskPackageId(), pg);
                TaskDispatcher.INSTANCE.scheduleTaskPackageMap.put(pg.getTaskPackageId(), scheduledFuture);
                this.run();
            }, seconds + 1, TimeUnit.SECONDS);
            JfxCefUtils.dispatchEvent(new CustomEvent("backupConfig", LIST_PACKAGES_STR));
        }

        private TaskPackage getTaskPackage() {
            if (timing != null) {
                // A null result means the template was taken out of the map, as
                // removeScheduleTaskPackage does, which ends the schedule.
                timing = TaskDispatcher.INSTANCE.taskPackageMap.get(timing.getTaskPackageId());
                if (timing == null) {
                    return null;
                }
            }
            TaskPackage pkg = pkgRef.get();
            if (pkg == null) {
                // First run of a schedule: with no repeat interval the template itself is run,
                // otherwise a fresh package is built.
                if (config.getRepeatMinutes() <= 0 && timing != null) {
                    pkg = timing;
                    timing.registerHandler();
                } else {
                    // 未指定下一次保存时间，直接按间隔来执行
                    pkg = packageCreator.apply(config);
                }
                if (pkg == null) {
                    return null;
                }
                TaskDispatcher.INSTANCE.isRunTaskCounts.getAndIncrement();
                TaskDispatcher.INSTANCE.taskPackageMap.put(pkg.getTaskPackageId(), pkg);
                pkgRef.set(pkg);
            }
            // However the package was found, it is marked in progress and announced, and its tasks
            // are handed to the pool.
            pkg.setState(TaskBundleState.PROGRESS);
            EventBusUtils.post(new TaskPackageBeginEvent(pkg));
            for (BackupConfigTask task : pkg.getTaskItems()) {
                threadPool.execute(task);
            }
            return pkg;
        }

        private LocalDateTime getNextTime() {
            // Steps from the template's planned time in whole intervals until the result is not
            // before now: time 08:00, interval 60 and now 10:20 give 11:00. Only called after run
            // has ruled out an interval of zero or less.
            LocalDateTime scheduledTime = timing.getScheduledTime();
            LocalDateTime nextTime = scheduledTime.plusMinutes(config.getRepeatMinutes());
            while (nextTime.isBefore(LocalDateTime.now())) {
                // 一直往后平移相同的间隔直到晚于当前时间
                nextTime = nextTime.plusMinutes(config.getRepeatMinutes());
            }
            return nextTime;
        }

        /**
         * Set before the task is scheduled, as addScheduledTaskPackage does, because run reads
         * these on its first call.
         */
        public void setTimePackage(TaskPackage timing) {
            this.timing = timing;
        }

        public void setConfig(BackupConfigDto config) {
            this.config = config;
        }

        public void setPackageCreator(Function<BackupConfigDto, TaskPackage> packageCreator) {
            this.packageCreator = packageCreator;
        }
    }

}
