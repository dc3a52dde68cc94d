/*
 * Shows a JavaFX Task's progress in a CEF-hosted HTML dialog and runs that task once the page has
 * loaded. The static of factories build and show the dialog on the FX thread. loadPage puts the
 * title, buttons and flags into the page query and watches the engine's load state, and open
 * stores a callback that hands the task to ThreadUtils.run when loading succeeds. Listeners added
 * in build forward the task's message, progress, title and final state to the page as dialog
 * events. close removes them and clears the load callback, which is the state shared by open,
 * loadPage and close.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import com.google.gson.annotations.JsonAdapter;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.sun.jna.platform.win32.WinDef;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CefProgressDialog<V> extends CefDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(CefProgressDialog.class);

    /**
     * The task whose properties and state events drive the page; build binds its listeners and
     * open's load callback runs it.
     */
    protected final Task<V> task;

    /**
     * The load listener reads this field each time the page reaches SUCCEEDED, and nothing runs if
     * it is null at that moment, so open must be called before loading ends. close resets it to
     * null.
     */
    private Consumer<CefProgressDialog<V>> onHtmlLoaded;

    public CefProgressDialog(WinDef.HWND parent, String title, Task<V> task) {
        super(parent, title);
        this.task = task;
    }

    public CefProgressDialog(CefWindow parent, String title, Task<V> task) {
        super(parent, title);
        this.task = task;
    }

    /**
     * Uses the main window from JfxCefUtils as parent; the close button, the buttons and
     * visibility all default to true through the parent-taking overload below.
     */
    public static <T> CefProgressDialog<T> of(boolean showModal, String title, Task<T> task, CefProgressButton... buttons) {
        return of(JfxCefUtils.getMainWindow(), showModal, title, task, buttons);
    }

    /**
     * Here showButton and isVisible default to true.
     */
    public static <T> CefProgressDialog<T> of(boolean showModal, String title, Task<T> task, boolean showClose, CefProgressButton... buttons) {
        return of(JfxCefUtils.getMainWindow(), showModal, title, task, showClose, true, true, buttons);
    }

    public static <T> CefProgressDialog<T> of(boolean showModal, String title, Task<T> task, boolean showClose,
                                              boolean showButton, boolean isVisible, CefProgressButton... buttons) {
        return of(JfxCefUtils.getMainWindow(), showModal, title, task, showClose, showButton, isVisible, buttons);
    }

    public static <T> CefProgressDialog<T> of(CefWindow parent, boolean showModal, String title, Task<T> task,
                                              CefProgressButton... buttons) {
        return of(parent, showModal, title, task, true, true, true, buttons);
    }

    /**
     * Builds everything on the FX thread and blocks until done; the AtomicReference carries the
     * dialog out of the lambda. loadPage starts loading before exec is called with isVisible, and
     * the starting size is 500 by 230.
     */
    public static <T> CefProgressDialog<T> of(CefWindow parent, boolean showModal, String title, Task<T> task,
                                              boolean showClose, boolean showButton, boolean isVisible, CefProgressButton... buttons) {
        AtomicReference<CefProgressDialog<T>> reference = new AtomicReference<>();
        JfxUtils.runAndWait(() -> {
            reference.set((CefProgressDialog<T>) CefDialogUtils.defaultDialog(new CefProgressDialog<T>(parent, title, task), showModal,
                    Rect.of(500, 230)));
            CefProgressDialog<T> dialog = reference.get();
            dialog.loadPage(showClose, showButton, buttons);
            dialog.setModal(showModal);
            dialog.exec(isVisible);
        });
        return reference.get();
    }

    /**
     * 打开对话框
     *
     * @param delayCloseMillis <0 不自动关闭
     */
    public void open(int delayCloseMillis, Consumer<Task<V>> callbackWhenFinished) {
        // Delegates to the static form with this dialog's own task.
        open(this, task, delayCloseMillis, callbackWhenFinished);
    }

    /**
     * Does not run the task itself; it only installs the load callback, so the task starts when
     * the page load succeeds. A positive delay keeps the dialog up for a while after the task,
     * zero closes it at once, and a negative value leaves it open.
     */
    public static <T> void open(CefProgressDialog<T> dialog, Task<T> task,
                                int delayCloseMillis, Consumer<Task<T>> callbackWhenFinished) {
        dialog.setOnHtmlLoaded((dlg) -> ThreadUtils.run(() -> {
            try {
                long start = System.currentTimeMillis();
                task.run();
                if (delayCloseMillis > 0) {
                    long time = System.currentTimeMillis() - start;
                    if (time < delayCloseMillis) {
                        // Example: with a delay of 1000 ms, a 300 ms task sleeps max(700, 500) =
                        // 700 ms and an 800 ms task sleeps max(200, 500) = 500 ms, so a short task
                        // still leaves the dialog up at least half the delay after it ends. A task
                        // of 1000 ms or more skips the sleep.
                        ThreadUtils.sleep(Math.max(delayCloseMillis - time, delayCloseMillis / 2));
                    }
                    dialog.requestClose();
                } else if (delayCloseMillis == 0) {
                    dialog.requestClose();
                }
            } finally {
                // This sits in finally so the callback gets the task even when sleeping or closing
                // throws; the result or exception is read from the task.
                if (callbackWhenFinished != null) {
                    callbackWhenFinished.accept(task);
                }
            }
        }));
    }

    /**
     * Builds the page address from the URL-encoded title, the JSON-encoded buttons and the two
     * flags, then binds this object's Java methods for page scripts. The listener fires
     * onHtmlLoaded on every change to SUCCEEDED, reloads included.
     */
    public void loadPage(boolean showClose, boolean showButton, CefProgressButton... buttons) {
        StringBuilder builder = new StringBuilder(256);
        builder.append("http://platform/plugin/com.prirarix.pctool.framework/webjars/dialog-progress.html?title=");
        try {
            // getTitle must not be null here, since URLEncoder.encode throws on null.
            builder.append(URLEncoder.encode(getTitle(), StandardCharsets.UTF_8.name()));
            builder.append("&buttons=");
            builder.append(URLEncoder.encode(JsonUtils.toJson(buttons), StandardCharsets.UTF_8.name()));
            builder.append("&showClose=").append(showClose);
            builder.append("&showButton=").append(showButton);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("Unsupported encoding format. " + e.getMessage(), e);
        }
        ChromeWebEngine engine = getEngine();
        JfxCefUtils.bindJavaMethods(engine, CefJavaMethod.bindObject(this));
        engine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (Worker.State.SUCCEEDED.equals(newValue)) {
                // Copies the field into a local so a close that clears it cannot cause a null call
                // between the check and the use.
                Consumer<CefProgressDialog<V>> loaded = onHtmlLoaded;
                if (loaded != null) {
                    loaded.accept(this);
                }
            }
        });
        loadUrl(builder.toString());
    }

    @Override
    public void build() {
        super.build();
        // Listeners are attached only after the base build, so task updates reach the page only
        // once the dialog is built.
        bindListener();
    }

    @Override
    protected synchronized void close() {
        unbindListener();
        // Clearing the callback stops a later successful load from starting the task again after
        // close.
        onHtmlLoaded = null;
        super.close();
    }

    @Override
    public Object getCefJavaField(String fieldName) {
        // Answers field lookups from page scripts by passing fieldName on to
        // JfxCefUtils.getFieldFinder.
        return JfxCefUtils.getFieldFinder(fieldName);
    }

    /**
     * Turns each task change into a dialog CustomEvent on the engine: message, progress and title
     * changes carry the new value, and the three final states carry null.
     */
    protected void bindListener() {
        Task<V> task = getTask();
        task.messageProperty().addListener((observable, oldValue, newValue) -> {
            messageChanged(observable, oldValue, newValue);
        });
        task.progressProperty().addListener((observable, oldValue, newValue) -> {
            progressChanged(observable, oldValue, newValue);
        });
        task.titleProperty().addListener((observable, oldValue, newValue) -> {
            titleChanged(observable, oldValue, newValue);
        });
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> onSucceeded(e));
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, e -> onCancelled(e));
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, e -> onFailed(e));
    }

    protected void unbindListener() {
        Task<V> task = getTask();
        task.messageProperty().removeListener((observable, oldValue, newValue) -> {
            messageChanged(observable, oldValue, newValue);
        });
        task.progressProperty().removeListener((observable, oldValue, newValue) -> {
            progressChanged(observable, oldValue, newValue);
        });
        task.titleProperty().removeListener((observable, oldValue, newValue) -> {
            titleChanged(observable, oldValue, newValue);
        });
        task.removeEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> onSucceeded(e));
        task.removeEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, e -> onCancelled(e));
        task.removeEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, e -> onFailed(e));
    }

    protected <T> void messageChanged(ObservableValue<? extends T> observable, T oldValue, T newValue) {
        JfxCefUtils.dispatchEvent(getEngine(), new CustomEvent("dialog",
                "progressTextChange", newValue, true, (a, b) -> true));
    }

    /**
     * Task progress is a double from 0 to 1, or -1 while indeterminate under the JavaFX Task
     * contract, and it is passed on unchanged.
     */
    protected <T> void progressChanged(ObservableValue<? extends T> observable, T oldValue, T newValue) {
        JfxCefUtils.dispatchEvent(getEngine(), new CustomEvent("dialog",
                "progressProgressChange", newValue, true, (a, b) -> true));
    }

    protected void titleChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Updates the dialog's own title as well as the page's.
        super.setTitle(newValue);
        JfxCefUtils.dispatchEvent(getEngine(), new CustomEvent("dialog",
                "progressTitleChange", newValue, true, (a, b) -> true));
    }

    /**
     * The three final-state handlers send no payload, so the page learns the outcome only from the
     * event name.
     */
    protected void onCancelled(WorkerStateEvent e) {
        JfxCefUtils.dispatchEvent(getEngine(), new CustomEvent("dialog",
                "progressCancel", null));
    }

    protected void onSucceeded(WorkerStateEvent e) {
        JfxCefUtils.dispatchEvent(getEngine(), new CustomEvent("dialog",
                "progressSuccess", null));
    }

    protected void onFailed(WorkerStateEvent e) {
        JfxCefUtils.dispatchEvent(getEngine(), new CustomEvent("dialog",
                "progressFailed", null));
    }

    public Task<V> getTask() {
        return task;
    }

    public Consumer<CefProgressDialog<V>> getOnHtmlLoaded() {
        return onHtmlLoaded;
    }

    public void setOnHtmlLoaded(Consumer<CefProgressDialog<V>> onHtmlLoaded) {
        this.onHtmlLoaded = onHtmlLoaded;
    }

    /**
     * Buttons list the statuses on which they appear; the CefDialog adapter controls how these
     * constants are written into the buttons JSON.
     */
    @JsonAdapter(CefDialog.EnumLowerCaseSerializer.class)
    public static enum Status {
        DEFAULT,

        SUCCESS,

        WARNING,

        EXCEPTION
    }

    public static class CefProgressButton extends Button {
        /**
         * Statuses on which the page shows this button; null until set.
         */
        private Status[] showOnStatus;

        public void setShowOnStatus(Status... showOnStatus) {
            this.showOnStatus = showOnStatus;
        }

        public Status[] getShowOnStatus() {
            return showOnStatus;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof CefProgressButton)) {
                return false;
            }
            CefProgressButton other = (CefProgressButton) o;
            // canEqual keeps equality symmetric with subclasses that override it.
            if (!other.canEqual(this)) {
                return false;
            }
            // Only showOnStatus is compared; fields inherited from Button play no part, and
            // hashCode follows the same rule.
            return Arrays.deepEquals(getShowOnStatus(), other.getShowOnStatus());
        }

        @Override
        protected boolean canEqual(Object other) {
            return other instanceof CefProgressButton;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            // A null array hashes to 0, giving 1 × 59 + 0 = 59.
            result = result * PRIME + Arrays.deepHashCode(getShowOnStatus());
            return result;
        }

        @Override
        public String toString() {
            return "CefProgressDialog.CefProgressButton(showOnStatus=" + Arrays.deepToString(getShowOnStatus()) + ")";
        }
    }
}
