/*
 * Tracks a group of tasks run together, folding their progress and state events into one
 * bundle-wide percentage and state. Registered listeners hear about each real change to either
 * value. The bundle's inherited metadata, task count, aborted count and elapsed time can be
 * flattened into a TaskPackageHistory entity, and static helpers copy setup fields from one bundle
 * or task to another. An inner finder looks up a log map by device ip, hostname or serial number
 * among the offline tasks whose collection is done. setTasks must run before any event or
 * conversion, since those read the list without a null check.
 */
package com.prirarix.pctool.plugins.inspect.domain;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.handle.LogMapFinder;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.ObjIntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskBundle extends TaskBundleMeta {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskBundle.class);
    /**
     * States that count as done when deciding whether the whole bundle has finished. This set and
     * the next are filled once, in the static block at the end of the class.
     */
    private static final Set<BaseTask.State> TASK_FINISH_STATES;
    /**
     * The finish states that make a finished bundle COMPLETED_WITH_DIRTY instead of COMPLETED.
     */
    private static final Set<BaseTask.State> TASK_FAILED_STATES;
    protected List<BaseTask<?, TaskInfoDTO>> tasks;
    protected final AtomicReference<TaskBundleState> state = new AtomicReference(TaskBundleState.PROGRESS);
    protected final AtomicInteger progress = new AtomicInteger(0);
    /**
     * Per-state task counts, rebuilt from scratch on each state event. The synchronized wrapper
     * guards single calls only; iterating also needs a lock on the map, as getTaskStates takes.
     */
    protected final Map<BaseTask.State, AtomicInteger> taskStatesMap = Collections.synchronizedMap(new EnumMap(BaseTask.State.class));
    protected final AtomicInteger collectCompletedCount = new AtomicInteger(0);
    /**
     * Copy-on-write lists let listeners be added or removed from other threads, or from inside a
     * callback, while an event is being delivered. Each delivery walks the listeners registered
     * when it started.
     */
    protected final List<ObjIntConsumer<TaskBundle>> progressListeners = new CopyOnWriteArrayList();
    protected final List<BiConsumer<TaskBundle, TaskBundleState>> stateListeners = new CopyOnWriteArrayList();
    private volatile boolean isRestart = false;
    private Long alreadyElapsedSeconds;
    /**
     * Inner instance that reads this bundle's task list at every lookup, so it sees a list set
     * after construction.
     */
    private final LogMapFinder logMapFinder = new MyLogMapFinder();

    /**
     * Recomputes bundle progress as the integer mean of every task's progress; the reporting task
     * itself is only logged. Tasks at 100, 50 and 0 give 150 / 3 = 50. Tasks at 99 and 100 give
     * 199 / 2 = 99, so the bundle only shows 100 once each task does, or once a state event forces
     * it.
     */
    public void fireTaskProgressEvent(BaseTask<?, TaskInfoDTO> task, int progress) {
        LOGGER.debug("fireTaskProgressEvent: {}-{}", task, progress);
        // Returning on an empty list avoids dividing by zero below.
        if (this.tasks.isEmpty()) return;
        int sumProgress = 0;

        for (BaseTask<?, TaskInfoDTO> value : this.tasks) {
            sumProgress += value.getProgress();
        }
        this.setProgress(sumProgress / this.tasks.size());
    }

    /**
     * Synchronized so two state events can't interleave their clear-and-recount of the counts map.
     * The bundle only moves on once every task is in a finish state: progress is forced to 100,
     * and the state becomes COMPLETED_WITH_DIRTY if any task is aborted or canceled, else
     * COMPLETED. COMPLETED, COMPLETED, ABORTED gives counts {ABORTED=1, COMPLETED=2} and
     * COMPLETED_WITH_DIRTY. With one task still running, only the counts change.
     */
    public synchronized void fireTaskStateEvent(BaseTask<?, TaskInfoDTO> task, BaseTask.State state) {
        LOGGER.debug("fireTaskStateEvent: {}-{}", task, state);
        // Without this, allMatch over an empty list would be true and mark an empty bundle
        // completed.
        if (this.tasks.isEmpty()) return;
        // Counts come from the tasks' current states, not from the event's state, so a missed or
        // repeated event leaves no drift.
        this.taskStatesMap.clear();

        for (BaseTask<?, TaskInfoDTO> value : this.tasks) {
            this.taskStatesMap.computeIfAbsent(value.getState(), it -> new AtomicInteger(0)).incrementAndGet();
        }
        boolean match = this.tasks.stream().allMatch(it -> TASK_FINISH_STATES.contains(it.getState()));
        boolean matchFailed = this.tasks.stream().anyMatch(it -> TASK_FAILED_STATES.contains(it.getState()));
        if (match) {
            this.setProgress(100);
            this.setState(matchFailed ? TaskBundleState.COMPLETED_WITH_DIRTY : TaskBundleState.COMPLETED);
        }
    }

    /**
     * A null state fails at once. An unchanged state does nothing, so listeners hear of each real
     * change once; otherwise they run synchronously on the calling thread, in registration order.
     */
    public void setState(TaskBundleState state) {
        Objects.requireNonNull(state);
        if (this.state.get() == state) return;
        this.state.set(state);
        this.stateListeners.forEach(it -> it.accept(this, state));
    }

    public TaskBundleState getState() {
        return this.state.get();
    }

    /**
     * Skips the listeners when the value is unchanged, as setState does. The value is not clamped,
     * so callers must keep it within 0 to 100.
     */
    public void setProgress(int progress) {
        if (this.progress.get() == progress) return;
        this.progress.set(progress);
        this.progressListeners.forEach(it -> it.accept(this, progress));
    }

    public int getProgress() {
        return this.progress.get();
    }

    public void addProgressListener(ObjIntConsumer<TaskBundle> progressListener) {
        this.progressListeners.add(progressListener);
    }

    public void removeProgressListener(ObjIntConsumer<TaskBundle> progressListener) {
        this.progressListeners.remove(progressListener);
    }

    public void addStateListener(BiConsumer<TaskBundle, TaskBundleState> stateListener) {
        this.stateListeners.add(stateListener);
    }

    public void removeStateListener(BiConsumer<TaskBundle, TaskBundleState> stateListener) {
        this.stateListeners.remove(stateListener);
    }

    /**
     * Reads the count left by the last state event. Returns 0 before any event or when no task is
     * aborted.
     */
    public int getAbortedTaskCount() {
        AtomicInteger atomicInteger = this.taskStatesMap.get(BaseTask.State.ABORTED);
        return atomicInteger == null ? 0 : atomicInteger.get();
    }

    public TaskPackageHistory toEntity() {
        return toEntity(this);
    }

    /**
     * Elapsed seconds are set only when both begin and end times exist, and the long cast drops
     * the fraction: 2,500 ms gives 2.5 and then 2. Speed is copied only when present; otherwise
     * the entity keeps its own value.
     */
    public static TaskPackageHistory toEntity(TaskBundle taskBundle) {
        TaskPackageHistory taskPackageHistory = new TaskPackageHistory();
        taskPackageHistory.setId(taskBundle.id);
        taskPackageHistory.setUserId(taskBundle.userId);
        taskPackageHistory.setCustomerId(taskBundle.customerId);
        taskPackageHistory.setCustomerName(taskBundle.customerName);
        taskPackageHistory.setGroupId(taskBundle.groupId);
        taskPackageHistory.setGroupName(taskBundle.groupName);
        taskPackageHistory.setTaskName(taskBundle.name);
        // Requires a non-null task list.
        taskPackageHistory.setTaskCount(taskBundle.tasks.size());
        AtomicInteger abortedAtomicCount = taskBundle.taskStatesMap.get(BaseTask.State.ABORTED);
        if (abortedAtomicCount == null)
            taskPackageHistory.setAbortedTaskCount(0);
        else
            taskPackageHistory.setAbortedTaskCount(abortedAtomicCount.get());
        taskPackageHistory.setType(taskBundle.type);
        Date bt = taskBundle.beginTime;
        Date et = taskBundle.endTime;
        if (bt != null && et != null) {
            long ms = et.getTime() - bt.getTime();
            double s = ms / 1000.0;
            taskPackageHistory.setElapsedSeconds((long) s);
        }
        taskPackageHistory.setBeginTime(bt);
        taskPackageHistory.setEndTime(et);
        taskPackageHistory.setState(taskBundle.state.get());
        if (taskBundle.speed != null) {
            taskPackageHistory.setTaskPackageSpeed(taskBundle.speed);
        }
        taskPackageHistory.setGenerateStatisticsReport(taskBundle.generateStatisticsReport);
        taskPackageHistory.setBusinessType(taskBundle.getBusinessType());
        taskPackageHistory.setProjectCode(taskBundle.getProjectCode());
        return taskPackageHistory;
    }

    /**
     * Copies setup fields from one bundle to another. id, endTime, tasks, state and progress are
     * left alone, so the target keeps its own run data.
     */
    public static void copyBaseInfo(TaskBundle form, TaskBundle to) {
        to.name = form.name;
        to.customerId = form.customerId;
        to.customerName = form.customerName;
        to.groupId = form.groupId;
        to.groupName = form.groupName;
        to.userId = form.userId;
        to.userName = form.userName;
        to.userType = form.userType;
        to.beginTime = form.beginTime;
        to.type = form.type;
        to.speed = form.speed;
        to.scheduledTime = form.scheduledTime;
        to.scheduledEndTime = form.scheduledEndTime;
        to.repeatMinutes = form.repeatMinutes;
        to.generateStatisticsReport = form.generateStatisticsReport;
        to.autoUploadLog = form.autoUploadLog;
    }

    /**
     * Bulk-copies one task's info bean into the other's through BeanUtilsExt. It then restores the
     * target's own task id and clears pId, taskResultId and template, so those values are not
     * carried over. The extend-data getter is shared rather than copied, and only when both tasks
     * are offline tasks.
     */
    public static void copyBaseInfo(BaseTask<?, TaskInfoDTO> form, BaseTask<?, TaskInfoDTO> to) {
        TaskInfoDTO formInfo = form.getInfo();
        TaskInfoDTO toInfo = to.getInfo();
        BeanUtilsExt.copyProperties(toInfo, formInfo);
        toInfo.setId(to.getId());
        toInfo.setPId(null);
        toInfo.setTaskResultId(null);
        toInfo.setTemplate(null);
        if (form instanceof AbstractOfflineTask && to instanceof AbstractOfflineTask) {
            AbstractOfflineTask form1 = (AbstractOfflineTask) form;
            AbstractOfflineTask to1 = (AbstractOfflineTask) to;
            to1.setExtendDataGetter(form1.getExtendDataGetter());
        }

    }

    /**
     * Returns a detached snapshot of the per-state counts. Locking the bundle keeps this from
     * running during a recount in fireTaskStateEvent. Locking the map is what the synchronized
     * wrapper requires while iterating.
     */
    public synchronized Map<BaseTask.State, Integer> getTaskStates() {
        Map<BaseTask.State, Integer> stateMap = new EnumMap(BaseTask.State.class);
        synchronized (this.taskStatesMap) {
            for (Map.Entry<BaseTask.State, AtomicInteger> entry : this.taskStatesMap.entrySet()) {
                stateMap.put(entry.getKey(), entry.getValue().get());
            }
            return stateMap;
        }
    }

    public int getCollectCompletedCount() {
        return this.collectCompletedCount.get();
    }

    public int incrementCollectCompletedCount() {
        return this.collectCompletedCount.incrementAndGet();
    }

    /**
     * Returns the live list, not a copy; the events and the finder read this same list.
     */
    public List<BaseTask<?, TaskInfoDTO>> getTasks() {
        return this.tasks;
    }

    /**
     * Returns the live map, whose counts change on the next state event.
     */
    public Map<BaseTask.State, AtomicInteger> getTaskStatesMap() {
        return this.taskStatesMap;
    }

    public boolean isRestart() {
        return this.isRestart;
    }

    public Long getAlreadyElapsedSeconds() {
        return this.alreadyElapsedSeconds;
    }

    public LogMapFinder getLogMapFinder() {
        return this.logMapFinder;
    }

    public void setTasks(List<BaseTask<?, TaskInfoDTO>> tasks) {
        this.tasks = tasks;
    }

    public void setRestart(boolean isRestart) {
        this.isRestart = isRestart;
    }

    public void setAlreadyElapsedSeconds(Long alreadyElapsedSeconds) {
        this.alreadyElapsedSeconds = alreadyElapsedSeconds;
    }

    private List<ObjIntConsumer<TaskBundle>> getProgressListeners() {
        return this.progressListeners;
    }

    private List<BiConsumer<TaskBundle, TaskBundleState>> getStateListeners() {
        return this.stateListeners;
    }

    static {
        TASK_FINISH_STATES = new HashSet<BaseTask.State>();
        TASK_FINISH_STATES.add(BaseTask.State.ABORTED);
        TASK_FINISH_STATES.add(BaseTask.State.CANCELED);
        TASK_FINISH_STATES.add(BaseTask.State.COMPLETED);
        TASK_FAILED_STATES = new HashSet<BaseTask.State>();
        TASK_FAILED_STATES.add(BaseTask.State.ABORTED);
        TASK_FAILED_STATES.add(BaseTask.State.CANCELED);
    }

    /**
     * Each lookup walks the task list in order and takes the first task that has no collection
     * step or has finished collecting, is an offline task, and has device info matching the key. A
     * null key, a null or empty list, no match or no log file all give null.
     */
    class MyLogMapFinder implements LogMapFinder {
        MyLogMapFinder() {
        }

        public LogMap findByIp(String ip) {
            try {
                List<BaseTask<?, TaskInfoDTO>> list = TaskBundle.this.tasks;
                if (ip != null && !CollUtil.isEmpty(list)) {
                    Optional<BaseTask<?, TaskInfoDTO>> first = list.stream().filter((it) -> {
                        return !it.hasCollection() || it.isCollectCompleted();
                    }).filter((it) -> {
                        return it instanceof AbstractOfflineTask;
                    }).filter((it) -> {
                        DeviceInfo deviceInfo = it.getInfo().getDeviceInfo();
                        return deviceInfo != null && ip.equals(deviceInfo.getIp());
                    }).findFirst();
                    if (!first.isPresent()) {
                        return null;
                    } else {
                        AbstractOfflineTask<?, TaskInfoDTO> task = (AbstractOfflineTask) first.get();
                        return this.getLogMap(task);
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                // An IOException from loading the map escapes as itself, unwrapped and undeclared.
                throw this.sneakyThrow(e);
            }
        }

        public LogMap findByHostname(String hostname) {
            try {
                List<BaseTask<?, TaskInfoDTO>> list = TaskBundle.this.tasks;
                if (hostname != null && !CollUtil.isEmpty(list)) {
                    Optional<BaseTask<?, TaskInfoDTO>> first = list.stream().filter((it) -> {
                        return !it.hasCollection() || it.isCollectCompleted();
                    }).filter((it) -> {
                        return it instanceof AbstractOfflineTask;
                    }).filter((it) -> {
                        DeviceInfo deviceInfo = it.getInfo().getDeviceInfo();
                        // The hostname is matched against the device info's name.
                        return deviceInfo != null && hostname.equals(deviceInfo.getName());
                    }).findFirst();
                    if (!first.isPresent()) {
                        return null;
                    } else {
                        AbstractOfflineTask<?, TaskInfoDTO> task = (AbstractOfflineTask) first.get();
                        return this.getLogMap(task);
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                throw this.sneakyThrow(e);
            }
        }

        public LogMap findBySerialNumber(String serialNumber) {
            try {
                List<BaseTask<?, TaskInfoDTO>> list = TaskBundle.this.tasks;
                if (serialNumber != null && !CollUtil.isEmpty(list)) {
                    Optional<BaseTask<?, TaskInfoDTO>> first = list.stream().filter((it) -> {
                        return !it.hasCollection() || it.isCollectCompleted();
                    }).filter((it) -> {
                        return it instanceof AbstractOfflineTask;
                    }).filter((it) -> {
                        DeviceInfo deviceInfo = it.getInfo().getDeviceInfo();
                        return deviceInfo != null && serialNumber.equals(deviceInfo.getSerialNumber());
                    }).findFirst();
                    if (!first.isPresent()) {
                        return null;
                    } else {
                        AbstractOfflineTask<?, TaskInfoDTO> task = (AbstractOfflineTask) first.get();
                        return this.getLogMap(task);
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                throw this.sneakyThrow(e);
            }
        }

        /**
         * Prefers collect-original.bin in the task's workspace. Only when that file is absent and
         * the task is COMPLETED does it fall back to the task's own log file. Otherwise, for
         * example a failed task without that file, it returns null.
         */
        private LogMap getLogMap(AbstractOfflineTask<?, TaskInfoDTO> task) throws IOException {
            File log = new File(task.getWorkspace(), "collect-original.bin");
            if (log.exists()) {
                return LogMapFactory.loadMap(log);
            } else {
                if (task.getState() == BaseTask.State.COMPLETED) {
                    File logFile = task.getLogFile();
                    if (logFile.exists()) {
                        return LogMapFactory.loadMap(logFile);
                    }
                }

                return null;
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so the unchecked cast is erased
            // and the original exception is thrown as is. The RuntimeException return type only
            // lets callers write throw, so the compiler sees that path end.
            throw (T) thrown;
        }
    }
}
