/*
 * Launches a locally stored Java tool as a child process on a free port and shows it in an
 * embedded window; it also downloads and installs that tool. exec reads the tool's saved path from
 * the database, starts the jar with the running JVM's javaw and opens a waiting page that is given
 * the child's local address. At most one window is tracked in toolDialog; closing it kills the
 * process and clears the field. download runs a task whose completion triggers install, which
 * saves the record, calls exec and refreshes version data, while update checks, package checks and
 * cancellation go to the cloud-disk handler.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.net.url.UrlQuery;

import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.Toolkit;
import com.prirarix.pctool.plugins.toolkit.entity.enums.DownloadTaskState;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 极简光链路检测工具 处理
 */
public class FiberToolkitHandle implements ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(FiberToolkitHandle.class);

    @Inject
    private ToolkitDao toolkitDao;

    @Inject
    private ToolkitDescDao toolkitDescDao;

    @Inject
    private CloudDiskToolkitHandle cloudDiskToolkitHandle;

    /**
     * The open tool window, or null. It is set after launch and cleared by the window's destroy
     * handler, so exec reuses it instead of starting a second process.
     */
    private CefDialog toolDialog;

    /**
     * Blocks concurrent downloads. It is set under the lock in download but cleared from the
     * download service's completion callback, hence volatile.
     */
    private volatile boolean isDownloading = false;

    @Override
    public boolean useful(String toolId) {
        return "fiber".equals(toolId);
    }

    @Override
    public synchronized void exec(ToolkitDto.Toolkit toolkitDto) {
        // Only the URL column is loaded; it holds the local path of the tool jar saved by install.
        Toolkit entity = toolkitDao.createLambdaQuery().andEq(Toolkit::getToolId, toolkitDto.getToolId()).single("URL");
        if (entity == null) {
            CefDialogUtils.showInnerMessage("请先下载或关联当前程序后再进行使用", "error");
            return;
        }
        String filePath = entity.getUrl();
        File file = new File(filePath);
        if (!file.exists()) {
            CefDialogUtils.showInnerMessage("请先下载或关联当前程序后再进行使用", "error");
            return;
        }
        CefDialog dialog = this.toolDialog;
        if (dialog != null) {
            dialog.activeWindow();
            return;
        }
        try {
            // Searches upward from 10000 for a free local port. The same number is passed to the
            // child as server.port and put into the waiting page's url query value; for example,
            // port 10003 makes the page point at loopback port 10003.
            int port = NetUtil.getUsableLocalPort(10000);
            Map<String, String> urlQuery = new HashMap<>();
            urlQuery.put("url", "http://127.0.0.1:" + port);
            String url = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/fiber/waiting.html?" + UrlQuery.of(urlQuery, true).build(StandardCharsets.UTF_8);
            // 启动程序
            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(file.getParentFile());
            // sun.boot.library.path is the running JRE's native library directory, where javaw.exe
            // sits on Windows, so the tool runs on the same runtime. The working directory is the
            // jar's folder, so the jar is found by its bare name.
            builder.command(
                    Paths.get(System.getProperty("sun.boot.library.path"), "javaw.exe").toString(),
                    "-Xmx512m",
                    "-Dserver.port=" + port,
                    "-jar",
                    file.getName()
            );
            // The child's standard streams are shared with this process rather than piped, so its
            // output needs no draining here.
            builder.inheritIO();
            Process start = builder.start();
            dialog = CefDialogUtils.openIframe(null, false, Rect.of(1280, 720), "极简光链路检测工具", url, null, CefDialogUtils.PARAM_DEF_WIN_BTN, true);

            // When the window closes, kills the child if it is still running and clears toolDialog
            // so the next exec launches afresh.
            dialog.addWindowDestroyEventHandler(event -> {
                if (start.isAlive()) {
                    start.destroy();
                }
                this.toolDialog = null;
            });
            this.toolDialog = dialog;
        } catch (IOException e) {
            LOGGER.error("", e);
            CefDialogUtils.showInnerMessage("启动程序失败，请稍后尝试", "error");
        }
    }

    @Override
    public boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {
        return cloudDiskToolkitHandle.isNeedDownload(toolkitDto);
    }

    @Override
    public boolean isNeedDownloadForUpdate() {
        return cloudDiskToolkitHandle.isNeedDownloadForUpdate();
    }

    @Override
    public synchronized void download(ToolkitDto.Toolkit toolkitDto) {
        if (isDownloading) {
            CefDialogUtils.showInnerMessage("正在下载, 请耐心等待...", "info");
            return;
        }
        CefDialogUtils.showInnerMessage("正在下载, 请耐心等待...", "info");
        File tool = new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName());
        cloudDiskToolkitHandle.downloadToolIcon(toolkitDto);
        // When the task ends in the DOWNLOADED state, install runs, saving the record and
        // launching the tool; for any other state this callback does nothing.
        DownloadTask downloadTask = new DownloadTask(toolkitDto.getDownloadUrl(), tool, toolkitDto, task -> {
            if (task.getState() == DownloadTaskState.DOWNLOADED) {
                install(toolkitDto);
            }
        });
        isDownloading = true;
        // The second callback resets isDownloading once the service reports the task finished.
        DownloadManageService.INSTANCE.runTask(downloadTask, task -> this.isDownloading = false);
    }

    @Override
    public boolean isInstallPackageExist(ToolkitDto.Toolkit toolkitDto) {
        return cloudDiskToolkitHandle.isInstallPackageExist(toolkitDto);
    }

    @Override
    public void install(ToolkitDto.Toolkit toolkitDto) {
        // Runs on a background thread. The record must be saved before exec because exec looks the
        // jar path up in the database; failures are only logged.
        ThreadUtils.run(() -> {
            try {
                File tool = new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName());
                toolkitDao.saveSoftInfo(tool, toolkitDto);
                exec(toolkitDto);
                // After launching, the stored version is updated and a syncToolkitData event tells
                // the toolkit page to reload its data.
                toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(), () -> {
                    JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("syncToolkitData").setModule("toolkit"));
                });
            } catch (Exception e) {
                LOGGER.error("install", e);
            }
        });
    }

    @Override
    public void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        cloudDiskToolkitHandle.cancelDownload(toolkitDto);
    }
}
