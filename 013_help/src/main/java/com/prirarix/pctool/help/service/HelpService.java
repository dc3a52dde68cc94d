/*
 * Keeps at most one help dialog open for the whole application. A call creates a new non-modal
 * HelpDialog when none exists or the last one was closed. Otherwise it reloads the open dialog's
 * web view with the requested catalog and raises its window. Every call also records the same
 * page-view statistic.
 */
package com.prirarix.pctool.help.service;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.help.ui.dialog.HelpDialog;

import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;

/**
 * <pre>
 * 帮助中心
 * </pre>
 */
@Creatable
@Singleton
public class HelpService {


    @Inject
    private IEclipseContext context;

    @Inject
    @LocalInstance
    private FXMLLoader loader;
    @Inject
    private StatService statService;

    private HelpDialog helpDialog;

    /**
     * Opens help with an empty catalog id.
     */
    public void showDialog() {
        showDialog("");
    }


    public void showDialog(String catalogId) {
        // The null check comes first so the first call never touches a missing dialog.
        if (Objects.isNull(helpDialog) || !helpDialog.getDialog().isShowing()) {
            helpDialog = new HelpDialog(context, null, catalogId);
            helpDialog.showWebView(Modality.NONE);
        } else {
           helpDialog.initWebView(catalogId);
            // The dialog's window is cast to Stage so it can be brought in front of other windows.
            Stage stage = (Stage) helpDialog.getDialog().getDialogPane().getScene().getWindow();
            stage.toFront();
        }
        final String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/help";
        statService.pv(id, "用户打开系统设置中的帮助说明");

    }
}
