/*
 * Base for long-running device tasks parameterized by a BaseTaskInfo. It tracks a state and an
 * integer progress and notifies registered listeners whenever either changes. Subclasses implement
 * connect, login, taskHandle, cancel, isCanceled and getScreenSimulate, and call setState and
 * setProgress as work advances. Optional hooks such as doLogCollect, doItemCollect and
 * getCollectList default to doing nothing or returning empty results. Listener callbacks run
 * synchronously on the thread that changed the value.
 */
package com.prirarix.pctool.plugins.toolkit.inspect.base;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ResultDTO;
import com.prirarix.pctool.plugins.toolkit.inspect.exception.LoginFailException;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.ObjIntConsumer;

public abstract class BaseTask<I extends BaseTaskInfo> implements Closeable {

    /**
     * Set once from the non-null constructor argument; getId and getInfo read it without null
     * checks.
     */
    private final AtomicReference<I> info = new AtomicReference<>();

    /**
     * Progress starts at 0 and state starts at null until the first setState call, so getState can
     * return null.
     */
    private volatile int progress;

    private volatile State state;

    private String threadId;

    /**
     * Each list is only touched inside a synchronized block on the list itself, in the add, remove
     * and notify methods.
     */
    private final List<BiConsumer<BaseTask<I>, State>> stateChangeListeners = new LinkedList<>();
    private final List<ObjIntConsumer<BaseTask<I>>> progressChangeListeners = new LinkedList<>();

    /**
     * 获取控制台实例
     */
    public abstract ScreenSimulate getScreenSimulate();

    protected BaseTask(I info) {
        Objects.requireNonNull(info);
        this.info.set(info);
    }

    /**
     * 登录，子类实现
     *
     * @throws IOException
     * @throws LoginFailException
     */
    protected abstract void login() throws IOException, LoginFailException;


    public String getId() {
        return info.get().getId();
    }

    public I getInfo() {
        return info.get();
    }

    public abstract ResultDTO taskHandle();

    /**
     * 获取状态
     */
    public State getState() {
        return state;
    }

    /**
     * Setting the current state again does nothing. Listeners run while the list lock is held. A
     * listener that adds or removes a state listener from inside its callback would change the
     * list during iteration and trigger ConcurrentModificationException.
     */
    protected void setState(State state) {
        Objects.requireNonNull(state);
        if (this.state == state) {
            return;
        }
        this.state = state;
        //TODO:考虑使用单独线程执行回调
        synchronized (stateChangeListeners) {
            for (BiConsumer<BaseTask<I>, State> it : stateChangeListeners) {
                it.accept(this, state);
            }
        }
    }

    /**
     * No range check is made, so any int is accepted. An unchanged value fires no callbacks.
     */
    protected void setProgress(int progress) {
        if (this.progress == progress) {
            return;
        }
        this.progress = progress;
        //TODO:考虑使用单独线程执行回调
        synchronized (progressChangeListeners) {
            for (ObjIntConsumer<BaseTask<I>> it : progressChangeListeners) {
                it.accept(this, progress);
            }
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 开启连接，子类实现
     *
     * @throws IOException
     */
    public abstract void connect() throws IOException;


    /**
     * 登录，子类可以复写
     *
     * @throws IOException
     */
    public void login(String script) throws IOException {
    }

    /**
     * 获取日志选取列表
     *
     * @throws IOException
     */
    public List<String> getCollectList() throws IOException {
        return Collections.emptyList();
    }

    /**
     * 获取设备最大连接数
     *
     * @throws IOException
     */
    public int getMaxConnect() throws IOException {
        // This default always throws an IOException with no message, so only subclasses that
        // override it return a count.
        throw new IOException();
    }

    /**
     * 获取脚本线程标识
     *
     * @throws IOException
     */
    public String getScriptThreadMark() throws IOException {
        return "";
    }

    /**
     * 日志采集（所有）
     */
    public void doLogCollect() {
    }

    /**
     * 日志采集（单项）
     */
    protected void doLogCollectItemHandle(String collectItem) {
        // Parses "item#mode" forms. "cpu#full&v" collects "cpu&v", "cpu#full" collects "cpu", and
        // "cpu" is collected as is. Text after a second '#' is ignored. A '#' must be followed by
        // a non-empty mode, and a '&' by a variable, because split drops trailing empty parts and
        // index 1 would then be out of range.
        if (collectItem.contains("#")) {
            String item = collectItem.split("#")[0];
            String mode = collectItem.split("#")[1];
            if (mode.contains("&")) {
                String variable = mode.split("&")[1];
                doLogCollectItemHandleLocal(item + "&" + variable, null);
            } else {
                doLogCollectItemHandleLocal(item, null);
            }
        } else {
            doLogCollectItemHandleLocal(collectItem, null);
        }
    }

    /**
     * 日志采集（单项）
     */
    protected void doLogCollectItemHandleLocal(String collectItem, String mode) {
        // A non-null mode is collected before the item. doLogCollectItemHandle always passes null,
        // so from there only the item is collected.
        if (mode != null) {
            doItemCollect(mode);
        }
        doItemCollect(collectItem);
    }

    protected void doItemCollect(String item) {
    }

    /**
     * 日志分析
     */
    public void doLogAnalysis() {
    }

    public DeviceInfo getDeviceInfo() throws IOException {
        return null;
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice, and remove drops
     * only the first matching entry.
     */
    public void addStateChangeListener(BiConsumer<BaseTask<I>, State> listener) {
        synchronized (stateChangeListeners) {
            stateChangeListeners.add(listener);
        }
    }

    public boolean removeStateChangeListener(BiConsumer<BaseTask<I>, State> listener) {
        synchronized (stateChangeListeners) {
            return stateChangeListeners.remove(listener);
        }
    }

    public void addProgressChangeListener(ObjIntConsumer<BaseTask<I>> listener) {
        synchronized (progressChangeListeners) {
            progressChangeListeners.add(listener);
        }
    }

    public boolean removeProgressChangeListener(ObjIntConsumer<BaseTask<I>> listener) {
        synchronized (progressChangeListeners) {
            return progressChangeListeners.remove(listener);
        }
    }

    /**
     * 取消任务，子类实现
     */
    public abstract void cancel();

    /**
     * 是否已取消
     */
    public abstract boolean isCanceled();


    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * 状态
     */
    public enum State implements IEnum {
        /**
         * 就绪
         */
        STANDBY(1, "就绪"),

        /**
         * 执行中
         */
        ACTIVE(2, "执行中"),

        /**
         * 取消中...
         */
        CANCELLING(3, "取消中..."),

        /**
         * 正常完成
         */
        COMPLETED(10, "正常完成"),

        /**
         * 异常中止
         */
        ABORTED(11, "异常中止"),

        /**
         * 已取消
         */
        CANCELED(12, "已取消"),;

        /**
         * The numeric codes are 1 to 3 for standby, active and cancelling, and 10 to 12 for
         * completed, aborted and canceled; getValue returns them.
         */
        private final Integer value;
        private final String text;

        State(Integer value, String text) {
            this.value = value;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public Integer getValue() {

            return value;
        }

    }
}
