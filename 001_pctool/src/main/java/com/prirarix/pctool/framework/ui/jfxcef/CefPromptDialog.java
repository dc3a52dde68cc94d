/*
 * Shows a message with buttons in a CEF-hosted HTML prompt dialog. The of factories build the
 * dialog on the FX thread, load a page whose query carries the encoded title, message, buttons and
 * close flag, then call exec. Page scripts can call this object's bound Java methods, and
 * onHtmlLoaded, if set, runs each time the page load succeeds.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.ui.JfxUtils;
import com.sun.jna.platform.win32.WinDef;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CefPromptDialog extends CefDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(CefPromptDialog.class);
    /**
     * The load listener reads this on each SUCCEEDED state; nothing in this class clears it.
     */
    private Consumer<CefPromptDialog> onHtmlLoaded;
    protected final String message;

    public CefPromptDialog(WinDef.HWND parent, String title, String message) {
        super(parent, title);
        this.message = message;
    }

    public CefPromptDialog(CefWindow parent, String title, String message) {
        super(parent, title);
        this.message = message;
    }

    /**
     * Defaults to the main window as parent and shows the close button.
     */
    public static CefPromptDialog of(boolean showModal, String title, String message, Button... buttons) {
        return of(JfxCefUtils.getMainWindow(), showModal, title, message, true, buttons);
    }

    public static CefPromptDialog of(boolean showModal, String title, String message, boolean showClose, Button... buttons) {
        return of(JfxCefUtils.getMainWindow(), showModal, title, message, showClose, buttons);
    }

    /**
     * Blocks until the FX thread has built the dialog at 500 by 230, started its page load and
     * called exec; showModal goes only to defaultDialog here.
     */
    public static CefPromptDialog of(CefWindow parent, boolean showModal, String title, String message, boolean showClose, Button... buttons) {
        AtomicReference<CefPromptDialog> reference = new AtomicReference<>();
        JfxUtils.runAndWait(() -> {
            reference.set(CefDialogUtils.defaultDialog(new CefPromptDialog(parent, title, message), showModal,
                    Rect.of(500, 230)));
            CefPromptDialog dialog = reference.get();
            dialog.loadPage(showClose, buttons);
            dialog.exec();
        });
        return reference.get();
    }

    public static CefPromptDialog of(CefWindow parent, boolean showModal, String title, String message, Button... buttons) {
        return of(parent, showModal, title, message, true, buttons);
    }

    /**
     * Unlike the progress dialog there is no showButton flag; getMessage, like getTitle, must not
     * be null or URLEncoder.encode throws.
     */
    public void loadPage(boolean showClose, Button... buttons) {
        StringBuilder builder = new StringBuilder(256);
        builder.append("http://platform/plugin/com.prirarix.pctool.framework/webjars/dialog-prompt.html?title=");
        try {
            builder.append(URLEncoder.encode(getTitle(), StandardCharsets.UTF_8.name()));
            builder.append("&message=");
            builder.append(URLEncoder.encode(getMessage(), StandardCharsets.UTF_8.name()));
            builder.append("&buttons=");
            builder.append(URLEncoder.encode(JsonUtils.toJson(buttons), StandardCharsets.UTF_8.name()));
            builder.append("&showClose=").append(showClose);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("Unsupported encoding: " + e.getMessage(), e);
        }
        ChromeWebEngine engine = getEngine();
        JfxCefUtils.bindJavaMethods(engine, CefJavaMethod.bindObject(this));
        engine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (Worker.State.SUCCEEDED.equals(newValue)) {
                // Copies the callback into a local so the check and the call see the same value.
                Consumer<CefPromptDialog> loaded = onHtmlLoaded;
                if (loaded != null) {
                    loaded.accept(this);
                }
            }
        });
        loadUrl(builder.toString());
    }

    public Consumer<CefPromptDialog> getOnHtmlLoaded() {
        return onHtmlLoaded;
    }

    public String getMessage() {
        return message;
    }

    public void setOnHtmlLoaded(Consumer<CefPromptDialog> onHtmlLoaded) {
        this.onHtmlLoaded = onHtmlLoaded;
    }
}
