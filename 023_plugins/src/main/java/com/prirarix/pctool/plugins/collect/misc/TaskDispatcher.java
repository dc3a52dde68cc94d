/*
 * Process-wide singleton that runs task bundles on a bounded thread pool and schedules bundles to
 * run once or repeatedly. addBundle starts a bundle at once. addScheduledBundle keeps the bundle
 * in scheduledBundleMap as a template, keyed by its id, and sets a timer. When the timer fires, a
 * run is registered in taskBundleMap and its tasks are queued. When any registered bundle reaches
 * a terminal state, fireBundleStateEvent unregisters it, and fireBundleCompletedEvent either drops
 * a one-shot schedule or sets the timer for the next repeat. Online tasks collect and then
 * analyse, other tasks only analyse, and atomic counters track bundles and tasks in flight.
 */
package com.prirarix.pctool.plugins.collect.misc;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOnlineTask;
import com.prirarix.pctool.crt.io.InvertByteOutputStream;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundleMeta;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    private static final String STR_LIST_PACKAGES = "listPackages";

    /**
     * Incremented when a bundle starts and decremented when it reaches a terminal state, so
     * isExistTask reports whether any bundle is still in flight.
     */
    private final AtomicInteger runningBundleCounts = new AtomicInteger(0);

    /**
     * This counter and the next are changed together under dispatchLocker by the task runners, and
     * are decremented in finally blocks so a task that throws still releases its count.
     */
    private final AtomicInteger runningOnlineTaskCounts = new AtomicInteger(0);

    private final AtomicInteger runningTaskCounts = new AtomicInteger(0);

    /**
     * Holds bundles that are running now, keyed by bundle id, including each run produced from a
     * schedule; entries are removed on a terminal state or on cancelBundle.
     */
    private final Map<String, TaskBundle> taskBundleMap = new ConcurrentHashMap<>();

    /**
     * Holds scheduled templates keyed by template id. A pending timer only acts if its key is
     * still present here, so removing the entry is what stops a schedule.
     */
    private final Map<String, DispatchMeta> scheduledBundleMap = new ConcurrentHashMap<>();

    private final ThreadPoolExecutor inspectExecutor;

    private final Object dispatchLocker = new Object();

    public static final TaskDispatcher INSTANCE = new TaskDispatcher();

    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();

    /**
     * Pool size is the larger of the collect and rule thread preferences, capped by
     * pctool.log.collect.max.thread (default 32). For example, 8 and 4 give 8 threads, while 40
     * and 4 give 32. Core and maximum sizes are equal and the queue is unbounded, so surplus tasks
     * wait in the queue instead of adding threads. Thread priority comes from
     * pctool.inspect.priority (default 5).
     */
    private TaskDispatcher() {
        int inspectPriority = Integer.parseInt(System.getProperty("pctool.inspect.priority", "5"));
        int inspectCollectThread = SystemPreferenceUtils.getCollectThreadCount();
        int inspectRuleThread = SystemPreferenceUtils.getRuleThreadCount();
        int threads = Math.max(inspectCollectThread, inspectRuleThread);

        ThreadFactory ruleThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("log-collect-thread-pool-%d")
                .setPriority(inspectPriority)
                .build();
        int logCollectMaxThreads = Integer.parseInt(System.getProperty("pctool.log.collect.max.thread", "32"));
        inspectExecutor = new ThreadPoolExecutor(
                Math.min(threads, logCollectMaxThreads),
                Math.min(threads, logCollectMaxThreads),
                5, TimeUnit.SECONDS, new LinkedBlockingDeque<>(), ruleThreadFactory);
        // Lets even core threads exit after 5 idle seconds, so the pool holds no threads while no
        // bundle is running.
        inspectExecutor.allowCoreThreadTimeOut(true);
        LOGGER.info("启动巡检调度器，线程数量:{}", inspectRuleThread);
    }

    public boolean isExistTask() {
        return runningBundleCounts.get() != 0;
    }

    /**
     * Keeps only the first dialog set; later calls have no effect until clearCurrentDialog empties
     * the slot.
     */
    public void setCurrentDialog(CefDialog dialog) {
        if (currentDialog.get() == null) {
            currentDialog.set(dialog);
        }
    }

    public void clearCurrentDialog() {
        currentDialog.set(null);
    }

    /**
     * A bundle with no tasks is ignored: it is not registered, not counted, and its state is left
     * unchanged. Otherwise the bundle is registered and its state listener is attached before
     * tasks are queued, so getBundle can find it and completion can be observed.
     */
    public synchronized void addBundle(TaskBundle bundle) throws BusinessException {
        List<BaseTask<?,TaskInfoDTO>> tasks = bundle.getTasks();
        if (tasks.isEmpty()) {
            return;
        }

        taskBundleMap.put(bundle.getId(), bundle);
        bundle.setState(TaskBundleState.PROGRESS);
        bundle.setBeginTime(new Date());
        bundle.addStateListener(this::fireBundleStateEvent);
        for (BaseTask<?,TaskInfoDTO> task : tasks) {
            inspectExecutor.execute(toTaskRunner(task));
        }
        runningBundleCounts.getAndIncrement();
    }


    /**
     * 按计划时间调度任务包，重复间隔大于 0 时周期执行
     */
    public synchronized void addScheduledBundle(TaskBundle bundle, UnaryOperator<TaskBundle> saveNewTaskBundleCallback, boolean saveToLocal) throws BusinessException {
        if (CollectionUtils.isEmpty(bundle.getTasks())) {
            return;
        }

        // The template stays in TIMING. Each run that actually executes is either this object
        // (one-shot) or a fresh bundle returned by the callback (repeating).
        bundle.setState(TaskBundleState.TIMING);
        // 将该任务保存到本地
        if (saveToLocal && bundle.getType() == TaskPackageType.LOG_COLLECT_SCHEDULED) {
            try {
                saveScheduledBundleToLocal(bundle);
            } catch (IOException e) {
                throw new BusinessException(e);
            }
        }

        // For one-shot bundles (repeat <= 0) the delay is the seconds left until the scheduled
        // time, or 1 second if that time has passed. For repeating bundles the time is stepped
        // forward by whole intervals until it is not before now. Example: a start at 08:00 two
        // days ago with a repeat of 1440 minutes, evaluated at 09:00 today, moves to 08:00
        // tomorrow, giving a delay of 82800 seconds. If the stepped time is beyond the end time,
        // the bundle is marked TIMING_COMPLETED and no timer or map entry is created.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime scheduledTime = bundle.getScheduledTime();
        long tick = bundle.getRepeatMinutes();
        long tickSeconds;
        if (tick <= 0) {
            if (!scheduledTime.isBefore(now)) {
                tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond()
                        - now.atZone(ZoneId.systemDefault()).toEpochSecond();
            } else {
                tickSeconds = 1L;
            }
        } else {
            while (scheduledTime.isBefore(now)) {
                scheduledTime = scheduledTime.plusMinutes(tick);
            }

            // Repeating bundles need a non-null end time, because LocalDateTime.isAfter throws on
            // null.
            if (scheduledTime.isAfter(bundle.getScheduledEndTime())) {
                bundle.setState(TaskBundleState.TIMING_COMPLETED);
                return;
            }
            tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond()
                    - now.atZone(ZoneId.systemDefault()).toEpochSecond();
        }

        ScheduledFuture<?> schedule = ThreadUtils.schedule(() -> {
            // Checked when the timer fires, so a schedule removed by cancelBundle does nothing
            // even if its timer was not stopped in time.
            if (!scheduledBundleMap.containsKey(bundle.getId())) {
                return;
            }

            TaskBundle newOne;
            // Repeating runs get a fresh bundle from the callback, so the template keeps its
            // TIMING state and its id as the map key. A one-shot run reuses the template itself.
            if (tick > 0) {
                newOne = saveNewTaskBundleCallback.apply(bundle);
            } else {
                // tick <= 0 则仅执行一次
                newOne = bundle;
            }

            taskBundleMap.put(newOne.getId(), newOne);
            // The scheduledId links the run back to its template, so fireBundleCompletedEvent can
            // find the DispatchMeta when the run ends.
            newOne.setScheduledId(bundle.getId());
            newOne.setState(TaskBundleState.PROGRESS);
            newOne.setBeginTime(new Date());
            newOne.addStateListener(this::fireBundleStateEvent);
            // Task submission is handed to another thread through ThreadUtils.run, so the timer
            // thread returns without iterating the task list.
            ThreadUtils.run(() -> {
                for (BaseTask<?, TaskInfoDTO> task : newOne.getTasks()) {
                    inspectExecutor.execute(toTaskRunner(task));
                }
            });
            runningBundleCounts.getAndIncrement();

            // Tells an attached dialog to refresh its package list, because a new run has just
            // appeared in taskBundleMap.
            CefDialog dialog = currentDialog.get();
            if (dialog != null) {
                JfxCefUtils.dispatchEvent(dialog, new CustomEvent("collect", STR_LIST_PACKAGES));
            }
        }, tickSeconds, TimeUnit.SECONDS);
        scheduledBundleMap.put(bundle.getId(), new DispatchMeta(bundle, saveNewTaskBundleCallback, schedule));
    }

    /**
     * Runs only for bundles that came from a schedule. A one-shot schedule is removed once its
     * single run ends. A repeating schedule steps forward from the template's original scheduled
     * time, which is never updated, so the next slot comes after the moment this run finished.
     * Example: a daily 08:00 run that ends at 08:05 is next scheduled for 08:00 the following day,
     * and a run that overran a slot skips that slot.
     */
    private synchronized void fireBundleCompletedEvent(TaskBundle bundle) {
        String scheduledId = bundle.getScheduledId();
        if (StringUtils.isBlank(scheduledId)) return;

        DispatchMeta meta = scheduledBundleMap.get(scheduledId);
        if (meta == null) return;

        if (meta.bundle.getRepeatMinutes() <= 0) {
            removeScheduledBundle(scheduledId);
            return;
        }
        TaskBundle scheduledBundle = meta.bundle;

        LocalDateTime now = LocalDateTime.now();
        LocalDateTime scheduledTime = scheduledBundle.getScheduledTime();
        long tick = scheduledBundle.getRepeatMinutes();
        long tickSeconds;
        if (tick <= 0) {
            if (!scheduledTime.isBefore(now)) {
                tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond()
                        - now.atZone(ZoneId.systemDefault()).toEpochSecond();
            } else {
                tickSeconds = 1L;
            }
        } else {
            while (scheduledTime.isBefore(now)) {
                scheduledTime = scheduledTime.plusMinutes(tick);
            }

            // Once the next slot passes the end time, the template is marked TIMING_COMPLETED and
            // no further timer is set.
            if (scheduledTime.isAfter(scheduledBundle.getScheduledEndTime())) {
                scheduledBundle.setState(TaskBundleState.TIMING_COMPLETED);
                return;
            }
            tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond()
                    - now.atZone(ZoneId.systemDefault()).toEpochSecond();
        }

        // Reads the DispatchMeta again when the timer fires, so a removal made in the meantime
        // suppresses the run.
        ScheduledFuture<?> schedule = ThreadUtils.schedule(() -> {
            DispatchMeta dispatchMeta = scheduledBundleMap.get(scheduledId);
            if (dispatchMeta == null || dispatchMeta.newBundle == null) return;

            TaskBundle newOne = dispatchMeta.newBundle.apply(dispatchMeta.bundle);

            taskBundleMap.put(newOne.getId(), newOne);
            newOne.setScheduledId(dispatchMeta.bundle.getId());
            newOne.setState(TaskBundleState.PROGRESS);
            newOne.setBeginTime(new Date());
            newOne.addStateListener(this::fireBundleStateEvent);
            ThreadUtils.run(() -> {
                for (BaseTask<?, TaskInfoDTO> task : newOne.getTasks()) {
                    inspectExecutor.execute(toTaskRunner(task));
                }
            });
            runningBundleCounts.getAndIncrement();

            CefDialog dialog = currentDialog.get();
            if (dialog != null) {
                JfxCefUtils.dispatchEvent(dialog, new CustomEvent("collect", STR_LIST_PACKAGES));
            }
        }, tickSeconds, TimeUnit.SECONDS);
        // Replaces the entry with one holding the new timer, so a later removeScheduledBundle
        // cancels the pending run and not the one that has already fired.
        scheduledBundleMap.put(scheduledId, new DispatchMeta(meta.bundle, meta.newBundle, schedule));
    }

    /**
     * Converts a repeat setting to minutes, with a month fixed at 30 days (43200 minutes). Any
     * other value returns -1, which the scheduler treats as run once. A null repeat throws on the
     * switch.
     */
    public static long getTickMinutes(ScheduleRepeat repeat) {
        long tick = 0L;
        switch (repeat) {
            case EVERY_DAY:
                tick += 24 * 60;
                break;
            case EVERY_WEEK:
                tick += 7 * 24 * 60;
                break;
            case BIWEEKLY:
                tick += 14 * 24 * 60;
                break;
            case EVERY_MONTH:
                tick += 30 * 24 * 60;
                break;
            default:
                return -1L;
        }
        return tick;
    }

    /**
     * Writes two files under the relative path
     * workspace/<userId>/log-collect/task-package/<bundleId>, resolved against the working
     * directory. bundle-meta.bin holds the JSON of a TaskBundleMeta copied from the bundle.
     * bundle-task-meta.bin holds one JSON line per task with deviceId and templateId. Both files
     * go through InvertByteOutputStream. Files.newOutputStream truncates existing files, so saving
     * the same bundle again overwrites them.
     */
    public void saveScheduledBundleToLocal(TaskBundle bundle) throws IOException {
        Path workspace = Paths.get("workspace",
                bundle.getUserId(), "log-collect", "task-package", bundle.getId());
        Path bundleMetaFile = Paths.get(workspace.toString(), "bundle-meta.bin");
        Path taskMetaFile = Paths.get(workspace.toString(), "bundle-task-meta.bin");
        Files.createDirectories(workspace);
        try (OutputStream metaOutputStream = new InvertByteOutputStream(Files.newOutputStream(bundleMetaFile))) {
            TaskBundleMeta meta = new TaskBundleMeta();
            BeanUtilsExt.copyProperties(meta, bundle);
            metaOutputStream.write(JsonUtils.toJson(meta).getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedWriter taskMetaWriter = new BufferedWriter(
                new OutputStreamWriter(new InvertByteOutputStream(Files.newOutputStream(taskMetaFile)),
                        StandardCharsets.UTF_8))) {
            List<BaseTask<?,TaskInfoDTO>> tasks = bundle.getTasks();
            for (BaseTask<?,TaskInfoDTO> task : tasks) {
                TaskInfoDTO info = task.getInfo();
                JsonObject json = new JsonObject();
                json.addProperty("deviceId", info.getDeviceId());
                json.addProperty("templateId", info.getTemplateId());
                taskMetaWriter.write(json.toString());
                taskMetaWriter.newLine();
            }
        }
    }

    /**
     * Only COMPLETED, COMPLETED_WITH_DIRTY and CANCEL count as terminal. The bundle count drops
     * before rescheduling, and the finally block removes the bundle and its listener even if
     * rescheduling throws. The nested synchronized calls re-enter the same monitor.
     */
    private synchronized void fireBundleStateEvent(TaskBundle bundle, TaskBundleState state) {
        if (state == TaskBundleState.COMPLETED
                || state == TaskBundleState.COMPLETED_WITH_DIRTY
                || state == TaskBundleState.CANCEL) {
            runningBundleCounts.decrementAndGet();
            try {
                fireBundleCompletedEvent(bundle);
            } finally {
                taskBundleMap.remove(bundle.getId());
                bundle.removeStateListener(this::fireBundleStateEvent);
            }
        }
    }

    /**
     * Same mapping as getTickMinutes, but in seconds. A 30-day month is 2592000 seconds, which
     * fits in int arithmetic.
     */
    public static long getTickSeconds(ScheduleRepeat repeat) {
        long tick = 0L;
        switch (repeat) {
            case EVERY_DAY:
                tick += 24 * 60 * 60;
                break;
            case EVERY_WEEK:
                tick += 7 * 24 * 60 * 60;
                break;
            case BIWEEKLY:
                tick += 14 * 24 * 60 * 60;
                break;
            case EVERY_MONTH:
                tick += 30 * 24 * 60 * 60;
                break;
            default:
                return -1L;
        }
        return tick;
    }

    /**
     * A task that is not an AbstractOnlineTask goes to the analysis-only runner. An online task
     * first collects, and analysis runs only if collection left the task in COLLECT_COMPLETED. A
     * failed or cancelled collection skips analysis.
     */
    private Runnable toTaskRunner(BaseTask<?,TaskInfoDTO> task) {
        return () -> {
            if (!(task instanceof AbstractOnlineTask)) {
                toTaskOfflineRunner(task).run();
                return;
            }
            try {
                synchronized (dispatchLocker) {
                    runningTaskCounts.incrementAndGet();
                    //同时在日志收集
                    runningOnlineTaskCounts.incrementAndGet();
                }
                task.doLogCollect();
                if (task.getState() == BaseTask.State.COLLECT_COMPLETED) {
                    task.doLogAnalysis();
                }
            } finally {
                synchronized (dispatchLocker) {
                    runningTaskCounts.decrementAndGet();
                    runningOnlineTaskCounts.decrementAndGet();
                }
            }
        };
    }

    /**
     * Runs analysis only and counts the task in runningTaskCounts, but not in the online counter.
     */
    private Runnable toTaskOfflineRunner(BaseTask<?,TaskInfoDTO> task) {
        return () -> {
            try {
                synchronized (dispatchLocker) {
                    runningTaskCounts.incrementAndGet();
                }
                task.doLogAnalysis();
            } finally {
                synchronized (dispatchLocker) {
                    runningTaskCounts.decrementAndGet();
                }
            }
        };
    }

    /**
     * cancel(false) does not interrupt a timer body that is already running. Removing the entry
     * makes any timer that fires later return at its map check.
     */
    private synchronized void removeScheduledBundle(String bundleId) {
        // 取消定时任务
        DispatchMeta dispatchMeta = scheduledBundleMap.get(bundleId);
        if (dispatchMeta != null) {
            dispatchMeta.scheduledFuture.cancel(false);
        }
        scheduledBundleMap.remove(bundleId);
    }

    /**
     * 结束正在执行的日志收集、分析等任务
     *
     * @param bundleId 任务id
     */
    public synchronized void cancelBundle(String bundleId) {
        TaskBundle taskPackage = getBundle(bundleId);
        if (taskPackage != null) {
            taskPackage.setState(TaskBundleState.CANCELING);
            for (BaseTask<?,TaskInfoDTO> task : taskPackage.getTasks()) {
                task.cancel();
            }
        }
        taskBundleMap.remove(bundleId);
        removeScheduledBundle(bundleId);
    }

    /**
     * 获取指定任务包
     */
    public TaskBundle getBundle(String bundleId) {
        TaskBundle bundle = taskBundleMap.get(bundleId);
        if (bundle == null) {
            DispatchMeta dispatchMeta = scheduledBundleMap.get(bundleId);
            if (dispatchMeta != null) {
                return dispatchMeta.bundle;
            }
        }
        return bundle;
    }

    /**
     * Returns the first task with a matching id, or null if either the bundle or the task is not
     * found.
     */
    public BaseTask<?,TaskInfoDTO> getTask(String bundleId, String taskId) {
        TaskBundle taskBundle = getBundle(bundleId);
        if (taskBundle != null) {
            Optional<BaseTask<?,TaskInfoDTO>> optional =
                    taskBundle.getTasks().stream().filter(p -> Objects.equals(p.getId(), taskId)).findFirst();
            if (optional.isPresent()) {
                return optional.get();
            }
        }
        return null;
    }

    /**
     * Looks only at running bundles, not at scheduled templates, and cancels every task whose id
     * matches.
     */
    public void cancelTask(String bundleId, String taskId) {
        TaskBundle taskBundle = taskBundleMap.get(bundleId);
        if (taskBundle == null) return;

        for (BaseTask<?,TaskInfoDTO> task : taskBundle.getTasks()) {
            if (Objects.equals(task.getId(), taskId)) {
                task.cancel();
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate over it while bundles are added and removed.
     */
    public Map<String, TaskBundle> getBundlesMap() {
        synchronized (taskBundleMap) {
            return new HashMap<>(taskBundleMap);
        }
    }

    /**
     * Pairs a scheduled template with the callback that builds each repeating run and the timer
     * currently pending for it. fireBundleCompletedEvent replaces the whole object when it
     * reschedules.
     */
    private static class DispatchMeta {

        private TaskBundle bundle;

        private UnaryOperator<TaskBundle> newBundle;

        private ScheduledFuture<?> scheduledFuture;

        public DispatchMeta(TaskBundle bundle, UnaryOperator<TaskBundle> newBundle, ScheduledFuture<?> scheduledFuture) {
            this.bundle = bundle;
            this.newBundle = newBundle;
            this.scheduledFuture = scheduledFuture;
        }

        public TaskBundle getBundle() {
            return bundle;
        }

        public UnaryOperator<TaskBundle> getNewBundle() {
            return newBundle;
        }

        public ScheduledFuture<?> getScheduledFuture() {
            return scheduledFuture;
        }

        public void setBundle(TaskBundle bundle) {
            this.bundle = bundle;
        }

        public void setNewBundle(UnaryOperator<TaskBundle> newBundle) {
            this.newBundle = newBundle;
        }

        public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
            this.scheduledFuture = scheduledFuture;
        }
    }

}
