/*
 * Wraps ChromeWebEngine so most calls made after disposal return without reaching the base engine.
 * Each override is synchronized on the engine, so no call overlaps dispose. Most of them first
 * check isDispose, which is true once dispose has run or while the view is null. After disposal
 * getBrowserId gives -1, and getLoadWorker throws IllegalStateException instead of returning.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.jfxcef.web.event.display.ConsoleEventAdapter;
import com.prirarix.jfxcef.web.event.display.FullScreenEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryEventAdapter;
import com.prirarix.jfxcef.web.event.js.JsReturnValueListener;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventAdapter;
import com.prirarix.jfxcef.web.event.request.BrowserEventAdapter;
import com.prirarix.jfxcef.web.interfaces.IChromeWebView;

import javafx.concurrent.Worker;

public class CefWinWebEngine extends ChromeWebEngine {

    /**
     * Only dispose sets this; it is volatile, and every reader here also holds the lock.
     */
    protected volatile boolean isDisposed = false;

    public CefWinWebEngine(IChromeWebView webView) {
        super(webView);
    }

    @Override
    public synchronized void dispose() {
        try {
            super.dispose();
        } finally {
            // Set in finally, so the engine counts as disposed even if the base dispose throws.
            isDisposed = true;
        }
    }

    /**
     * Returns -1 after dispose or when no view is attached; the view is read once into a local
     * before use.
     */
    public synchronized long getBrowserId() {
        IChromeWebView view = webView;
        if (isDisposed || view == null) {
            return -1;
        }
        return view.getBrowserId();
    }

    @Override
    public synchronized void javaQuerySuccess(long param, String response) {
        if (isDispose()) {
            return;
        }
        super.javaQuerySuccess(param, response);
    }

    @Override
    public synchronized void javaQueryFailure(long param, int errorCode, String errorMessage) {
        if (isDispose()) {
            return;
        }
        super.javaQueryFailure(param, errorCode, errorMessage);
    }

    @Override
    public synchronized void executeScript(String script) {
        if (isDispose()) {
            return;
        }
        // Runs the script through the native library with this engine's browser id instead of
        // calling the base method.
        CefLib.executeJavaScript(getBrowserId(), script);
    }

    @Override
    public synchronized void setJavaQueryListener(JavaQueryEventAdapter queryListener) {
        if (isDispose()) {
            return;
        }
        super.setJavaQueryListener(queryListener);
    }

    @Override
    public synchronized Worker<Void> getLoadWorker() {
        // Unlike the other guarded overrides, this throws after disposal, so callers that add
        // load-state listeners must not reach it on a disposed engine.
        if (isDispose()) {
            throw new IllegalStateException();
        }
        return super.getLoadWorker();
    }

    @Override
    public synchronized void load(String url) {
        if (isDispose()) {
            return;
        }
        super.load(url);
    }

    @Override
    public synchronized void load(String url, boolean isSecure) {
        if (isDispose()) {
            return;
        }
        super.load(url, isSecure);
    }

    @Override
    public synchronized void loadContent(String html) {
        if (isDispose()) {
            return;
        }
        super.loadContent(html);
    }

    @Override
    public synchronized void reload() {
        if (isDispose()) {
            return;
        }
        super.reload();
    }

    @Override
    public synchronized void goForward() {
        if (isDispose()) {
            return;
        }
        super.goForward();
    }

    @Override
    public synchronized void goBack() {
        if (isDispose()) {
            return;
        }
        super.goBack();
    }

    @Override
    public synchronized void evaluateScript(String script, JsReturnValueListener<?> listener) {
        if (isDispose()) {
            return;
        }
        super.evaluateScript(script, listener);
    }

    @Override
    public synchronized void setJavaQueryCanceledListener(JavaQueryCanceledEventAdapter listener) {
        if (isDispose()) {
            return;
        }
        super.setJavaQueryCanceledListener(listener);
    }

    @Override
    public synchronized void setConsoleListener(ConsoleEventAdapter listener) {
        if (isDispose()) {
            return;
        }
        super.setConsoleListener(listener);
    }

    @Override
    public synchronized void setFullScreenListener(FullScreenEventAdapter listener) {
        if (isDispose()) {
            return;
        }
        super.setFullScreenListener(listener);
    }

    @Override
    public synchronized void setDownloadListener(DownloadEventAdapter listener) {
        super.setDownloadListener(listener);
    }

    @Override
    public synchronized void setBrowserListener(BrowserEventAdapter listener) {
        if (isDispose()) {
            return;
        }
        super.setBrowserListener(listener);
    }

    @Override
    public synchronized void setPopupListener(PopupEventAdapter listener) {
        if (isDispose()) {
            return;
        }
        super.setPopupListener(listener);
    }

    @Override
    public synchronized void showDevTools() {
        if (isDispose()) {
            return;
        }
        super.showDevTools();
    }

    @Override
    public synchronized void setUserStyleSheetLocation(String location) {
        if (isDispose()) {
            return;
        }
        super.setUserStyleSheetLocation(location);
    }

    /**
     * Also true while webView is null, so calls made before a view is attached are dropped too.
     */
    private synchronized boolean isDispose() {
        return isDisposed || webView == null;
    }
}
