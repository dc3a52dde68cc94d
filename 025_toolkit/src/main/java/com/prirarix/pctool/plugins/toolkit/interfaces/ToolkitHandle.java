/*
 * Defines per-tool handlers. Implementations claim tools by id or by ToolType through useful, open
 * them with exec, and may override the download, install and cancel hooks, which otherwise return
 * false or do nothing. isInstallPackageExist looks for a file named after the tool in the toolkit
 * download directory. handleExtensionCommand serves two command types: it either opens a URL in
 * the browser, or asks for a save path and runs an unauthenticated single-file download inside a
 * progress dialog.
 */
package com.prirarix.pctool.plugins.toolkit.interfaces;

import com.prirarix.pctool.common.runnable.SingleFileDownloadTask;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolKitExCmdDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.i18n.ToolkitNLSMessage;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/**
 * Toolkit类型处理接口
 *
 */
public interface ToolkitHandle {

    /**
     * 是否处理指定的工具
     *
     * @param toolId
     * @return 默认不处理
     */
    default boolean useful(String toolId) {
        return false;
    }

    /**
     * 是否处理指定类型的工具
     *
     * @param source
     * @return 默认不处理
     */
    default boolean useful(ToolType source) {
        return false;
    }

    /**
     * 打开检查/修复界面
     *
     * @param toolkit
     */
    void exec(ToolkitDto.Toolkit toolkit);

    /**
     * 判断单个工具是否需要下载安装
     *
     * @param toolkitDto
     * @return 默认无需下载安装
     */
    default boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {
        return false;
    }

    /**
     * 判断单个工具是否需要下载安装包以便更新
     * @return 默认无需下载安装包
     */
    default boolean isNeedDownloadForUpdate() {
        return false;
    }

    /**
     * 下载工具安装包
     *
     * @param toolkitDto
     */
    default void download(ToolkitDto.Toolkit toolkitDto) {
        // nothing to do
    }

    /**
     * 判断单个工具的安装包是否存在于下载目录
     *
     * @param toolkitDto
     * @return
     */
    default boolean isInstallPackageExist(ToolkitDto.Toolkit toolkitDto) {
        File downloadDir = ToolkitPathUtilsEx.getDownloadDir();
        // The package file name is exactly the tool name, with no extension added.
        File installPackage = new File(downloadDir, toolkitDto.getToolName());

        // Only existence is tested, so an empty or partly written file also counts as present.
        return installPackage.exists();
    }

    /**
     * 安装工具
     *
     * @param toolkitDto
     */
    default void install(ToolkitDto.Toolkit toolkitDto) {
        // nothing to do
    }

    /**
     * 取消下载任务
     *
     * @param toolkitDto
     */
    default void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        // nothing to do
    }

    /**
     * 执行扩展命令：打开网页或免认证下载文件
     *
     * @param cmd
     */
    default void handleExtensionCommand(ToolkitDto.Toolkit toolkit, ToolKitExCmdDto cmd) {
        // Command types other than these two fall through and do nothing.
        if ("openWebUrl".equals(cmd.getType())) {
            DesktopUtils.browse(cmd.getData().toString());
        } else if ("downloadWithoutAuth".equals(cmd.getType())) {
            // Unchecked cast: data must be a Map with "fileName" and "url" entries, and a missing
            // entry throws NullPointerException on toString.
            final Map<String, ?> data = (Map<String, ?>) cmd.getData();
            final String fileName = data.get("fileName").toString();
            final String url = data.get("url").toString();
            final File filePath = FileDialogUtils.openSaveDialog(fileName, ToolkitNLSMessage.toolkit_common_select_save_path,
                    Collections.singletonMap(ToolkitNLSMessage.toolkit_common_all_files, Collections.singletonList("*.*")),
                    JfxCefUtils.getMainWindow());
            // A null path means the save dialog was dismissed, so nothing is downloaded.
            if (filePath == null) {
                return;
            }

            try {
                // Any existing file at the chosen path is removed before the download starts. If
                // that fails, an error alert is shown and the download is abandoned.
                Files.deleteIfExists(filePath.toPath());
            } catch (IOException e) {
                CefDialogUtils.showInnerAlert(ToolkitNLSMessage.toolkit_common_error,
                        ToolkitNLSMessage.toolkit_common_replace_file_failed, "error");
                return;
            }

            final SingleFileDownloadTask task = new SingleFileDownloadTask(url, filePath);
            // The first button is shown only on SUCCESS. The cancel button is also shown in the
            // DEFAULT and EXCEPTION states.
            final CefProgressDialog.CefProgressButton ok = new CefProgressDialog.CefProgressButton();
            ok.setText(ToolkitNLSMessage.toolkit_common_open_file_location);
            ok.setType(CefDialog.ButtonType.PRIMARY);
            ok.setShowOnStatus(CefProgressDialog.Status.SUCCESS);

            final CefProgressDialog.CefProgressButton cancel = new CefProgressDialog.CefProgressButton();
            cancel.setText(ToolkitNLSMessage.toolkit_common_cancel);
            cancel.setType(CefDialog.ButtonType.DEFAULT);
            cancel.setShowOnStatus(CefProgressDialog.Status.SUCCESS, CefProgressDialog.Status.DEFAULT, CefProgressDialog.Status.EXCEPTION);

            final CefProgressDialog<Void> dialog = CefProgressDialog.of(true, ToolkitNLSMessage.toolkit_common_file_downloading, task, ok, cancel);
            // Closing the window stops a download that is still running.
            dialog.addWindowCloseEventHandler(event -> {
                if (task.isRunning()) {
                    task.cancel();
                }
            });
            // Index 0 is the first button passed to of, which opens the folder and selects the
            // file. Every click then closes the dialog.
            dialog.setOnCommandClicked((dlg, index) -> {
                if (index == 0) {
                    RuntimeUtils.openDirAndSelect(filePath);
                }
                dialog.requestClose();
            });
            // The task is started on a worker thread only after the dialog's page has loaded.
            dialog.setOnHtmlLoaded(dlg -> ThreadUtils.run(task));
        }
    }

}
