/*
 * Downloads guide documents for the current user into workspace\<user>\download\AntiAndAuth,
 * reports whether one is already present, and opens its folder. setUser must be called first,
 * because every path is built from the user's name. Downloads are queued on the shared
 * DownloadManager. Each outcome has its own listener: a failed check, a cancel or an exception
 * deletes the partial file, and UI changes go back to the JavaFX thread through Platform.runLater.
 */
package com.prirarix.pctool.toolkit.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.misc.downloader.DownloadManager;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.toolkit.util.ToolkitPathUtilsExt;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang.StringUtils;

public class AuthToolContext {
    private User user;

    /**
     * Returns null when the document already existed and its folder was opened, and "1" when a new
     * download was queued. The result comes back before the download finishes.
     */
    public String downloadDoc(String url, String docName, JFXButton actionBtn, StackPane parentPane) {
        File destFile = getDestFile(docName);
        if (destFile.exists() && destFile.isFile()) {
            openDocLocation(docName);
            return null;
        }
        // The loading mask stays over parentPane until one of the three listeners closes it.
        LoadingUtils.show("文件下载中...", parentPane);
        DownloadTask downloadTask = new DownloadTask(url, destFile);
        downloadTask.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
        downloadTask.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {
            @Override
            public void handle(DownloadFileCheckedEvent event) {
                // Only a download that passes the integrity check updates the button; a failed
                // check removes the file and closes the loading mask.
                if (!event.isIntegral()) {
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    // Listeners may fire off the JavaFX thread, so closing the mask and showing
                    // the dialog are posted with runLater.
                    Platform.runLater(() -> {
                        LoadingUtils.close(parentPane);
                        DialogUtils.info("下载失败");
                    });
                } else {
                    Platform.runLater(() -> {
                        LoadingUtils.close(parentPane);
                        DialogUtils.confirmWithCallback("提示", "下载完成", "打开文件位置", alert -> {
                            openDocLocation(docName);
                            ((JFXAlert) alert).close();
                        });
                        // Switches the button to the glyph and tooltip for an available document,
                        // so later clicks can open it instead of downloading again.
                        actionBtn.setText("\uF07C");
                        actionBtn.setTooltip(new Tooltip("查看指导书"));
                    });
                }
            }
        });
        // A cancel removes the partial file and closes the mask without showing any dialog.
        downloadTask.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {
            @Override
            public void handle(DownloadCancelledEvent event) {
                if (destFile.exists()) {
                    destFile.delete();
                }
                Platform.runLater(() -> LoadingUtils.close(parentPane));
            }
        });
        // An exception is handled like a failed integrity check: the file is deleted and a failure
        // dialog is shown.
        downloadTask.addDownloadExceptionEventListener(new DownloadExceptionEventListener() {
            @Override
            public void handle(DownloadExceptionEvent event) {
                if (destFile.exists()) {
                    destFile.delete();
                }
                Platform.runLater(() -> {
                    LoadingUtils.close(parentPane);
                    DialogUtils.info("下载失败");
                });
            }
        });
        // Queued here and run by the manager, so the listeners fire later.
        DownloadManager.getInstance().addTask(downloadTask);
        return "1";
    }

    /**
     * Reports presence as the strings "1" or "0". A directory with the same name counts as absent.
     */
    public String checkDocExist(String docName) {
        File file = new File(getDestFile(docName).getPath());
        if (file.exists() && file.isFile()) {
            return "1";
        }
        return "0";
    }

    public void openDocLocation(String docName) {
        File destFile = getDestFile(docName);
        if (destFile.exists()) {
            // Nothing happens when the file is missing, so callers need not check first.
            RuntimeUtils.openDirAndSelect(destFile);
        }
    }

    private File getDestFile(String docName) {
        File destFile = null;
        File workSpaceDir = ToolkitPathUtilsExt.getWorkspaceDir();
        // A blank user name falls back to a fixed guest folder, so anonymous users share one
        // download location.
        if (StringUtils.isBlank(user.getUserName())) {
            destFile = new File(workSpaceDir + "\\" + "游客" + "\\download\\AntiAndAuth\\" + docName);
        } else {
            destFile = new File(workSpaceDir + "\\" + user.getUserName() + "\\download\\AntiAndAuth\\" + docName);
        }
        return destFile;
    }


    public void setUser(User user) {
        this.user = user;
    }
}
