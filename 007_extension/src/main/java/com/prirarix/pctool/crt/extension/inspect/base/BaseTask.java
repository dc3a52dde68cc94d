/*
 * Runs a task through two phases, log collection then log analysis, each doing its work in a
 * subclass hook. Each phase first checks for cancellation and any stored exception, then sets the
 * state to ACTIVE. On success it records start and end times on the task info; failures map to
 * CANCELED or ABORTED, and the exception is kept so later phases stop early. Inspection-point
 * listeners are told when a phase starts, and in a finally block before end, at end with the
 * elapsed time and exception, and after end, when a listener may ask to be removed. State and
 * progress listeners hear only real changes.
 */
package com.prirarix.pctool.crt.extension.inspect.base;

import com.prirarix.pctool.crt.extension.inspect.entity.ConfigTemplateInfo;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionException;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.ObjIntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTask<S extends BaseTask<S, I>, I extends BaseTaskInfo> {

    private static final Logger logger = LoggerFactory.getLogger(BaseTask.class);

    private final AtomicReference<I> infoRef = new AtomicReference<>();
    /**
     * Holds a phase failure; while it is non-null, both phases end immediately as ABORTED until
     * resetState clears it.
     */
    private final AtomicReference<Exception> exceptionRef = new AtomicReference<>();
    private volatile int progress;
    /**
     * Starts at STANDBY; volatile, like progress, so threads polling getState or getProgress see
     * the latest value.
     */
    private volatile State state = State.STANDBY;
    /**
     * Set only when collection finishes without an exception; cleared by resetState.
     */
    private boolean collectCompleted = false;
    /**
     * This class only stores and exposes it.
     */
    protected final boolean invertFileByte;

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop iterates
     * over its snapshot.
     */
    private final List<BiConsumer<S, State>> stateChangeListeners = new CopyOnWriteArrayList<>();
    private final List<ObjIntConsumer<S>> progressChangeListeners = new CopyOnWriteArrayList<>();
    protected final List<InspectPointEvent<S, I>> inspectPointEventListeners = new CopyOnWriteArrayList<>();
    private ConfigTemplateInfo cfgTplInfo;

    protected BaseTask(I info, boolean invertFileByte) {
        Objects.requireNonNull(info);
        this.infoRef.set(info);
        this.invertFileByte = invertFileByte;
    }

    public String getId() {
        return infoRef.get().getId();
    }

    public I getInfo() {
        return infoRef.get();
    }

    /**
     * Setting the current state again fires nothing. Listeners are called in order, and an
     * exception from one is logged while the rest still run.
     */
    protected void setState(State state) {
        Objects.requireNonNull(state);
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (BiConsumer<S, State> l : stateChangeListeners) {
            try {
                l.accept((S) this, state);
            } catch (Exception e) {
                logger.error("setState", e);
            }
        }
    }

    /**
     * Uses the same change-only rule as setState: setting 40 twice notifies listeners once.
     */
    protected void setProgress(int progress) {
        if (this.progress == progress) {
            return;
        }
        this.progress = progress;
        for (ObjIntConsumer<S> l : progressChangeListeners) {
            try {
                l.accept((S) this, progress);
            } catch (Exception e) {
                logger.error("setProgress", e);
            }
        }
    }

    /**
     * Skips entirely when the task has no collection. When the task is already canceled or an
     * exception is stored, it sets CANCELED or ABORTED without running the hook. An
     * ExecutionException from a listener's beginLogCollect lands in the catches below and aborts
     * the task, but one thrown by the finally notifications escapes this method.
     */
    public void doLogCollect() {
        if (!hasCollection()) {
            return;
        }
        if (isCanceled()) {
            setState(State.CANCELED);
            return;
        }
        if (exceptionRef.get() != null) {
            setState(State.ABORTED);
            return;
        }
        long begin = System.currentTimeMillis();
        long end = 0;
        try {
            fireStartLogCollect();
            setState(State.ACTIVE);
            doLogCollect0();
            end = System.currentTimeMillis();
            BaseTaskInfo info = getInfo();
            // Timing is recorded only on success; a failed or canceled run leaves the previous
            // values.
            info.collectStartTime = begin;
            info.collectEndTime = end;
            // Set before the state change, so a listener reacting to COLLECT_COMPLETED already
            // sees isCollectCompleted return true.
            collectCompleted = true;
            setState(State.COLLECT_COMPLETED);
        } catch (CancellationException e) {
            setState(State.CANCELED);
        } catch (Exception e) {
            logger.error(I18nUtils.getMessage("pctool_riip_ext_inspect_log_collect_failed"), e);
            exceptionRef.set(e);
            setState(State.ABORTED);
        } catch (Throwable e) {
            logger.error(I18nUtils.getMessage("pctool_riip_ext_inspect_log_collect_failed"), e);
            exceptionRef.set(new Exception(e));
            setState(State.ABORTED);
        } finally {
            // end is still 0 when the hook failed, so it is taken now; begin 1000 and a failure
            // noticed at 1250 give elapsed 250 instead of a negative value.
            if (getState() != State.COLLECT_COMPLETED) {
                end = System.currentTimeMillis();
            }
            long elapsed = end - begin;
            // Listeners get before-end, end, then after-end; the end call carries the stored
            // exception, or null on success.
            fireBeforeEndLogCollect();
            fireEndLogCollect(elapsed, exceptionRef.get());
            fireAfterEndLogCollect();

            logger.info("Online inspection collection execution time:{}ms", elapsed);
        }
    }

    protected abstract void doLogCollect0() throws Exception;

    /**
     * A listener's ExecutionException stops the loop and propagates; any other exception is logged
     * and the next listener runs. The other dispatchers follow the same rule, except
     * fireEndLogAnalysis.
     */
    protected void fireStartLogCollect() {
        for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
            try {
                e.beginLogCollect((S) this);
            } catch (ExecutionException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("fireStartLogCollect", ex);
            }
        }
    }

    protected void fireEndLogCollect(long elapsedTime, Exception exception) {
        for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
            try {
                e.endLogCollect((S) this, elapsedTime, exception);
            } catch (ExecutionException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("fireEndLogCollect", ex);
            }
        }
    }

    protected void fireBeforeEndLogCollect() {
        for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
            try {
                e.beforeEndLogCollect((S) this);
            } catch (ExecutionException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("fireBeforeEndLogCollect", ex);
            }
        }
    }

    /**
     * Listeners whose afterEndLogCollect returns true are removed after the loop, so later runs no
     * longer notify them. Removal sits in finally, so listeners gathered before an
     * ExecutionException ended the loop are still removed.
     */
    protected void fireAfterEndLogCollect() {
        List<InspectPointEvent<S, I>> removeds = null;
        try {
            for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
                try {
                    if (e.afterEndLogCollect((S) this)) {
                        if (removeds == null) {
                            removeds = new LinkedList<>();
                        }
                        removeds.add(e);
                    }
                } catch (ExecutionException ex) {
                    throw ex;
                } catch (Exception ex) {
                    logger.error("fireAfterEndLogCollect", ex);
                }
            }
        } finally {
            if (removeds != null) {
                inspectPointEventListeners.removeAll(removeds);
            }
        }
    }

    /**
     * Mirrors doLogCollect, but has no hasCollection check, ends in COMPLETED and stores times in
     * the analysis fields. Because a failed collection leaves exceptionRef set, analysis after it
     * goes straight to ABORTED.
     */
    public void doLogAnalysis() {
        if (isCanceled()) {
            setState(State.CANCELED);
            return;
        }
        if (exceptionRef.get() != null) {
            setState(State.ABORTED);
            return;
        }
        long begin = System.currentTimeMillis();
        long end = 0;
        try {
            fireStartLogAnalysis();
            setState(State.ACTIVE);
            doLogAnalysis0();
            end = System.currentTimeMillis();
            BaseTaskInfo info = getInfo();
            info.analysisStartTime = begin;
            info.analysisEndTime = end;
            setState(State.COMPLETED);
        } catch (CancellationException e) {
            setState(State.CANCELED);
        } catch (Exception e) {
            logger.error("Inspection rule matching exception aborted", e);
            exceptionRef.set(e);
            setState(State.ABORTED);
        } catch (Throwable e) {
            logger.error("Inspection rule matching exception aborted", e);
            exceptionRef.set(new Exception(e));
            setState(State.ABORTED);
        } finally {
            // end is taken again for every outcome other than COMPLETED, as in doLogCollect.
            if (getState() != State.COMPLETED) {
                end = System.currentTimeMillis();
            }
            long elapsed = end - begin;
            fireBeforeEndLogAnalysis();
            fireEndLogAnalysis(elapsed, exceptionRef.get());
            fireAfterEndLogAnalysis();

            logger.info("total features exec time:{}ms", elapsed);
        }
    }

    protected abstract void doLogAnalysis0() throws Exception;

    protected void fireStartLogAnalysis() {
        for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
            try {
                e.beginLogAnalysis((S) this);
            } catch (ExecutionException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("fireStartLogAnalysis", ex);
            }
        }
    }

    /**
     * Unlike the other dispatchers, this one has no separate rethrow, so any listener exception
     * caught as Exception is logged and the loop continues.
     */
    protected void fireEndLogAnalysis(long elapsedTime, Exception exception) {
        for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
            try {
                e.endLogAnalysis((S) this, elapsedTime, exception);
            } catch (Exception ex) {
                logger.error("fireEndLogAnalysis", ex);
            }
        }
    }

    protected void fireBeforeEndLogAnalysis() {
        for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
            try {
                e.beforeEndLogAnalysis((S) this);
            } catch (ExecutionException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("fireBeforeEndLogAnalysis", ex);
            }
        }
    }

    protected void fireAfterEndLogAnalysis() {
        List<InspectPointEvent<S, I>> removeds = null;
        try {
            for (InspectPointEvent<S, I> e : inspectPointEventListeners) {
                try {
                    if (e.afterEndLogAnalysis((S) this)) {
                        if (removeds == null) {
                            removeds = new LinkedList<>();
                        }
                        removeds.add(e);
                    }
                } catch (ExecutionException ex) {
                    throw ex;
                } catch (Exception ex) {
                    logger.error("fireAfterEndLogAnalysis", ex);
                }
            }
        } finally {
            if (removeds != null) {
                inspectPointEventListeners.removeAll(removeds);
            }
        }
    }

    public void addStateChangeListener(BiConsumer<S, State> listener) {
        stateChangeListeners.add(listener);
    }

    public boolean removeStateChangeListener(BiConsumer<S, State> listener) {
        return stateChangeListeners.remove(listener);
    }

    public void addProgressChangeListener(ObjIntConsumer<S> listener) {
        progressChangeListeners.add(listener);
    }

    public boolean removeProgressChangeListener(ObjIntConsumer<S> listener) {
        return progressChangeListeners.remove(listener);
    }

    public abstract void cancel();

    public abstract boolean isCanceled();

    public abstract boolean hasCollection();

    public boolean isCollectCompleted() {
        return collectCompleted;
    }

    /**
     * Returns the task to STANDBY with no stored exception and progress 0, so both phases can run
     * again; listeners hear only the progress or state values that actually change.
     */
    public void resetState() throws IOException {
        this.collectCompleted = false;
        exceptionRef.set(null);
        setProgress(0);
        setState(State.STANDBY);
    }

    public Exception getException() {
        return exceptionRef.get();
    }

    protected void setException(Exception e) {
        exceptionRef.set(e);
    }

    public void addInspectPointEventListener(InspectPointEvent<S, I> inspectPointEventListener) {
        inspectPointEventListeners.add(inspectPointEventListener);
    }

    public void removeInspectPointEventListener(InspectPointEvent<S, I> inspectPointEventListener) {
        inspectPointEventListeners.remove(inspectPointEventListener);
    }

    public int getProgress() {
        return progress;
    }

    public State getState() {
        return state;
    }

    public boolean isInvertFileByte() {
        return invertFileByte;
    }

    public ConfigTemplateInfo getCfgTplInfo() {
        return cfgTplInfo;
    }

    public void setCfgTplInfo(ConfigTemplateInfo cfgTplInfo) {
        this.cfgTplInfo = cfgTplInfo;
    }

    /**
     * Each state has a numeric value and localized text; the text is looked up once when the enum
     * class initializes, so it stays in the locale active at that moment.
     */
    public enum State {
        STANDBY(1, I18nUtils.getMessage("pctool_riip_ext_standby")),
        ACTIVE(2, I18nUtils.getMessage("pctool_riip_ext_active")),
        CANCELLING(3, I18nUtils.getMessage("pctool_riip_ext_canceling")),
        COMPLETED(10, I18nUtils.getMessage("pctool_riip_ext_completed")),
        ABORTED(11, I18nUtils.getMessage("pctool_riip_ext_aborted")),
        CANCELED(12, I18nUtils.getMessage("pctool_riip_ext_canceled")),
        COLLECT_COMPLETED(13, I18nUtils.getMessage("pctool_riip_ext_collect_completed")),
        COLLECT_COMPLETED_BUT_SOME_FAILED(14, I18nUtils.getMessage("pctool_riip_ext_collect_completed_but_some_failed")),
        RECONNECTING(15, I18nUtils.getMessage("pctool_riip_ext_reconnecting"));

        private final Integer value;
        private final String text;

        State(Integer value, String text) {
            this.value = value;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public Integer getValue() {
            return value;
        }
    }

}
