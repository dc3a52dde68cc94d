/*
 * Shows at most one error-upload dialog for uncaught errors and lets its page save the report
 * locally or close it. The dialog and the handler instance are held in static fields: init stores
 * the injected singleton so the static openErrorDialog can bind it to the dialog, and requestClose
 * clears the dialog field so a later error can open a new one.
 */
package com.prirarix.pctool.framework.jshandler;

import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.UncaughtExceptionService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;

import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class ErrorJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorJsHandler.class);

    private static CefDialog dialog;
    private static ErrorJsHandler instance;

    @Inject
    private UncaughtExceptionService uncaughtExceptionService;

    public static void setDialog(CefDialog d) {
        dialog = d;
    }

    public static void setInstance(ErrorJsHandler e) {
        instance = e;
    }

    @PostConstruct
    public boolean init() {
        ErrorJsHandler.setInstance(this);
        return true;
    }

    public synchronized static void openErrorDialog(String errorId, Throwable exp) {
        // A PctoolException whose showDialog returns false is skipped; every other throwable goes
        // on to the duplicate check.
        if (exp instanceof PctoolException && !((PctoolException) exp).showDialog())
            return;
        // 避免重复打开，只显示一个错误弹框
        if (dialog != null) return;
        // Opened without a parent and non-modal at 600 by 410, with errorId passed to the page as
        // its only parameter; the handler bound is whatever init stored.
        dialog = CefDialogUtils.openDialog(
            null,
            false,
            new Rect(600, 410),
            FrameworkNLSMessage.framework_error_tips,
            "http://platform/plugin/com.prirarix.pctool.framework/web/error/component/error-upload.vue",
            instance,
            Collections.singletonMap("errorId", errorId)
        );
    }

    @CefMethod
    public boolean saveError(@CefParam("errorId") String errorId, @CefParam("msg") String msg) {
        // The report is logged locally under the current user and the dialog is then closed.
        uncaughtExceptionService.logLocal(errorId, msg, UserUtils.get());
        this.requestClose();
        return true;
    }

    @CefMethod
    public void requestClose() {
        // The static field is copied to a local, and cleared after closing so openErrorDialog no
        // longer sees a dialog and can open the next one.
        CefDialog dlg = dialog;
        if (dlg != null) {
            dlg.requestClose();
            ErrorJsHandler.setDialog(null);
        }
    }

    @Override
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }

    public static CefDialog getDialog() {
        return dialog;
    }

    public static ErrorJsHandler getInstance() {
        return instance;
    }
}
