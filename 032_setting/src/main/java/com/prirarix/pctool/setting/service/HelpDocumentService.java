/*
 * Lets the user save the help PDF to a chosen location. downloadFile asks for a target file on the
 * calling thread. It then shows a downloading notice and hands the download to a background task,
 * which reveals the saved file in its folder or shows a failure notice. downloadFile therefore
 * returns before the download finishes.
 */
package com.prirarix.pctool.setting.service;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.io.File;
import java.util.Collections;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class HelpDocumentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelpDocumentService.class);

    public void downloadFile(CefWindow parent) {

        // Falls back to the main window when no parent is given, so the dialogs and notices always
        // have an owner.
        CefWindow dialog = parent != null ? parent : JfxCefUtils.getMainWindow();
        String fileName = SettingNLSMessage.setting_help_doc;
        File newFilePath = FileDialogUtils.openSaveDialog(fileName, SettingNLSMessage.setting_select_save_path,
                Collections.singletonMap(SettingNLSMessage.setting_select_all_file, Collections.singletonList("*.*")), dialog);
        // A null result means the save dialog was cancelled, so nothing is shown or downloaded.
        if (newFilePath == null) {
            return;
        }
        CefDialogUtils.showInnerMessage(dialog, SettingNLSMessage.setting_downloading, "info");
        // The download and folder opening run off the calling thread, so the UI is not blocked.
        // Notices from the task are shown through the same dialog window.
        ThreadUtils.run(() -> {
            try {
                PctoolCloudHttpUtils.download(Constants.BASE_URL + "/anno/downloads/help_doc/help.pdf", null, newFilePath);
                RuntimeUtils.openDirAndSelect(newFilePath);
            } catch (Exception ex) {
                CefDialogUtils.showInnerMessage(dialog, SettingNLSMessage.setting_download_failed, "error");
            }
        });
    }
}
