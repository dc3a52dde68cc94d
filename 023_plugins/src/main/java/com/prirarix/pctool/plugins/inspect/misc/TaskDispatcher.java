/*
 * Runs inspection tasks in two stages on a shared worker pool. Bundles are started at once or from
 * a timer, and each task is queued as an online task if it has a collection step, or as an offline
 * task graded by the size of its log file. One monitor thread moves tasks from these queues into
 * the pool: online tasks first, then at most one offline task per pass, admitted by size level and
 * by how busy the pool is. An online task that finishes without an exception is queued again as an
 * offline task so that its analysis runs. Bundle state changes come back through a listener, which
 * updates the running-bundle count and plans the next run of repeating bundles. The queues and the
 * runner bookkeeping are shared between threads under one lock, and a second monitor object wakes
 * the monitor thread.
 */
package com.prirarix.pctool.plugins.inspect.misc;

import cn.hutool.core.map.WeakConcurrentMap;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.JdbcTaskAuditCollector;
import com.prirarix.pctool.crt.extension.inspect.feature.TaskLogCollector;
import com.prirarix.pctool.crt.io.InvertByteOutputStream;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.inspect.misc.PreCompliedInspectorPool;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundleMeta;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleSpeed;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务调度器
 *
 */

public final class TaskDispatcher {

    private final static Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    /**
     * Created eagerly when the class is loaded, so loading this class also starts the monitor
     * thread.
     */
    public static final TaskDispatcher INSTANCE = new TaskDispatcher();

    private static final String STR_LIST_PACKAGES = "listPackages";


    /**
     * Read once when the class loads. When true, the monitor admits no offline task during any
     * pass in which an online task is running, because getFileLevel never returns L0.
     */
    public static final boolean ENABLE_MULTIPLE_LOG_TASK = System
        .getProperty("inspect.task.multiple-log", "false").equalsIgnoreCase("true");

    /**
     * Byte limits for the log size levels in getFileLevel. With the defaults, a 10,000,000-byte
     * log is not below 4M or 8M but is below 12M, so it is graded L3.
     */
    public static final long LOG_SIZE_L4 = Long.getLong("inspect.log.size.l4", 16_000_000L);
    public static final long LOG_SIZE_L3 = Long.getLong("inspect.log.size.l3", 12_000_000L);
    public static final long LOG_SIZE_L2 = Long.getLong("inspect.log.size.l2", 8_000_000L);
    public static final long LOG_SIZE_L1 = Long.getLong("inspect.log.size.l1", 4_000_000L);


    /**
     * Raised when a bundle starts (addBundle, scheduled runs, and restartFailedTask on a bundle
     * that was already removed) and lowered by fireBundleStateEvent on a terminal state;
     * existRunningTask reads it.
     */
    private final AtomicInteger runningBundleCounts;
    /**
     * Number of online runners currently inside doLogCollect; the monitor reads it for the
     * ENABLE_MULTIPLE_LOG_TASK rule.
     */
    private final AtomicInteger runningOnlineTaskCounts;

    /**
     * Online and offline runners currently executing. Admission in the monitor uses the pool's
     * active count instead of this value.
     */
    private final AtomicInteger runningTaskCounts;

    /**
     * Bundles now executing, keyed by id. An entry leaves the map on a terminal state or through
     * cancelBundle.
     */
    private final Map<String, TaskBundle> taskBundleMap;

    /**
     * A single thread, so timed bundle starts run one after another and never at the same time.
     */
    private final ScheduledExecutorService taskScheduler = new ScheduledThreadPoolExecutor(1);

    /**
     * Keyed by the id of the scheduled template bundle, which is also the scheduledId of every
     * bundle spawned from it. A pending start first checks that its entry is still here, so
     * removing the entry stops that start.
     */
    private final Map<String, DispatchMeta> scheduledBundleMap;

    /**
     * Stores the level for each log file so that its length is read only once. Hutool's
     * WeakConcurrentMap keeps its keys weakly, so an entry can go away once its File is no longer
     * referenced.
     */
    private final Map<File, FileSizeLevel> fileSizeCache;

    private final ThreadPoolExecutor inspectExecutor;

    /**
     * The monitor waits on this object for up to 100 ms; dispatchTasks and the runners notify it
     * when work is queued or a runner ends.
     */
    private final Object restThreadNotify = new Object();

    /**
     * Guards the three waiting queues, taskLevels and the counter updates done together inside the
     * runners. The pool's rejection handler also takes it.
     */
    private final Object dispatchLocker = new Object();

    /**
     * Holds one entry per executing runner, the level it was started with; each runner adds its
     * entry at start and removes one equal entry when it ends.
     */
    private final List<FileSizeLevel> taskLevels = new ArrayList<>();

    /**
     * Offline tasks waiting for analysis. It is a list rather than a queue because doLevelDispatch
     * takes the first match for a level from anywhere in it.
     */
    private final List<BaseTask<?, TaskInfoDTO>> restOfflineTasks = new ArrayList<>();

    /**
     * Tasks with a collection step, started in FIFO order.
     */
    private final Queue<BaseTask<?, TaskInfoDTO>> restOnlineTasks = new ArrayDeque<>();

    /**
     * Runnables that the pool rejected because it had no free thread. The monitor resubmits these
     * before anything else, so no rejected runner is lost.
     */
    private final Queue<Runnable> restRunnableList = new ArrayDeque<>();

    /**
     * These three listeners are attached to every task in dispatchTasks.
     */
    private final TaskLogCollector logCollector = new TaskLogCollector();

    private final JdbcTaskAuditCollector jdbcTaskAuditCollector = new JdbcTaskAuditCollector();

    private final TaskInitializer taskInitializer = new TaskInitializer();

    /**
     * Kept in a field so that the same reference is added to a bundle and later removed from it.
     */
    private final BiConsumer<TaskBundle, TaskBundleState> bundleStateListener = this::fireBundleStateEvent;

    /**
     * Thread counts read from the preferences. They set the pool maximum (the larger of the two)
     * and the admission limits for levels L0 and L1.
     */
    private final int inspectCollectThread;
    private final int inspectRuleThread;


    /**
     * L0 marks online tasks; L1 to L5 grade offline tasks by log size. The ordinal is the index
     * into the monitor's levelLimit array.
     */
    private enum FileSizeLevel {

        L0, L1, L2, L3, L4, L5;
    }


    private TaskDispatcher() {
        runningBundleCounts = new AtomicInteger(0);
        runningOnlineTaskCounts = new AtomicInteger(0);

        runningTaskCounts = new AtomicInteger(0);
        taskBundleMap = new ConcurrentHashMap<>();
        scheduledBundleMap = new ConcurrentHashMap<>();


        fileSizeCache = new WeakConcurrentMap<>();

        // Thread priority for the workers, default 5. A value that is not an integer makes
        // parseInt throw and stops construction.
        int inspectPriority = Integer.parseInt(System.getProperty("pctool.inspect.priority", "5"));

        inspectCollectThread = SystemPreferenceUtils.getCollectThreadCount();
        inspectRuleThread = SystemPreferenceUtils.getRuleThreadCount();

        // For example, 4 collect threads and 8 rule threads give a pool of at most 8.
        int threads = Math.max(inspectCollectThread, inspectRuleThread);

        ThreadFactory ruleThreadFactory =
            new ThreadFactoryBuilder().setNameFormat("inspect-%d").setPriority(inspectPriority).build();

        // The core size is 0 and the queue is a SynchronousQueue, so execute either hands the work
        // to an idle thread or starts a new one up to the maximum. Otherwise the handler parks the
        // runnable in restRunnableList for the monitor. Idle threads end after 60 seconds.
        inspectExecutor = new ThreadPoolExecutor(0, threads,
            60, TimeUnit.SECONDS, new SynchronousQueue<>(), ruleThreadFactory,
            (runnable, executor) -> {
                synchronized (dispatchLocker) {
                    restRunnableList.add(runnable);
                }
            });

        ThreadFactory inspectRuleMonitor = new ThreadFactoryBuilder().setNameFormat("inspect-monitor").build();

        // The monitor runs on its own single thread and loops until that thread is interrupted.
        Executor threadPool = Executors.newSingleThreadExecutor(inspectRuleMonitor);
        threadPool.execute(() -> {
            try {
                this.taskMonitor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the wait inside taskMonitor is interrupted,
                // which ends the monitor.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * 是否存在运行中任务
     *
     * @return true if has any tasks.
     */
    public boolean existRunningTask() {
        return runningBundleCounts.get() != 0;
    }

    /**
     * 添加Bundle包，批量验收任务<br>
     *
     * @param bundle 任务包
     * @throws BusinessException 任务调度异常
     */
    public synchronized void addBundle(TaskBundle bundle) throws BusinessException {
        List<BaseTask<?, TaskInfoDTO>> tasks = bundle.getTasks();
        //不分配空闲任务
        if (tasks.isEmpty()) {
            return;
        }

        // The bundle is registered and its listener attached before any task is dispatched, so a
        // state change reported later finds both in place.
        taskBundleMap.put(bundle.getId(), bundle);

        bundle.setBeginTime(new Date());
        bundle.addStateListener(bundleStateListener);

        // Each task goes through dispatchTasks, which queues it and wakes the monitor;
        // ThreadUtils.run is passed the whole loop.
        ThreadUtils.run(() -> tasks.forEach(this::dispatchTasks));

        bundle.setState(TaskBundleState.PROGRESS);

        runningBundleCounts.getAndIncrement();

        // Tells the UI to refresh its bundle list.
        JfxCefUtils.dispatchEvent(new CustomEvent("inspect", STR_LIST_PACKAGES));
    }


    /**
     * 添加自动循环的Bundle计划包<br>
     *
     * @param bundle                    定时Bundle包
     * @param saveNewTaskBundleCallback 保存新TaskBundle回调接口
     * @param saveToLocal               是否本地保存Bundle包配置
     * @throws BusinessException 任务计划异常
     */
    public synchronized void addScheduledBundle(TaskBundle bundle,
                                                UnaryOperator<TaskBundle> saveNewTaskBundleCallback, boolean saveToLocal)
        throws BusinessException {
        // A null or empty task list is ignored, the same as in addBundle.
        if (CollectionUtils.isEmpty(bundle.getTasks())) {
            return;
        }

        bundle.setState(TaskBundleState.TIMING);

        // Only SCHEDULED bundles are saved. A write failure is wrapped in BusinessException, after
        // the state has already changed to TIMING but before anything is scheduled.
        if (saveToLocal && bundle.getType() == TaskPackageType.SCHEDULED) {

            try {
                this.saveScheduledBundleToLocal(bundle);
            } catch (IOException e) {
                throw new BusinessException(e);
            }
        }

        LocalDateTime now = LocalDateTime.now();
        LocalDateTime scheduledTime = bundle.getScheduledTime();
        // A repeat of zero or less means one run: it waits until scheduledTime, or just 1 second
        // if that time is past. Otherwise scheduledTime moves forward by whole repeats until it is
        // no longer before now. Example: start at 08:00, repeat 1440, now 09:30 the next day; this
        // gives 08:00 on the day after, a delay of 81000 seconds.
        long tick = bundle.getRepeatMinutes();
        long tickSeconds;
        if (tick <= 0) {
            if (!scheduledTime.isBefore(now)) {
                tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond()
                    - now.atZone(ZoneId.systemDefault()).toEpochSecond();
            } else {
                tickSeconds = 1;
            }
        } else {
            while (scheduledTime.isBefore(now)) {
                scheduledTime = scheduledTime.plusMinutes(tick);
            }

            // When the next run would fall after the end time, the bundle is marked
            // TIMING_COMPLETED and no timer or map entry is created.
            if (scheduledTime.isAfter(bundle.getScheduledEndTime())) {
                bundle.setState(TaskBundleState.TIMING_COMPLETED);
                return;
            }
            tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond()
                - now.atZone(ZoneId.systemDefault()).toEpochSecond();
        }

        // At fire time the run is skipped if cancelBundle has removed the template's entry. A
        // repeating bundle gets a fresh bundle from the callback, while a one-shot bundle runs the
        // template itself. Setting scheduledId to the template's id lets fireBundleCompletedEvent
        // find the entry and plan the next run when this one ends.
        ScheduledFuture<?> schedule = taskScheduler.schedule(() -> {
            if (!scheduledBundleMap.containsKey(bundle.getId())) {
                return;
            }
            TaskBundle newOne;
            if (tick > 0) {
                newOne = saveNewTaskBundleCallback.apply(bundle);
            } else {
                newOne = bundle;
            }
            taskBundleMap.put(newOne.getId(), newOne);
            newOne.setScheduledId(bundle.getId());
            newOne.setState(TaskBundleState.PROGRESS);
            newOne.setBeginTime(new Date());
            newOne.addStateListener(bundleStateListener);

            ThreadUtils.run(() -> newOne.getTasks().forEach(this::dispatchTasks));
            runningBundleCounts.getAndIncrement();

            JfxCefUtils.dispatchEvent(new CustomEvent("inspect", STR_LIST_PACKAGES));
        }, tickSeconds, TimeUnit.SECONDS);

        // Only one future exists for each template at any time; the next one is created on
        // completion, not at a fixed rate.
        scheduledBundleMap.put(bundle.getId(), new DispatchMeta(bundle, saveNewTaskBundleCallback, schedule));
    }


    /**
     * 保存ScheduledTaskBundle到本地
     *
     * @param bundle Task package
     * @throws IOException 本地资源访问失败
     */
    @SuppressWarnings("all")
    public void saveScheduledBundleToLocal(TaskBundle bundle) throws IOException {
        // Paths are relative to the working directory: workspace/<userId>/task-package/<bundleId>.
        // Files.newOutputStream truncates existing files, so a second save replaces the first.
        Path workspace = Paths.get("workspace", bundle.getUserId(), "task-package", bundle.getId());
        Path bundleMetaFile = Paths.get(workspace.toString(), "bundle-meta.bin");
        Path taskMetaFile = Paths.get(workspace.toString(), "bundle-task-meta.bin");

        Files.createDirectories(workspace);

        // bundle-meta.bin gets the bundle's properties, copied into a TaskBundleMeta and written
        // as UTF-8 JSON through InvertByteOutputStream.
        try (OutputStream bundleOutput = new InvertByteOutputStream(Files.newOutputStream(bundleMetaFile))) {
            TaskBundleMeta meta = new TaskBundleMeta();
            BeanUtilsExt.copyProperties(meta, bundle);
            bundleOutput.write(JsonUtils.toJson(meta).getBytes(StandardCharsets.UTF_8));
        }

        // bundle-task-meta.bin gets one JSON line per task with its deviceId and templateId, in
        // task order.
        try (BufferedWriter taskMetaWriter = new BufferedWriter(
            new OutputStreamWriter(new InvertByteOutputStream(Files.newOutputStream(taskMetaFile)),
                StandardCharsets.UTF_8)
        )) {
            List<BaseTask<?, TaskInfoDTO>> tasks = bundle.getTasks();
            for (BaseTask<?, TaskInfoDTO> task : tasks) {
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
     * 重新开始巡检失败的任务
     *
     * @param bundle 任务包
     * @param task 待重新巡检的任务
     */
    public void restartFailedTask(TaskBundle bundle, BaseTask<?, TaskInfoDTO> task) {
        // If the bundle already finished and was removed, it is registered again, given a new
        // begin time and counted again, because its earlier terminal state had already lowered the
        // count.
        if (!taskBundleMap.containsKey(bundle.getId())) {
            // 重启的时候若任务包已被移除，将其加入map中
            taskBundleMap.put(bundle.getId(), bundle);

            // 设置开始时间
            bundle.setBeginTime(new Date());
            bundle.addStateListener(bundleStateListener);

            // 运行中任务包数量加1
            runningBundleCounts.getAndIncrement();
        }

        // 重启任务，将其添加至分发队列中
        ThreadUtils.run(() -> dispatchTasks(task));
        // The state is set to PROGRESS even if the bundle was still registered.
        bundle.setState(TaskBundleState.PROGRESS);
    }

    /**
     * 批量任务状态监测
     *
     * @param bundle 任务包
     * @param state  任务包状态
     */
    private synchronized void fireBundleStateEvent(TaskBundle bundle, TaskBundleState state) {
        // Only the three terminal states matter. For those, the running count goes down and the
        // next scheduled run is planned. The finally block drops the bundle and its listener even
        // if planning throws, so a failure there cannot leave the bundle counted as running.
        if (state == TaskBundleState.COMPLETED || state == TaskBundleState.COMPLETED_WITH_DIRTY
            || state == TaskBundleState.CANCEL) {
            runningBundleCounts.decrementAndGet();

            try {
                fireBundleCompletedEvent(bundle);
            } finally {
                taskBundleMap.remove(bundle.getId());
                bundle.removeStateListener(bundleStateListener);
            }
        }
    }

    /**
     * Seconds in one repeat period; a month counts as 30 days. Example: EVERY_WEEK gives 86400 × 7
     * = 604800. Any other repeat gives -1.
     */
    public static long getTickSeconds(ScheduleRepeat repeat) {
        long tick = 0;
        switch (repeat) {
            case EVERY_DAY:
                tick += 24 * 60 * 60;
                break;
            case EVERY_WEEK:
                tick += 24 * 60 * 60 * 7;
                break;
            case BIWEEKLY:
                tick += 24 * 60 * 60 * 7 * 2;
                break;
            case EVERY_MONTH:
                tick += 24 * 60 * 60 * 30;
                break;
            default:
                return -1;
        }
        return tick;
    }

    /**
     * Minutes in one repeat period: EVERY_DAY 1440, EVERY_WEEK 10080, BIWEEKLY 20160, EVERY_MONTH
     * 43200 (30 days). Any other repeat gives -1.
     */
    public static long getTickMinutes(ScheduleRepeat repeat) {
        long tick = 0;
        switch (repeat) {
            case EVERY_DAY:
                tick += 24 * 60;
                break;
            case EVERY_WEEK:
                tick += 24 * 60 * 7;
                break;
            case BIWEEKLY:
                tick += 24 * 60 * 7 * 2;
                break;
            case EVERY_MONTH:
                tick += 24 * 60 * 30;
                break;
            default:
                return -1;
        }
        return tick;
    }

    /**
     * Acts only on bundles spawned from a timer whose template entry still exists. A one-shot
     * template has nothing left to run, so its entry is removed and its spent future cancelled.
     */
    private synchronized void fireBundleCompletedEvent(TaskBundle bundle) {
        String scheduledId = bundle.getScheduledId();
        if (StringUtils.isBlank(scheduledId)) {
            return;
        }
        DispatchMeta meta = scheduledBundleMap.get(scheduledId);
        if (meta == null) {
            return;
        }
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
                tickSeconds = 1;
            }
        } else {
            // The next time is counted from the template's first scheduledTime in whole repeat
            // steps, not from when this run ended, so start times do not drift. Example: repeat
            // 1440 from 08:00 and a run ending at 10:15 gives the next 08:00.
            while (scheduledTime.isBefore(now)) {
                scheduledTime = scheduledTime.plusMinutes(tick);
            }

            // Once past the end time, the template is marked TIMING_COMPLETED and its entry is
            // dropped, which ends the repeats.
            if (scheduledTime.isAfter(scheduledBundle.getScheduledEndTime())) {
                scheduledBundle.setState(TaskBundleState.TIMING_COMPLETED);
                scheduledBundleMap.remove(scheduledId);
                return;
            }
            tickSeconds = scheduledTime.atZone(ZoneId.systemDefault()).toEpochSecond()
                - now.atZone(ZoneId.systemDefault()).toEpochSecond();
        }

        // The entry is read again at fire time, so a cancel in the meantime stops the run. The
        // callback always builds the new bundle here, because only repeating templates reach this
        // point.
        ScheduledFuture<?> schedule = taskScheduler.schedule(() -> {
            DispatchMeta dispatchMeta = scheduledBundleMap.get(scheduledId);
            if (dispatchMeta == null || dispatchMeta.newBundle == null) {
                return;
            }
            TaskBundle newOne = dispatchMeta.newBundle.apply(dispatchMeta.bundle);
            taskBundleMap.put(newOne.getId(), newOne);
            newOne.setScheduledId(dispatchMeta.bundle.getId());
            newOne.setState(TaskBundleState.PROGRESS);
            newOne.setBeginTime(new Date());
            newOne.addStateListener(bundleStateListener);

            ThreadUtils.run(() -> {
                for (BaseTask<?, TaskInfoDTO> task : newOne.getTasks()) {
                    this.dispatchTasks(task);
                }
            });
            runningBundleCounts.getAndIncrement();

            JfxCefUtils.dispatchEvent(new CustomEvent("inspect", STR_LIST_PACKAGES));
        }, tickSeconds, TimeUnit.SECONDS);
        // Replaces the entry and keeps the template and callback, so the next completion repeats
        // this cycle.
        scheduledBundleMap.put(scheduledId, new DispatchMeta(meta.bundle, meta.newBundle, schedule));
    }

    /**
     * 批量任务分发
     *
     * @param task InspectTask
     */
    private void dispatchTasks(BaseTask<?, TaskInfoDTO> task) {
        FileSizeLevel level;
        // Tasks with a collection step are graded L0 and go online. Any other task is cast to
        // AbstractOfflineTask, and its log size only picks the queue here; doLevelDispatch grades
        // it again using the cache.
        if (task.hasCollection()) {
            level = FileSizeLevel.L0;
        } else {
            File logFile = ((AbstractOfflineTask) task).getLogFile();
            level = this.getFileLevel(logFile);
        }

        // The collectors are cast to the listener type that addInspectPointEventListener takes.
        task.addInspectPointEventListener((InspectPointEvent) logCollector);
        task.addInspectPointEventListener((InspectPointEvent) jdbcTaskAuditCollector);
        task.addInspectPointEventListener(taskInitializer);

        if (level == FileSizeLevel.L0) {
            synchronized (dispatchLocker) {
                restOnlineTasks.add(task);
            }
        } else {
            synchronized (dispatchLocker) {
                restOfflineTasks.add(task);
            }
        }

        // 唤醒调度线程
        synchronized (restThreadNotify) {
            restThreadNotify.notifyAll();
        }
    }


    /**
     * Wraps an online task. It records an L0 entry and both counters under the lock, runs
     * doLogCollect, and in finally undoes that bookkeeping. A task that ended without an exception
     * is then put straight on restOfflineTasks, so its analysis runs later as an offline task
     * graded by its log file, without going through dispatchTasks again.
     */
    private Runnable toTaskRunner(BaseTask<?, TaskInfoDTO> task) {

        return () -> {
            synchronized (dispatchLocker) {
                taskLevels.add(FileSizeLevel.L0);
                runningTaskCounts.incrementAndGet();
                runningOnlineTaskCounts.incrementAndGet();
            }

            try {
                task.doLogCollect();
            } finally {
                synchronized (dispatchLocker) {
                    // Removing only the first equal entry leaves one entry for each other runner
                    // of the same level.
                    for (int i = 0; i < taskLevels.size(); ++i) {
                        if (FileSizeLevel.L0.equals(taskLevels.get(i))) {
                            taskLevels.remove(i);
                            break;
                        }
                    }
                    runningTaskCounts.decrementAndGet();
                    runningOnlineTaskCounts.decrementAndGet();
                    if (task.getException() == null) {
                        restOfflineTasks.add(task);
                    }
                }

                synchronized (restThreadNotify) {
                    restThreadNotify.notifyAll();
                }
            }
        };
    }

    /**
     * Wraps an offline task for doLogAnalysis under the given level. It does the same bookkeeping
     * as toTaskRunner but does not count as online and does not queue anything afterwards.
     */
    private Runnable toTaskOfflineRunner(FileSizeLevel lvl, BaseTask<?, TaskInfoDTO> task) {

        return () -> {
            synchronized (dispatchLocker) {
                taskLevels.add(lvl);
                runningTaskCounts.incrementAndGet();
            }

            try {
                task.doLogAnalysis();
            } finally {
                synchronized (dispatchLocker) {
                    for (int i = 0; i < taskLevels.size(); ++i) {
                        if (lvl.equals(taskLevels.get(i))) {
                            taskLevels.remove(i);
                            break;
                        }
                    }
                    runningTaskCounts.decrementAndGet();
                }

                synchronized (restThreadNotify) {
                    restThreadNotify.notifyAll();
                }
            }
        };
    }

    /**
     * On each pass, when the pool has room: one rejected runnable is resubmitted, or else as many
     * online tasks as fit are started, and either case loops again at once. Only when neither
     * happens is the offline backlog counted; one offline task is then tried outside the lock,
     * searching L0 to L5 in order. When nothing is waiting offline, the inspector pool is cleaned
     * at most once a minute and the thread waits up to 100 ms.
     */
    private void taskMonitor() throws InterruptedException {


        Thread thread = Thread.currentThread();

        long cleanTickMills = 60_000L;
        long cleanInspectorTimestamp = System.currentTimeMillis();
        while (!thread.isInterrupted()) {
            int restSize = 0;

            int onlineTasks;
            long taskCount;
            synchronized (dispatchLocker) {
                onlineTasks = runningOnlineTaskCounts.get();
                // getActiveCount is an estimate of busy threads, and the same value is later used
                // for offline admission.
                taskCount = inspectExecutor.getActiveCount();
                long maxPoolSize = inspectExecutor.getMaximumPoolSize();
                long remaining = maxPoolSize - taskCount;

                // When the pool is full restSize stays 0, so the monitor waits instead of looping.
                if (remaining > 0) {
                    Runnable restRunnable = restRunnableList.poll();
                    if (restRunnable != null) {
                        inspectExecutor.execute(restRunnable);
                        continue;
                    }

                    boolean isExecuted = false;
                    BaseTask<?, TaskInfoDTO> onlineTask;
                    // Cancelled online tasks are taken off the queue and dropped without running.
                    while (remaining > 0 && (onlineTask = restOnlineTasks.poll()) != null) {
                        if (!onlineTask.isCanceled()) {
                            remaining -= 1;
                            inspectExecutor.execute(toTaskRunner(onlineTask));
                            isExecuted = true;
                        }
                    }

                    if (isExecuted) {
                        continue;
                    }

                    // When offline tasks are waiting, the wait at the end of the loop is skipped
                    // and the next pass starts at once.
                    restSize = restOfflineTasks.size();
                }
            }


            if (restSize != 0) {

                // The index is the level ordinal: L0 uses the collect thread count, L1 the rule
                // thread count, then 6, 4, 2 and 1 for L2 to L5. Larger logs start only on a less
                // busy pool. With 3 active threads an L4 task (limit 2) waits but an L3 task
                // (limit 4) may start.
                int[] levelLimit = new int[] { inspectCollectThread, inspectRuleThread, 6, 4, 2, 1 };
                FileSizeLevel[] values = FileSizeLevel.values();

                for (int i = 0; i < values.length; ++i) {

                    if (ENABLE_MULTIPLE_LOG_TASK && (onlineTasks > 0) && values[i] != FileSizeLevel.L0) {
                        break;
                    }

                    // Stops at the first level that started a task, so each pass starts at most
                    // one offline task.
                    if (this.doLevelDispatch(levelLimit, taskCount, i)) {
                        break;
                    }
                }
            }

            if (restSize == 0) {
                long now = System.currentTimeMillis();
                if (now - cleanInspectorTimestamp > cleanTickMills) {
                    cleanInspectorTimestamp = now;
                    PreCompliedInspectorPool.instance().cleanup();
                }

                synchronized (restThreadNotify) {
                    restThreadNotify.wait(100);
                }
            }
        }
    }

    /**
     * Picks the first waiting task of the given level that passes the load check. HIGH_SPEED or a
     * null speed needs taskCount < limit. MID_SPEED uses max(floor(0.8 × count), 1), and any other
     * speed uses max(floor(0.5 × count), 1); a count of 0 needs only limit > 0. Example with count
     * 5 and limit 4: high gives 5 < 4, false; mid gives 4 < 4, false; other gives 2 < 4, true.
     */
    @SuppressWarnings("all")
    private boolean doLevelDispatch(int[] levelLimit, long taskCount, int loopIndex) {
        FileSizeLevel[] values = FileSizeLevel.values();
        synchronized (dispatchLocker) {
            Optional<BaseTask<?, TaskInfoDTO>> first = restOfflineTasks
                .stream()
                .filter(it -> {
                    File logFile = ((AbstractOfflineTask) it).getLogFile();
                    if (values[loopIndex] != this.getFileLevel(logFile)) {
                        return false;
                    }

                    TaskInfoDTO info = it.getInfo();
                    TaskBundle bundle = info.getTaskBundle();
                    TaskBundleSpeed speed = bundle.getSpeed();

                    if (speed != null && speed != TaskBundleSpeed.HIGH_SPEED) {
                        if (speed == TaskBundleSpeed.MID_SPEED) {
                            if (taskCount == 0) {
                                return 0 < levelLimit[loopIndex];
                            }
                            int max = Math.max((int) (taskCount * 0.8), 1);
                            return max < levelLimit[loopIndex];
                        }

                        if (taskCount == 0) {
                            return 0 < levelLimit[loopIndex];
                        }
                        int max = Math.max((int) (taskCount * 0.5), 1);
                        return max < levelLimit[loopIndex];

                    }
                    return taskCount < levelLimit[loopIndex];
                })
                .findFirst();

            if (first.isPresent()) {
                // 执行
                BaseTask<?, TaskInfoDTO> task = first.get();
                // Removed before execute; if the pool rejects the runner, the handler parks it in
                // restRunnableList.
                restOfflineTasks.remove(task);
                inspectExecutor.execute(toTaskOfflineRunner(values[loopIndex], task));
                return true;
            }
        }

        return false;
    }

    /**
     * Thresholds are checked from the lowest up, with each bound exclusive. File.length returns 0
     * for a file that does not exist, so such a file is graded L1. The level is cached for that
     * File, so later growth of the file does not change it.
     */
    private FileSizeLevel getFileLevel(File file) {
        return fileSizeCache.computeIfAbsent(file,
            key -> {
                long size = key.length();
                FileSizeLevel level;
                if (size < LOG_SIZE_L1) {
                    level = FileSizeLevel.L1;
                } else if (size < LOG_SIZE_L2) {
                    level = FileSizeLevel.L2;
                } else if (size < LOG_SIZE_L3) {
                    level = FileSizeLevel.L3;
                } else if (size < LOG_SIZE_L4) {
                    level = FileSizeLevel.L4;
                } else {
                    level = FileSizeLevel.L5;
                }

                return level;
            });

    }

    /**
     * Cancels without interrupting a start that is already running, and removes the entry so that
     * a pending start returns early.
     */
    private synchronized void removeScheduledBundle(String bundleId) {
        DispatchMeta dispatchMeta = scheduledBundleMap.get(bundleId);
        if (dispatchMeta != null) {
            dispatchMeta.scheduledFuture.cancel(false);
        }

        scheduledBundleMap.remove(bundleId);
    }


    /**
     * 取消Bundle包<br>
     *
     * @param bundleId 任务包id
     */
    public synchronized void cancelBundle(String bundleId) {
        // Marks the bundle CANCELING and cancels every task; queued online tasks are then dropped
        // by the monitor. The map and schedule entries are removed even when no bundle was found.
        // The running count falls only when the bundle later reports CANCEL.
        TaskBundle taskPackage = getBundle(bundleId);
        if (taskPackage != null) {
            taskPackage.setState(TaskBundleState.CANCELING);

            for (BaseTask<?, TaskInfoDTO> task : taskPackage.getTasks()) {
                task.cancel();
            }
        }

        taskBundleMap.remove(bundleId);
        removeScheduledBundle(bundleId);
    }


    /**
     * 根据id获取任务包<br>
     *
     * @param bundleId 任务包id
     * @return bundle包
     */
    public TaskBundle getBundle(String bundleId) {
        // Looks in running bundles first, then in scheduled templates; returns null if neither
        // holds the id.
        TaskBundle bundle = taskBundleMap.get(bundleId);
        if (bundle == null) {
            DispatchMeta dispatchMeta = scheduledBundleMap.get(bundleId);

            if (dispatchMeta != null) {
                return dispatchMeta.getBundle();
            }
        }
        return bundle;
    }

    /**
     * 根据TaskId获取任务
     *
     * @param bundleId 任务包ID
     * @param taskId   Task id
     * @return Task object
     */
    public BaseTask<?, TaskInfoDTO> getTask(String bundleId, String taskId) {
        // Returns the first task with a matching id, or null when the bundle or the task is
        // absent.
        TaskBundle taskBundle = this.getBundle(bundleId);

        if (taskBundle != null) {
            Optional<BaseTask<?, TaskInfoDTO>> optional = taskBundle.getTasks()
                .stream()
                .filter(p -> Objects.equals(p.getId(), taskId))
                .findFirst();

            if (optional.isPresent()) {
                return optional.get();
            }
        }

        return null;
    }

    /**
     * 根据taskId取消任务
     *
     * @param bundleId 任务包id
     * @param taskId   task id
     */
    public void cancelTask(String bundleId, String taskId) {
        // Looks only at running bundles, not at scheduled templates, and cancels every task whose
        // id matches.
        TaskBundle taskBundle = taskBundleMap.get(bundleId);
        if (taskBundle == null) {
            return;
        }
        for (BaseTask<?, TaskInfoDTO> task : taskBundle.getTasks()) {
            if (Objects.equals(task.getId(), taskId)) {
                task.cancel();
            }
        }
    }

    /**
     * Returns a copy, so changes to the returned map do not affect the dispatcher's own map.
     */
    public Map<String, TaskBundle> getBundlesMap() {
        synchronized (taskBundleMap) {
            return new HashMap<>(taskBundleMap);
        }
    }


    /**
     * Holds a scheduled template, the callback that builds each new run from it, and its pending
     * future. The monitor code replaces the whole holder on each reschedule instead of calling the
     * setters.
     */
    private static class DispatchMeta {

        private TaskBundle bundle;

        private UnaryOperator<TaskBundle> newBundle;

        private ScheduledFuture<?> scheduledFuture;

        public DispatchMeta(TaskBundle bundle, UnaryOperator<TaskBundle> newBundle,
                            ScheduledFuture<?> scheduledFuture) {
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


    /**
     * A task whose collection and analysis steps do nothing. Cancellation only sets a local flag,
     * and hasCollection is false.
     */
    public static class EmptyTask<S extends BaseTask<S, I>, I extends BaseTaskInfo> extends BaseTask<S, I> {

        /**
         * Only cancel sets this flag, and isCanceled reports it.
         */
        private boolean isCancelled = false;

        protected EmptyTask(I info, boolean invertFileByte) {
            super(info, invertFileByte);
        }

        protected void doLogCollect0() {
        }

        protected void doLogAnalysis0() {
        }

        @Override
        public void cancel() {
            this.isCancelled = true;
        }

        @Override
        public boolean isCanceled() {
            return this.isCancelled;
        }

        @Override
        public boolean hasCollection() {
            return false;
        }
    }
}
