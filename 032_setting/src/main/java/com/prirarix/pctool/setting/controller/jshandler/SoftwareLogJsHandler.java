/*
 * JavaScript-callable handler that exports the software logs to a zip file the user chooses. It
 * asks for a save path, prepares a temp folder in the workspace, and runs a SoftwareLogTask inside
 * a progress dialog whose one button opens the folder of the saved file once the export succeeds.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CreatableSingleton;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;
import com.prirarix.pctool.setting.misc.SoftwareLogTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关于设置内，导出软件日志业务类
 *
 *
 */
@CreatableSingleton
public class SoftwareLogJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareLogJsHandler.class);

    @CefMethod
    public void download() {
        File file = FileDialogUtils.openSaveDialog("ErrorLog.zip",
                SettingNLSMessage.setting_select_save_log_path,
                FileDialogUtils.getFileTypeMap(new String[]{"*.zip"}, "ZIP"),
                JfxCefUtils.getMainWindow());

        // A null file means the save dialog was cancelled, so nothing is exported.
        if (file == null) {
            return;
        }

        //要收集的日志位置 ${workspace}/temp/ErrorLogDir/
        File tempDir = new File(PathUtils.getWorkspaceDir(), "/temp/ErrorLogDir");
        // Created with any missing parents so the task has a folder to collect into.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        SoftwareLogTask task = new SoftwareLogTask(tempDir, file);

        CefProgressDialog.CefProgressButton ok = new CefProgressDialog.CefProgressButton();
        ok.setText(SettingNLSMessage.setting_open_dir);
        ok.setType(CefDialog.ButtonType.PRIMARY);
        // The button is shown only while the progress status is SUCCESS.
        ok.setShowOnStatus(new CefProgressDialog.Status[]{CefProgressDialog.Status.SUCCESS});

        CefProgressDialog<Void> dialog = CefProgressDialog.of(true, SettingNLSMessage.setting_export_logs, task,
                new CefProgressDialog.CefProgressButton[]{ok});

        // Index 0 is the open-directory button; any command closes the dialog after it is handled.
        dialog.setOnCommandClicked((dlg, index) -> {
            if (index == 0) {
                RuntimeUtils.openDir(file);
            }
            dialog.requestClose();
        });
        // The task is given its dialog before it runs, and it runs only from the load callback
        // below.
        task.setDialog(dialog);
        // The task starts on a background thread only once the dialog's page has loaded.
        dialog.setOnHtmlLoaded((dlg) -> {
            ThreadUtils.run(task);
        });

    }

}
