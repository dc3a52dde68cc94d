/*
 * Handles tools delivered as a downloadable executable kept in the download directory; a file
 * there named after the tool is what marks it as installed. download fetches to a timestamped
 * temporary name and renames it to the tool name when the task finishes. Then install starts the
 * file through cmd start and triggers a reload and a version refresh. exec stores the resolved
 * file in the installFile field before launching, so that field is shared by all calls on the same
 * instance.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.enums.DownloadTaskState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.File;
import java.time.Instant;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 外部执行软件
 *
 */
public class OuterExecuteToolkitHandle implements
        ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(OuterExecuteToolkitHandle.class);
    /**
     * 安装包文件名称
     */
    private File installFile = null;

    private static final String TO_LONG_TIME_MSG = ", 耗时较长，请耐心等待，完成后将启动程序。";

    /**
     * 工具包CEF消息前缀
     */
    private static final String TOOLKIT = "toolkit";

    /**
     * 工具包重载事件
     */
    private static final String RELOAD = "reload";

    @Inject
    private ToolkitDescDao toolkitDescDao;

    @Override
    public boolean useful(ToolType source) {
        return ToolType.DOWNLOAD_URL.equals(source);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        boolean isInstall = false;
        try {
            installFile = new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName());
            // Any exception while resolving the file leaves isInstall false, which leads to the
            // download prompt.
            isInstall = installFile.exists();
        } catch (Exception ignored) {

        }
        if (isInstall) {
            ProcessBuilder processBuilder = new ProcessBuilder();
            // The empty string is the window-title argument of start, so the quoted path that
            // follows is taken as the program to open rather than as a title.
            processBuilder.command("cmd", "/c", "start", "", installFile.getAbsolutePath());
            try {
                processBuilder.start();
            } catch (Exception e) {
                CefDialogUtils.showInnerMessage("启动失败，请检查安装目录", "error");
            }
        } else {
            CefDialogUtils.showInnerMessage("请先下载安装程序后再进行使用", "error");
        }
    }

    @Override
    public boolean isNeedDownloadForUpdate() {
        return true;
    }

    @Override
    public boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {
        try {
            File installLocation = new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName());
            // Installed means the file with the plain tool name exists; files still carrying the
            // temporary suffix don't count.
            return !installLocation.exists();
        } catch (Exception ex) {
            return true;
        }
    }

    private void downloadToolIcon(ToolkitDto.Toolkit toolkitDto) {
        try {
            String url = CharSequenceUtil.format("{}{}{}", Constants.BASE_URL, "/anno/api/tk/toolkit-icon/", toolkitDto.getToolIcon());
            //下载
            File file = new File("workspace/public/download/toolIcon/" + toolkitDto.getToolIcon());
            FileUtils.deleteQuietly(file);
            PctoolCloudHttpUtils.download(url, null, file);
            //刷新数据
            toolkitDescDao.updateIconPathByToolId(toolkitDto.getToolId(), FileUtil.getAbsolutePath(file));
        } catch (Exception e) {
            LOGGER.error("更新工具图标失败，原因：", e);
        }
    }

    @Override
    public void download(ToolkitDto.Toolkit toolkitDto) {
        CefDialogUtils.showInnerMessage("正在下载, 请耐心等待...", "info");
        DownloadTask downloadTask = null;
        // The temporary name is tool name + ".prirarix_tmp" + epoch seconds, e.g.
        // tool.exe.prirarix_tmp123. An unfinished download therefore never occupies the final name
        // that exec and isNeedDownload check.
        File tool = new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName() + ".prirarix_tmp" + Instant.now().getEpochSecond());

        downloadToolIcon(toolkitDto);

        // The task is only created when the tool's type value equals DOWNLOAD_URL.
        if (toolkitDto.getToolType() == ToolType.DOWNLOAD_URL.getValue()) {
            downloadTask = new DownloadTask(toolkitDto.getDownloadUrl(),
                    tool,
                    toolkitDto, (task) -> {
                if (task.getState() == DownloadTaskState.DOWNLOADED) {
                    //改名
                    String newFilePath = tool.getAbsolutePath().replaceAll(".prirarix_tmp(.*)", "");
                    // If renaming fails, a BusinessException is thrown from the completion
                    // callback and install does not run.
                    if (!tool.renameTo(new File(newFilePath))) {
                        throw new BusinessException("解压失败");
                    }
                    install(toolkitDto);
                }
            });
        }
        DownloadManageService.INSTANCE.runTask(downloadTask);
    }

    @Override
    public void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        DownloadTask downloadTask = DownloadManageService.INSTANCE.getTask(toolkitDto.getToolId());
        if (downloadTask == null) {
            LOGGER.info("任务不存在，{}", toolkitDto.getToolId());
            return;
        }

        downloadTask.cancel();
    }

    @Override
    public void install(ToolkitDto.Toolkit toolkitDto) {
        //安装
        if (toolkitDto.getToolName().endsWith(".exe")) {
            String messageId = CefDialogUtils.showInnerMessage("正在安装"
                            + toolkitDto.getToolTitle()
                            + TO_LONG_TIME_MSG,
                    "info",
                    0);
            try {
                File file = new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName());
                ProcessBuilder processBuilder = new ProcessBuilder();
                processBuilder.command("cmd", "/c", "start", "", file.getAbsolutePath());
                Process start = processBuilder.start();
                // When the cmd process is no longer alive at this check, failure is reported and
                // both the reload and the version refresh are skipped.
                if (!start.isAlive()) {
                    CefDialogUtils.showInnerAlert("错误", "启动失败", "error");
                    return;
                }
                JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(RELOAD).setModule(TOOLKIT));
                //获取信息
                toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(),
                        () -> JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("syncToolkitData").setModule(TOOLKIT)));
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                CefDialogUtils.showInnerAlert("错误", e + "请重新下载工具！", "error");
                // Any exception deletes the file so isNeedDownload reports true again, and the
                // reload that follows offers a fresh download.
                FileUtils.deleteQuietly(new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName()));
                JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(RELOAD).setModule(TOOLKIT));
            } finally {
                CefDialogUtils.closeInnerMessage(messageId);
            }
        }
    }

}
