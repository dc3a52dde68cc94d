/*
 * Loads a controller's UI by creating the UiFields class named in the subclass's generic type
 * argument, taking its FXML root or manual root, then running the CSS and event hooks. The load
 * runs either inside the constructor or on a background thread. In the background case a
 * FutureTask records completion, and isLoaded, waitLoading, waitOne and waitAll read it or block
 * on it. uiRoot and ui are set only once a root is found. The async helpers run work through
 * ThreadUtils and hand results back to the JavaFX thread with Platform.runLater.
 */
package com.prirarix.pctool.framework.ui.basic;

import com.prirarix.pctool.framework.exception.ExecutionException;
import com.prirarix.pctool.framework.exception.UiLoadingException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * JavaFX Component 注册控制器
 * 
 * @param <U> FXML 控制器
 */
public abstract class UiController<U extends UiFields> {

    /**
     * Stays null for synchronous loading; otherwise it wraps initialize so callers can tell when
     * the background load has finished or failed.
     */
    private FutureTask<UiController<U>> futureTask = null;

    protected Parent uiRoot;

    protected U ui;

    protected UiController() {
        // This runs inside the superclass constructor, so the subclass's field initializers have
        // not yet run when loadCss and initUiEvents execute.
        initialize();
    }

    protected UiController(boolean asyncLoading) {
        if (!asyncLoading) {
            initialize();
        } else {
            // FutureTask is a Runnable, so this goes through async(Runnable). The Future returned
            // by the submission is dropped, and isLoaded and waitOne read this task's state
            // instead.
            futureTask = new FutureTask<>(this::initialize);
            this.async(futureTask);
        }
    }

    /**
     * 初始化 UI 组件
     * 
     * @return this
     */
    protected UiController<U> initialize() {
        // Components load first so that ui and uiRoot are set before the CSS and event hooks use
        // them.
        loadUiComponents();
        loadCss();
        initUiEvents();
        return this;
    }

    /**
     * 加载自定以CSS，需要时子类可直接覆盖
     */
    protected void loadCss() {

    }

    protected void loadUiComponents() {
        try {
            Class<U> fieldsClass = this.getUiFieldsClass();
            // The UiFields class needs a no-argument constructor; any reflection failure is
            // wrapped below.
            Constructor<U> constructor = fieldsClass.getDeclaredConstructor();
            @SuppressWarnings("unchecked")
            U fields = (U) constructor.newInstance();
            URL url = fields.fxmlUrl();

            Parent parent = null;
            if (url != null) {
                FXMLLoader loader = new FXMLLoader(fields.fxmlUrl());
                loader.setController(fields);
                loader.load();
                parent = loader.getRoot();
            }
            // A non-null manual root replaces the FXML root; if both are null the controller has
            // no root and loading fails.
            Parent initialize = fields.initialize();
            if (initialize != null) {
                parent = initialize;
            }
            if (parent == null) {
                throw new UiLoadingException(FrameworkNLSMessage.framework_error_root_node_not_found + this.getClass().getName());
            }
            this.updateUiFields(parent, fields);
        } catch (UiLoadingException e) {
            throw e;
        } catch (Exception e) {
            throw new UiLoadingException(String.format(FrameworkNLSMessage.framework_error_instance, this.getClass().getName()), e);
        }
    }

    protected void updateUiFields(Parent uiRoot, U ui) {
        this.ui = ui;
        this.uiRoot = uiRoot;
    }

    public boolean isLoaded() {
        // A load that threw also counts as done, so true does not mean the UI fields were set.
        return this.futureTask == null || this.futureTask.isDone();
    }

    public void waitLoading() {
        UiController.waitOne(this);
    }

    protected abstract void initUiEvents();

    public void fxRunLater(Runnable runnable) {
        Platform.runLater(runnable);
    }

    public void fxRunAndWait(Runnable runnable) {
        JfxUtils.runAndWait(runnable);
    }

    public Future<Void> async(Runnable runnable) {
        return ThreadUtils.submit(runnable);
    }

    public <V> Future<V> async(Callable<V> callable) {
        return ThreadUtils.submit(callable);
    }

    public <T> Future<Void> async(Supplier<T> supplierAsync, Consumer<T> callbackWithUiThread) {
        // If the supplier throws, the callback is never scheduled.
        return ThreadUtils.submit(() -> {
            T t = supplierAsync.get();
            Platform.runLater(() -> callbackWithUiThread.accept(t));
        });
    }

    public Future<Void> async(Runnable runAsync, Runnable callbackWithUiThread) {
        return ThreadUtils.submit(() -> {
            runAsync.run();
            Platform.runLater(callbackWithUiThread);
        });
    }

    public <V> Future<Void> async(Callable<V> runAsync, Consumer<V> callbackWithUiThread) {
        return ThreadUtils.submit(() -> {
            try {
                V v = runAsync.call();
                Platform.runLater(() -> callbackWithUiThread.accept(v));
            } catch (Exception e) {
                // Checked exceptions from the callable are rethrown inside the background task as
                // the framework's unchecked ExecutionException.
                throw new ExecutionException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static void waitAll(FutureTask<?>... tasks) {
        try {
            ThreadUtils.waitAll(tasks);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to the unchecked framework exception.
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new ExecutionException(e);
        }
    }

    public static void waitAll(UiController<?>... controllers) {
        try {
            // Null controllers and synchronously loaded ones are skipped; the first failed or
            // interrupted load stops the loop and is thrown.
            for (UiController<?> ctrl : controllers) {
                if (ctrl != null) {
                    if (ctrl.futureTask != null) {
                        ctrl.futureTask.get();
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new ExecutionException(e);
        }
    }

    public static void waitOne(UiController<?> ctrl) {
        try {
            if (ctrl != null) {
                if (ctrl.futureTask != null) {
                    ctrl.futureTask.get();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new ExecutionException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Class<U> getUiFieldsClass() {
        Type clazz = this.getClass();
        // Walks up the generic superclass chain. For MyCtrl extends BaseUiController, MyCtrl's
        // superclass is the raw class BaseUiController. Its superclass UiController<EmptyUiFields>
        // is parameterized and yields EmptyUiFields.
        while (clazz instanceof Class) {
            Class<?> cls = ((Class<?>) clazz);
            Type superclass = cls.getGenericSuperclass();
            if (superclass instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) superclass;
                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                for (Type type : actualTypeArguments) {
                    if (type instanceof Class) {
                        if (UiFields.class.isAssignableFrom((Class<?>) type)) {
                            return (Class<U>) type;
                        }
                    }
                }
                // A parameterized type is not a Class, so when no type argument matches, the loop
                // ends and the exception below is thrown without searching further up.
                clazz = parameterizedType;
            } else {
                clazz = superclass;
            }
        }
        throw new UiLoadingException(FrameworkNLSMessage.framework_error_uicomponents_generic);
    }

    public Parent getUiRoot() {
        return uiRoot;
    }

    public U getUi() {
        return ui;
    }

}
