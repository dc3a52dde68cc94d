/*
 * Shows a confirmation dialog whose content is a local web page rendered by the Chromium engine.
 * The static of factories build the dialog on the JavaFX thread at a fixed size, then call
 * loadPage and exec. loadPage passes the title, message, tip type and JSON-encoded buttons as URL
 * query parameters. It also exposes this object's CefMethod methods to the page and invokes the
 * onHtmlLoaded callback whenever the page finishes loading. close clears that callback before
 * delegating to the parent dialog.
 */
package com.prirarix.pctool.framework.ui.jfxcef;

import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.framework.annotation.CefMethod;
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

public class CefConfirmationDialog extends CefDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(CefConfirmationDialog.class);

    protected final String message;

    protected final TipType type;

    /**
     * Read on each successful load and cleared by close, so a load finishing after close does not
     * invoke it.
     */
    private Consumer<CefConfirmationDialog> onHtmlLoaded;

    public CefConfirmationDialog(WinDef.HWND parent, String title, String message, TipType type) {
        super(parent, title);
        this.message = message;
        // A null type falls back to SUCCESS, so loadPage can always call type.getText().
        this.type = type == null ? TipType.SUCCESS : type;
    }

    public CefConfirmationDialog(CefWindow parent, String title, String message, TipType type) {
        super(parent, title);
        this.message = message;
        this.type = type == null ? TipType.SUCCESS : type;
    }

    public static CefConfirmationDialog of(boolean showModal, String title, String message, TipType type, Button... buttons) {
        // Parents the dialog to the main window returned by JfxCefUtils.
        return of(JfxCefUtils.getMainWindow(), showModal, title, message, type, buttons);
    }

    public static CefConfirmationDialog of(CefWindow parent, boolean showModal, String title, String message, TipType type, Button... buttons) {
        // The reference carries the dialog out of the lambda, because a captured local variable
        // must be effectively final.
        AtomicReference<CefConfirmationDialog> reference = new AtomicReference<>();
        JfxUtils.runAndWait(() -> {
            reference.set(CefDialogUtils.defaultDialog(new CefConfirmationDialog(parent, title, message, type), showModal, Rect.of(422, 190)));
            CefConfirmationDialog dialog = reference.get();
            dialog.loadPage(buttons);
            dialog.exec();
        });
        return reference.get();
    }

    public static CefConfirmationDialog of(WinDef.HWND parent, boolean showModal, String title, String message, TipType type, Button... buttons) {
        AtomicReference<CefConfirmationDialog> reference = new AtomicReference<>();
        JfxUtils.runAndWait(() -> {
            CefConfirmationDialog dlg = CefDialogUtils.defaultDialog(new CefConfirmationDialog(parent, title, message, type), showModal, Rect.of(422, 190));
            reference.set(dlg);
            dlg.loadPage(buttons);
            dlg.exec();
        });
        return reference.get();
    }

    public void loadPage(Button... buttons) {
        StringBuilder builder = new StringBuilder(256)
                .append("http://platform/plugin/com.prirarix.pctool.framework/webjars/dialog-confirmation.html?title="); //$NON-NLS-1$
        try {
            // Each value is URL-encoded as UTF-8 so characters such as & or = in user text stay
            // inside one parameter; for example, a title of A&B becomes A%26B.
            builder.append(URLEncoder.encode(this.getTitle(), StandardCharsets.UTF_8.name()));
            builder.append("&message="); //$NON-NLS-1$
            builder.append(URLEncoder.encode(this.getMessage(), StandardCharsets.UTF_8.name()));
            // The type text is a fixed lowercase word from TipType, so it is appended without
            // encoding.
            builder.append("&type=").append(type.getText()); //$NON-NLS-1$
            builder.append("&buttons=").append(URLEncoder.encode(JsonUtils.toJson(buttons), StandardCharsets.UTF_8.name())); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            LOGGER.warn("Unsupported encoding: " + e.getMessage(), e); //$NON-NLS-1$
        }
        ChromeWebEngine engine = this.getEngine();
        // Binds this object's methods, such as clickCancel, so the page's script can call back
        // into Java.
        JfxCefUtils.bindJavaMethods(engine, CefJavaMethod.bindObject(this));
        engine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (Worker.State.SUCCEEDED.equals(newValue)) {
                // Copied to a local so that a close clearing the field between the check and the
                // call cannot cause a NullPointerException.
                Consumer<CefConfirmationDialog> loaded = this.onHtmlLoaded;
                if (loaded != null) {
                    loaded.accept(this);
                }
            }
        });
        // Loading starts only after the listener is attached, so the SUCCEEDED transition cannot
        // be missed.
        this.loadUrl(builder.toString());
    }

    @CefMethod
    @Override
    public void clickCancel() {
        this.requestClose();
    }

    @Override
    protected synchronized void close() {
        this.onHtmlLoaded = null;
        super.close();
    }

    public Consumer<CefConfirmationDialog> getOnHtmlLoaded() {
        return onHtmlLoaded;
    }

    public String getMessage() {
        return message;
    }

    public TipType getType() {
        return type;
    }

    public void setOnHtmlLoaded(Consumer<CefConfirmationDialog> onHtmlLoaded) {
        this.onHtmlLoaded = onHtmlLoaded;
    }

    public enum TipType {
        /**
         * The text is sent as the page's type parameter; the numeric value is exposed only through
         * getValue.
         */
        SUCCESS(0, "success"), //$NON-NLS-1$
        WARNING(1, "warning"), //$NON-NLS-1$
        ERROR(2, "error"), //$NON-NLS-1$
        INFO(3, "info"); //$NON-NLS-1$

        private final Integer value;
        private final String text;

        TipType(Integer value, String text) {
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
