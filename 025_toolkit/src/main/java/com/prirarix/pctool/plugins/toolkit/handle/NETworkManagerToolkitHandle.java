/*
 * Handles one tool type whose install location is read from a registry value under
 * HKEY_LOCAL_MACHINE. Whether that value is present decides both whether a download is needed and
 * whether the tool can be launched. A download is queued as a task, and its completion callback
 * runs install. Install executes the fetched installer through cmd, then fires a UI reload event
 * and a version refresh. The tool icon is fetched again before each download, and all user
 * feedback goes through inner CEF dialogs rather than thrown exceptions.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.WinRegistryUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.enums.DownloadTaskState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;
import com.prirarix.pctool.plugins.toolkit.util.CmdShell;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NETworkManagerToolkitHandle implements
        ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(NETworkManagerToolkitHandle.class);

    /**
     * 工具目录
     */
    private final File toolDir = ToolkitPathUtilsEx.getDownloadDir();

    /**
     * Appended to the tool title in the installing message. That message is shown with a 0
     * argument and closed in install's finally block.
     */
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

    @Inject
    private ToolkitDao toolkitDao;

    /**
     * Selection by tool id never picks this handle; only the ToolType overload below can match it.
     */
    @Override
    public boolean useful(String toolId) {
        return false;
    }

    @Override
    public boolean useful(ToolType source) {
        return ToolType.NETWORK_MANAGE == source;
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        boolean isInstall = false;
        String installLocation = null;
        try {
            // -2147483646 = HKEY_LOCAL_MACHINE
            installLocation = WinRegistryUtils.readString(-2147483646,
                    "SOFTWARE\\Wow6432Node\\PriraRix\\NETworkManager",
                    "App");
            // A blank or missing value means not installed, and the branch below then shows the
            // download prompt instead of launching.
            isInstall = StringUtils.isNotBlank(installLocation);
            if (isInstall) {
                // The registry says installed but the directory is gone. The cached installer is
                // removed so download writes a fresh copy, and this call returns without
                // launching; install runs later, when the task completes.
                if (!Files.exists(Paths.get(installLocation))) {
                    Files.deleteIfExists(Paths.get("workspace/public/download/software/NetworkManage.exe"));
                    download(toolkitDto);
                    return;
                }
            }
        } catch (Exception ex) {
            // Registry or file errors are only logged. isInstall keeps whatever value it had
            // reached, so a launch may still be attempted.
            LOGGER.error("获取数据失败", ex);
        }

        if (isInstall) {
            //网关工具
            try {
                // The registry value and the launch name are joined with no separator, so one of
                // them must supply the path separator.
                CmdShell.exec(installLocation + toolkitDto.getExeLaunchName(), false);
            } catch (Exception e) {
                LOGGER.error("CmdShell.exec", e);
                CefDialogUtils.showInnerMessage("打开失败，请尝试重新安装网关工具后再进行使用", "error");
            }
        } else {
            CefDialogUtils.showInnerMessage("请先下载安装程序后再进行使用", "error");
        }
    }

    @Override
    public boolean isNeedDownloadForUpdate() {
        return true;
    }

    private void downloadToolIcon(ToolkitDto.Toolkit toolkitDto) {
        try {
            // The icon URL is the base URL, the fixed icon path and the icon file name joined,
            // e.g. BASE_URL + "/anno/api/tk/toolkit-icon/" + "a.png".
            String url = CharSequenceUtil.format("{}{}{}", Constants.BASE_URL, "/anno/api/tk/toolkit-icon/", toolkitDto.getToolIcon());
            //下载
            File file = new File("workspace/public/download/toolIcon/" + toolkitDto.getToolIcon());
            // Removes any earlier copy so the download starts from no file at that path.
            FileUtils.deleteQuietly(file);
            PctoolCloudHttpUtils.download(url, null, file);
            //刷新数据
            toolkitDescDao.updateIconPathByToolId(toolkitDto.getToolId(), FileUtil.getAbsolutePath(file));
        } catch (Exception e) {
            // Icon failures are logged and swallowed, so the tool download in download() still
            // proceeds.
            LOGGER.error("更新工具图标失败，原因：", e);
        }
    }

    @Override
    public boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {
        try {
            // -2147483646 = HKEY_LOCAL_MACHINE
            String installLocation = WinRegistryUtils.readString(-2147483646,
                    "SOFTWARE\\Wow6432Node\\PriraRix\\NETworkManager",
                    "App");
            // Only a non-blank registry value counts as installed; any exception while reading it
            // is treated as needing a download.
            return StringUtils.isBlank(installLocation);
        } catch (Exception ex) {
            return true;
        }
    }

    @Override
    public void download(ToolkitDto.Toolkit toolkitDto) {
        CefDialogUtils.showInnerMessage("正在下载, 请耐心等待...", "info");
        //下载网关工具
        DownloadTask downloadTask = null;

        // The installer is saved directly under the tool name, the same name install later looks
        // for in toolDir.
        File tool = new File(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName());
        downloadToolIcon(toolkitDto);

        // The task is only created when the tool's type value equals NETWORK_MANAGE.
        if (toolkitDto.getToolType() == ToolType.NETWORK_MANAGE.getValue()) {
            downloadTask = new DownloadTask(toolkitDto.getDownloadUrl(),
                    tool,
                    toolkitDto, (task) -> {
                // Install runs only when the task ends in the DOWNLOADED state; any other end
                // state leaves the file as it is.
                if (task.getState() == DownloadTaskState.DOWNLOADED) {
                    install(toolkitDto);
                }
            });
        }
        DownloadManageService.INSTANCE.runTask(downloadTask);
    }

    @Override
    public void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        // Tasks are looked up by tool id, so cancel only reaches a task the download manager holds
        // under that id.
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
                File file = new File(toolDir, toolkitDto.getToolName());
                String programPath = file.getAbsolutePath();
                // Worked example: for D:\x\dl\tool.exe, drive is "D:", name is "tool.exe", and
                // path is D:\x\dl with every backslash doubled. The command switches to the drive,
                // changes into that directory and runs the installer by name. If the path has no
                // backslash, lastIndexOf gives -1, substring throws, and the catch below shows the
                // exception.
                String drive = programPath.substring(0, 2);
                String name = programPath.substring(programPath.lastIndexOf("\\") + 1,
                        programPath.length());
                String path = programPath.substring(0, programPath.lastIndexOf("\\"))
                        .replace("\\",
                                "\\\\");

                String command = "cmd /c \"" + drive + " && cd " + path + " && " + name + "\"";

                CmdShell.CmdResult cmdResult = CmdShell.exec(command);
                // On success the toolkit list reloads first. Then the stored version is refreshed,
                // and syncToolkitData is fired from that update's callback.
                if (cmdResult.isExecResult()) {
                    JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(RELOAD).setModule(TOOLKIT));
                    //获取信息
                    toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(),
                            () -> JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("syncToolkitData")
                                    .setModule(TOOLKIT)));
                } else {
                    // Only a non-blank error message deletes the installer and asks for a
                    // redownload; a failure with no message just reloads the list.
                    if (StringUtils.isNotBlank(cmdResult.getMessage())) {
                        CefDialogUtils.showInnerAlert("错误", cmdResult.getMessage() + "\n请重新下载工具！", "error");
                        FileUtils.deleteQuietly(file);
                    }
                    JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(RELOAD).setModule(TOOLKIT));
                }

            } catch (Exception e) {
                LOGGER.error("", e);
                CefDialogUtils.showInnerAlert("错误", e.toString(), "error");
            } finally {
                // Closes the persistent installing message on every path, including after an
                // exception.
                CefDialogUtils.closeInnerMessage(messageId);
            }
        }
    }

}
