/*
 * Runs a bundle of BatchConfigCmdTask objects on a fixed-size thread pool and rolls their
 * individual progress and states up into one bundle progress and TaskBundleState. Tasks must be
 * assigned with setTasks before start submits them, each running collection and then analysis
 * between caller-supplied before and after hooks. fireTaskProgressEvent and fireTaskStateEvent
 * recompute the bundle values from all tasks, not from the event alone. When every task has
 * reached a finish state, the bundle goes to 100 and a completed state, and the pool is shut down.
 * Progress and state listeners are told only when a value actually changes.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.misc;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.enums.TaskBundleState;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.task.BatchConfigCmdTask;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务体，自己派生请搞定多据多线程。
 */
public class TaskBundle extends TaskBundleMeta {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskBundle.class);
    // 结束态集合与失败态集合
    private static final Set<BaseTask.State> TASK_FINISH_STATES = new HashSet<>();
    /**
     * Failed states are ABORTED and CANCELED, both also finish states, so a finished bundle counts
     * as clean only when every task is COMPLETED.
     */
    private static final Set<BaseTask.State> TASK_FAILED_STATES;

    static {
        TASK_FINISH_STATES.add(BaseTask.State.ABORTED);
        TASK_FINISH_STATES.add(BaseTask.State.CANCELED);
        TASK_FINISH_STATES.add(BaseTask.State.COMPLETED);
        TASK_FAILED_STATES = new HashSet<>();
        TASK_FAILED_STATES.add(BaseTask.State.ABORTED);
        TASK_FAILED_STATES.add(BaseTask.State.CANCELED);
    }

    /**
     * Starts as PROGRESS and changes only through setState.
     */
    protected final AtomicReference<TaskBundleState> state = new AtomicReference<>(TaskBundleState.PROGRESS);
    protected final AtomicInteger progress = new AtomicInteger(0);
    /**
     * Per-state task counts, rebuilt from scratch on each state event; it is a synchronized map,
     * so iterating it needs a lock on the map itself.
     */
    protected final Map<BaseTask.State, AtomicInteger> taskStatesMap = Collections.synchronizedMap(new EnumMap<>(BaseTask.State.class));
    /**
     * Changed only through incrementCollectCompletedCount; this class never resets it.
     */
    protected final AtomicInteger collectCompletedCount = new AtomicInteger(0);
    /**
     * Copy-on-write lists let listeners be added or removed while another thread is notifying.
     */
    protected final List<ObjIntConsumer<TaskBundle>> progressListeners = new CopyOnWriteArrayList<>();
    protected final List<BiConsumer<TaskBundle, TaskBundleState>> stateListeners = new CopyOnWriteArrayList<>();
    // 每个设备一个任务
    protected List<BatchConfigCmdTask> tasks;
    // 指执行线程池
    private ThreadPoolExecutor executor;

    /**
     * One-shot: the synchronized check on executor makes a second call throw while a pool exists;
     * tasks and a non-null concurrent must be set first.
     */
    public synchronized void start(Consumer<BatchConfigCmdTask> beforeExec, Consumer<BatchConfigCmdTask> afterExec) {
        if (this.executor != null) {
            throw new IllegalStateException(BatchConfigNLSMessage.batch_config_already_executed);
        }

        // Pool size is capped at 100 and at the task count, e.g. concurrent 8 with 3 tasks gives 3
        // threads, concurrent 200 with 500 tasks gives 100; an empty list gives 0, which
        // ThreadPoolExecutor rejects with IllegalArgumentException.
        int threads = Math.min(100, Math.min(this.concurrent, tasks.size()));
        //按导入顺序执行任务
        this.executor = new ThreadPoolExecutor(threads, threads, 10L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

        // 把所有的任务列表放入执行，排队执行
        for (BatchConfigCmdTask task : this.tasks) {
            this.executor.execute(() -> {
                // beforeExec sits outside the try, so if it throws, the task and afterExec are
                // both skipped.
                beforeExec.accept(task);
                try {
                    // Analysis runs only after collection returns, on the same thread; the finally
                    // still calls afterExec if either throws.
                    task.doLogCollect();
                    task.doLogAnalysis();
                } finally {
                    afterExec.accept(task);
                }
            });
        }
    }

    /**
     * 每个任务有变化就统一更新一下进度。
     * @param baseTask 服务跟的任务，不一定是任务组，这样分执行任务组，可以把所有任务放入线程池，排着执行，最终实现还是跟单个任务的执行一样还是通过任务的事件来驱动的。
     */
    public void fireTaskProgressEvent(BaseTask<?, BatchConfigTaskInfoDto> baseTask, int progress) {
        // The progress argument is only logged; bundle progress is recomputed from every task.
        LOGGER.debug("fireTaskProgressEvent: {}-{}", baseTask, progress);

        // Avoids dividing by zero in the average below.
        if (this.tasks.isEmpty()) {
            return;
        }

        int sum = 0;
        for (BatchConfigCmdTask task : this.tasks) {
            sum += task.getProgress();
        }

        // Integer average truncates, e.g. tasks at 100, 50 and 0 give 150 / 3 = 50, and 100 with
        // 99 gives 99.
        this.setProgress(sum / this.tasks.size());
    }

    /**
     * 每个任务有变化就统一更新一下状态，每个任务有独立的异常策略。所以任务状态会乱乱的，比如有些任务完成，有些任务队列中，得根据任务状态，重新确定全局状态。
     * @param baseTask 服务跟的任务，不一定是任务组，这样分执行任务组，可以把所有任务放入线程池，排着执行，最终实现还是跟单个任务的执行一样还是通过任务的事件来驱动的。
     */
    public synchronized void fireTaskStateEvent(BaseTask<?, BatchConfigTaskInfoDto> baseTask, BaseTask.State state) {
        LOGGER.debug("fireTaskStateEvent: {}-{}", baseTask, state);

        if (this.tasks.isEmpty()) {
            return;
        }

        // Clearing and recounting keeps the counts equal to the tasks' current states rather than
        // an accumulation of events.
        this.taskStatesMap.clear();
        for (BatchConfigCmdTask task : this.tasks) {
            this.taskStatesMap.computeIfAbsent(task.getState(), taskState -> new AtomicInteger(0)).incrementAndGet();
        }

        // 先判断是否所有任务处于“结束”态
        // 这个只反映所有任务完事，但不知任务是成功还是失败
        boolean match = this.tasks.stream().allMatch(it -> TASK_FINISH_STATES.contains(it.getState()));
        // 再判断是否有任务异常终止或被取消
        boolean matchFailed = this.tasks.stream().anyMatch(it -> TASK_FAILED_STATES.contains(it.getState()));

        // 然后根据是否有失败任务更新状态
        if (!match) {
            return;
        }

        // Progress is set before state, so progress listeners fire first and state listeners
        // already see 100; both run on this thread while it holds the bundle lock.
        this.setProgress(100);
        // E.g. two COMPLETED tasks and one CANCELED give COMPLETED_WITH_DIRTY; three COMPLETED
        // give COMPLETED.
        this.setState(matchFailed ? TaskBundleState.COMPLETED_WITH_DIRTY : TaskBundleState.COMPLETED);

        // 关闭线程池
        synchronized (this) {
            // shutdown lets queued work finish; nulling the field makes later finish events skip
            // this step and lets start's guard pass again.
            if (this.executor != null) {
                this.executor.shutdown();
                this.executor = null;
            }
        }
    }

    /**
     * Rejects null; listeners run synchronously on the caller's thread, and only when the value
     * differs.
     */
    public void setState(TaskBundleState value) {
        Objects.requireNonNull(value);
        // 非必要的状态不更改
        if (state.get() == value) {
            return;
        }

        state.set(value);
        this.stateListeners.forEach(it -> it.accept(this, value));
    }

    public TaskBundleState getState() {
        return state.get();
    }

    /**
     * No range check is made; an unchanged value notifies nobody.
     */
    public void setProgress(int value) {
        // 非必要的进度不更改
        if (progress.get() == value) {
            return;
        }

        progress.set(value);
        this.progressListeners.forEach(it -> it.accept(this, value));
    }

    public int getProgress() {
        return progress.get();
    }

    /**
     * 添加任务组进度监听器
     */
    public void addProgressListener(ObjIntConsumer<TaskBundle> progressListener) {
        this.progressListeners.add(progressListener);
    }

    /**
     * 删除任务组进度监听器
     */
    public void removeProgressListener(ObjIntConsumer<TaskBundle> progressListener) {
        this.progressListeners.remove(progressListener);
    }

    /**
     * 添加任务组状态监听器
     */
    public void addStateListener(BiConsumer<TaskBundle, TaskBundleState> stateListener) {
        this.stateListeners.add(stateListener);
    }

    /**
     * 删除任务组状态监听器
     */
    public void removeStateListener(BiConsumer<TaskBundle, TaskBundleState> stateListener) {
        this.stateListeners.remove(stateListener);
    }

    /**
     * Reflects the last recount in fireTaskStateEvent, and 0 before any state event.
     */
    public int getAbortedTaskCount() {
        AtomicInteger atomicInteger = this.taskStatesMap.get(BaseTask.State.ABORTED);
        return atomicInteger == null ? 0 : atomicInteger.get();
    }

    /**
     * Copies only name, user and schedule fields; id, end time, options and tasks stay as they are
     * on the target.
     */
    public static void copyBaseInfo(TaskBundle form, TaskBundle to) {
        to.name = form.name;
        to.userId = form.userId;
        to.userName = form.userName;
        to.userType = form.userType;
        to.beginTime = form.beginTime;
        to.scheduledTime = form.scheduledTime;
        to.scheduledEndTime = form.scheduledEndTime;
        to.repeatMinutes = form.repeatMinutes;
    }

    /**
     * After copying properties between the two info objects, toInfo keeps its own task's id and
     * its PId is cleared.
     */
    public static void copyBaseInfo(BatchConfigCmdTask form, BatchConfigCmdTask to) {
        BatchConfigTaskInfoDto formInfo = form.getInfo();
        BatchConfigTaskInfoDto toInfo = to.getInfo();
        // copy properties
        BeanUtilsExt.copyProperties(toInfo, formInfo);
        toInfo.setId(to.getId());
        toInfo.setPId(null);
    }

    /**
     * Returns a detached EnumMap of plain counts; the map lock is needed because iterating a
     * synchronized map is not atomic.
     */
    public synchronized Map<BaseTask.State, Integer> getTaskStates() {
        Map<BaseTask.State, Integer> stateMap = new EnumMap<>(BaseTask.State.class);
        synchronized (this.taskStatesMap) {
            for (Map.Entry<BaseTask.State, AtomicInteger> entry : this.taskStatesMap.entrySet()) {
                stateMap.put(entry.getKey(), entry.getValue().get());
            }
        }
        return stateMap;
    }

    public int getCollectCompletedCount() {
        return collectCompletedCount.get();
    }

    public int incrementCollectCompletedCount() {
        return collectCompletedCount.incrementAndGet();
    }

    /**
     * Null before start and again once every task has finished.
     */
    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public List<BatchConfigCmdTask> getTasks() {
        return tasks;
    }

    /**
     * Returns the live map, so callers must lock it while iterating.
     */
    public Map<BaseTask.State, AtomicInteger> getTaskStatesMap() {
        return taskStatesMap;
    }

    /**
     * Setting a non-null executor makes a later start throw.
     */
    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public void setTasks(List<BatchConfigCmdTask> tasks) {
        this.tasks = tasks;
    }

    private List<ObjIntConsumer<TaskBundle>> getProgressListeners() {
        return progressListeners;
    }

    private List<BiConsumer<TaskBundle, TaskBundleState>> getStateListeners() {
        return stateListeners;
    }
}
