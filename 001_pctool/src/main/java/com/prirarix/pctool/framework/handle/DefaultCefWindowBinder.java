/*
 * Binds at most one CefWindow at a time and lets the browser close, restore or minimize it through
 * @CefMethod calls, each of which does nothing when no window is bound. Path-style field lookups
 * go to a finder set through setCefFieldFinder, or to JfxCefUtils when none is set. Binding a
 * window registers a destroy handler that clears the binding, so calls made after that window is
 * destroyed do nothing.
 */
package com.prirarix.pctool.framework.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;

import java.util.concurrent.atomic.AtomicReference;

import javafx.event.Event;

public class DefaultCefWindowBinder<T extends CefWindow> implements CefJavaController {

    /**
     * Held in an AtomicReference so that swapping windows and clearing on destruction are each a
     * single atomic step; every method reads it once into a local before using it.
     */
    private final AtomicReference<T> currentWindow = new AtomicReference<>();

    private CefFieldFinder cefFieldFinder;


    public DefaultCefWindowBinder() {
    }


    public DefaultCefWindowBinder(T window) {
        this.setCurrentWindow(window);
    }


    @CefMethod
    public void requestClose() {
        T window = this.currentWindow.get();
        // A closed window is skipped as well as a missing one, so a repeated close request from
        // the page does nothing.
        if (window == null || window.isClosed()) {
            return;
        }

        window.requestClose();
    }

    @CefMethod
    public void restoreWindow() {
        T window = this.currentWindow.get();
        if (window != null) {
            window.restoreWindow();
        }
    }

    @CefMethod
    public void minimizedWindow() {
        T window = this.currentWindow.get();
        if (window != null) {
            window.minimizedWindow();
        }
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // The field is read once into a local so that a concurrent setCefFieldFinder cannot swap
        // finders between the null check and the call.
        CefFieldFinder finder = cefFieldFinder;
        return finder != null ?
                finder.getCefJavaField(filedName) :
                JfxCefUtils.getFieldFinder(filedName);
    }


    protected void handleWindowDestroyEvent(Event windowEvent) {
        // getAndSet(null) lets only one caller receive the old window, so its cleanup runs once
        // even if destruction is reported twice.
        T window = this.currentWindow.getAndSet(null);
        if (window != null) {
            window.removeWindowDestroyEventHandler(this::handleWindowDestroyEvent);
        }
    }

    public T getCurrentWindow() {
        return this.currentWindow.get();
    }

    /**
     * Guards each window's handler by the current binding so a previous window's later destruction
     * cannot clear the new binding.
     */
    public T getAndSetCurrentWindow(T window) {
        // Returns the window bound before, or null; passing null unbinds without binding a new
        // window.
        T t = this.currentWindow.getAndSet(window);
        if (t != null) {
            t.removeWindowDestroyEventHandler(this::handleWindowDestroyEvent);
        }
        if (window != null) {
            // 避免窗口被重复add的情况
            window.removeWindowDestroyEventHandler(this::handleWindowDestroyEvent);
            window.addWindowDestroyEventHandler(e -> {
                if (this.currentWindow.get() == window) {
                    this.handleWindowDestroyEvent(e);
                }
            });
        }
        return t;
    }

    public void setCurrentWindow(T window) {
        this.getAndSetCurrentWindow(window);
    }

    public void setCefFieldFinder(CefFieldFinder cefFieldFinder) {
        this.cefFieldFinder = cefFieldFinder;
    }

    public CefFieldFinder getCefFieldFinder() {
        return cefFieldFinder;
    }
}
