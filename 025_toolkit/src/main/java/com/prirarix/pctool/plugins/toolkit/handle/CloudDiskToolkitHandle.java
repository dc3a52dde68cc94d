/*
 * Handles tools of the cloud-disk URL type, from download through install and launch. download
 * first exchanges the tool's cloud file id for a direct address through the app server, then
 * queues a DownloadTask whose callback calls install once the task reaches DOWNLOADED. install
 * branches on the downloaded name's suffix: it extracts .zip or .7z archives on a background
 * thread, or runs an .exe, then records the executable with toolkitDao.saveSoftInfo and updates
 * the stored tool version with a callback that dispatches syncToolkitData. exec and isNeedDownload
 * both read the stored URL column and treat a missing row or missing file as not installed. Every
 * DTO-supplied file name passes through resolveInDir, which rejects names that land outside their
 * base directory.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.io.SevenZUtils;
import com.prirarix.pctool.framework.util.io.ZipUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolKitExCmdDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.Toolkit;
import com.prirarix.pctool.plugins.toolkit.entity.enums.DownloadTaskState;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：CloudDiskToolkitHandle
 */
@Singleton
@Creatable
public class CloudDiskToolkitHandle implements ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudDiskToolkitHandle.class);
    /**
     * Resolved once when the singleton is built; install and the extraction helpers all locate
     * downloaded files and extracted folders relative to this directory.
     */
    private final File toolDir = ToolkitPathUtilsEx.getDownloadDir();

    private static final String COMPRESS_ERROR = "解压失败!";
    private static final String INSTALL_ERROR = "解压失败!";
    /**
     * Appended to the tool title in the progress messages shown while extracting or installing.
     */
    private static final String TO_LONG_TIME_MSG = ", 耗时较长，请耐心等待，完成后将启动程序。";
    /**
     * The event name and module together form the CustomEvent passed as the callback to
     * updateToolVersionByToolId after a successful install.
     */
    private static final String SYNC_TOOLKIT_DATA = "syncToolkitData";
    private static final String TOOLKIT = "toolkit";

    @Inject
    private ToolkitDao toolkitDao;
    @Inject
    private ToolkitDescDao toolkitDescDao;

    @Override
    public boolean useful(String toolId) {
        // Matches only the literal "noctoolkit" tool id.
        return "noctoolkit".equals(toolId);
    }

    @Override
    public boolean useful(ToolType source) {
        // Selects this handler for the cloud-disk URL tool type.
        return ToolType.YUN_PAN_URL == source;
    }

    /**
     * 运行
     *
     * @param toolkitDto 工具套件对象
     */
    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // Looks up the tool's stored record by toolId, reading only the URL column, which is used
        // as the local program path to launch.
        Toolkit entity = toolkitDao.createLambdaQuery()
                .andEq(Toolkit::getToolId, toolkitDto.getToolId())
                .single("URL");
        if (entity == null) {
            CefDialogUtils.showInnerMessage("请先下载或关联当前程序后再进行使用", "error");
            return;
        }

        String url = entity.getUrl();
        File file = new File(url);
        // A row can exist after its file has been deleted, so both cases show the same prompt to
        // download or bind the program first.
        if (!file.exists()) {
            CefDialogUtils.showInnerMessage("请先下载或关联当前程序后再进行使用", "error");
            return;
        }

        RuntimeUtils.startProgramV2(url);
    }

    /**
     * 获取网盘工具的下载地址
     *
     * @param toolkitDto 工具对象
     * @return 下载地址
     */
    private String getYunPanDownloadUrl(ToolkitDto.Toolkit toolkitDto) {
        // Returns null for any other tool type; download only calls this for the cloud-disk type
        // and treats null as failure.
        if (toolkitDto.getToolType() != ToolType.YUN_PAN_URL.getValue()) {
            return null;
        }

        try {
            UserDto userDto = UserUtils.get();
            String url = Constants.APP_BASE_URL + "/getFileDownloadUrl";
            Map<String, String> headersMap = new HashMap<>(3);
            // The token, userId and userType of the current user go in request headers; userId is
            // URL-encoded as UTF-8 so non-ASCII ids survive as header text.
            headersMap.put("token", userDto.getToken());
            headersMap.put("userId", URLEncoder.encode(userDto.getUserId(), StandardCharsets.UTF_8.name()));
            headersMap.put("userType", userDto.getUserType().getValue().toString());

            Map<String, String> params = new HashMap<>(2);
            params.put("source", "云盘");
            // For this tool type the DTO's downloadUrl field holds the cloud file id, not an
            // address.
            params.put("fileId", toolkitDto.getDownloadUrl());

            HttpUtils.Response<String> response = HttpUtils.postForm(url, params, headersMap);
            // The reply is parsed as a flat string map: code "ok" means data is the direct
            // download address; any other code means data is error text, which is only logged.
            Map<String, String> tree = JsonUtils.toMap(response.body(), String.class, String.class);
            if ("ok".equals(tree.get("code"))) {
                return tree.get("data");
            } else {
                LOGGER.error("获取工具下载链接失败, {}", tree.get("data"));
            }
        } catch (IOException e) {
            LOGGER.error("获取工具下载连接失败", e);
        } catch (Exception ex) {
            // Catches everything else so a failed lookup never throws to download; the interrupt
            // flag is restored if the thread was interrupted.
            LOGGER.error("获取云盘工具下载链接地址异常：", ex);
            // Restores the interrupt flag only when the failure was an interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /**
     * 下载
     *
     * @param toolkitDto 工具
     */
    @Override
    public void download(ToolkitDto.Toolkit toolkitDto) {
        CefDialogUtils.showInnerMessage("正在下载, 请耐心等待...", "info");
        // The target file is named by toolName inside the download directory; a name that escapes
        // the directory makes resolveInDir throw, and nothing here catches it.
        File tool = resolveInDir(ToolkitPathUtilsEx.getDownloadDir(), toolkitDto.getToolName());

        // Icon failures are caught and logged inside downloadToolIcon, so they never stop the tool
        // download.
        downloadToolIcon(toolkitDto);

        DownloadTask downloadTask;

        // Cloud-disk tools need a fresh address from the server; every other type downloads
        // straight from the DTO's downloadUrl.
        if (toolkitDto.getToolType() == ToolType.YUN_PAN_URL.getValue()) {
            String url = getYunPanDownloadUrl(toolkitDto);
            if (url == null) {
                CefDialogUtils.showInnerMessage("获取下载地址失败", "error");
                return;
            }
            // The callback installs only when the task ends in DOWNLOADED; any other final state
            // leaves the file uninstalled.
            downloadTask = new DownloadTask(url, tool, toolkitDto, task -> {
                if (task.getState() == DownloadTaskState.DOWNLOADED) {
                    // 执行安装
                    install(toolkitDto);
                }
            });
        } else {
            downloadTask = new DownloadTask(toolkitDto.getDownloadUrl(), tool, toolkitDto, task -> {
                if (task.getState() == DownloadTaskState.DOWNLOADED) {
                    // 执行安装
                    install(toolkitDto);
                }
            });
        }
        // cancelDownload later finds this task through getTask with the same toolId.
        DownloadManageService.INSTANCE.runTask(downloadTask);
    }

    /**
     * 下载并更新工具图标
     *
     * @param toolkitDto 工具对象
     */
    protected void downloadToolIcon(final ToolkitDto.Toolkit toolkitDto) {
        try {
            // Builds the icon address as BASE_URL + "/anno/api/tk/toolkit-icon/" + toolIcon, so
            // toolIcon is both the remote name and the local file name.
            String url = CharSequenceUtil.format("{}{}{}", Constants.BASE_URL, "/anno/api/tk/toolkit-icon/", toolkitDto.getToolIcon());
            // The relative directory resolves against the process working directory.
            File file = resolveInDir(new File("workspace/public/download/toolIcon"), toolkitDto.getToolIcon());
            // Deletes any earlier icon first so a failed download cannot leave a stale file at
            // this path.
            FileUtils.deleteQuietly(file);
            PctoolCloudHttpUtils.download(url, null, file);
            // Stores the absolute path so the icon can be found regardless of the working
            // directory.
            toolkitDescDao.updateIconPathByToolId(toolkitDto.getToolId(), FileUtil.getAbsolutePath(file));
        } catch (Exception e) {
            LOGGER.error("更新工具图标失败，原因：", e);
        }
    }

    /**
     * 取消下载
     *
     * @param toolkitDto 工具对象
     */
    @Override
    public void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        DownloadTask downloadTask = DownloadManageService.INSTANCE.getTask(toolkitDto.getToolId());
        // If no task is running for this tool, there is nothing to cancel; it only logs.
        if (downloadTask == null) {
            LOGGER.info("任务不存在，{}", toolkitDto.getToolId());
            return;
        }
        downloadTask.cancel();
    }

    /**
     * 是否需要下载更新
     *
     * @return true 需要下载更新
     */
    @Override
    public boolean isNeedDownloadForUpdate() {
        // Updates for this handler always go through a new download.
        return true;
    }

    /**
     * 是否需要下载
     *
     * @param toolkitDto 工具对象
     * @return true 需要
     */
    @Override
    public boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {
        Toolkit entity = toolkitDao.createLambdaQuery()
                .andEq(Toolkit::getToolId, toolkitDto.getToolId())
                .single("URL");
        // A missing row, a blank path, or a path whose file no longer exists all mean the tool
        // must be downloaded.
        if (entity == null || StringUtils.isBlank(entity.getUrl())) {
            return true;
        }

        return !new File(entity.getUrl()).exists();
    }

    /**
     * 扩展功能指令
     *
     * @param toolkitDto 工具对象
     * @param cmdDto     命令dto
     */
    @Override
    public void handleExtensionCommand(ToolkitDto.Toolkit toolkitDto, ToolKitExCmdDto cmdDto) {
        // exeLaunchName doubles as the dialog's file filter pattern, so a name like "tool.exe"
        // lets the user pick only that exact file; without it any *.exe is allowed.
        String fileType = toolkitDto.getExeLaunchName();
        if (StringUtils.isBlank(fileType)) {
            fileType = "*.exe";
        }

        File file = FileDialogUtils.openFileDialog("", "选择应用程序",
                Collections.singletonMap("EXE", Collections.singletonList(fileType)),
                JfxCefUtils.getMainWindow());
        // A null result means the user closed the dialog, so nothing is saved.
        if (file == null) {
            return;
        }

        // Binds an already installed program chosen by the user to this tool instead of
        // downloading it.
        toolkitDao.saveSoftInfo(file, toolkitDto);
        CefDialogUtils.showInnerMessage("绑定成功！", "success");
    }

    /**
     * 安装
     */
    @Override
    public void install(ToolkitDto.Toolkit toolkitDto) {
        // Only the .zip, .7z and .exe suffixes are handled; any other toolName installs nothing.
        if (toolkitDto.getToolName().endsWith(".zip")) {
            String messageId = CefDialogUtils.showInnerMessage("正在解压" + toolkitDto.getToolTitle() + TO_LONG_TIME_MSG, "info", 0);
            // Extraction runs on a background thread, so install returns before unpacking finishes
            // and the message is closed in finally whatever the outcome.
            ThreadUtils.run(() -> {
                try {
                    // 解压文件
                    unZipAndStart(toolkitDto);
                    toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(),
                            () -> JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(SYNC_TOOLKIT_DATA).setModule(TOOLKIT))
                    );
                } catch (ZipException e) {
                    LOGGER.error(COMPRESS_ERROR, e);
                    showMessageAndDealError(toolkitDto);
                } catch (Exception e) {
                    LOGGER.error(COMPRESS_ERROR, e);
                } finally {
                    CefDialogUtils.closeInnerMessage(messageId);
                }
            });
        } else if (toolkitDto.getToolName().endsWith(".7z")) {
            String messageId = CefDialogUtils.showInnerMessage("正在解压" + toolkitDto.getToolTitle() + TO_LONG_TIME_MSG, "info", 0);
            ThreadUtils.run(() -> {
                try {
                    // 解压and启动文件
                    un7zAndStart(toolkitDto);
                    toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(),
                            () -> JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(SYNC_TOOLKIT_DATA).setModule(TOOLKIT))
                    );
                } catch (ZipException e) {
                    LOGGER.error(COMPRESS_ERROR, e);
                    showMessageAndDealError(toolkitDto);
                } catch (IOException e) {
                    LOGGER.error(COMPRESS_ERROR, e);
                } finally {
                    CefDialogUtils.closeInnerMessage(messageId);
                }
            });
        } else if (toolkitDto.getToolName().endsWith(".exe")) {
            // With no exeLaunchName, the downloaded .exe itself is the program; it is saved,
            // started and versioned synchronously on the calling thread.
            if (StringUtils.isBlank(toolkitDto.getExeLaunchName())) {
                String messageId;
                messageId = CefDialogUtils.showInnerMessage("正在安装" + toolkitDto.getToolTitle() + TO_LONG_TIME_MSG, "info", 0);
                try {
                    File file = resolveInDir(toolDir, toolkitDto.getToolName());
                    toolkitDao.saveSoftInfo(file, toolkitDto);
                    RuntimeUtils.startProgramV2(file.getAbsolutePath());
                    toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(),
                            () -> JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(SYNC_TOOLKIT_DATA).setModule(TOOLKIT))
                    );
                } catch (Exception e) {
                    LOGGER.error(COMPRESS_ERROR, e);
                    showMessageAndDealError(toolkitDto);
                } finally {
                    CefDialogUtils.closeInnerMessage(messageId);
                }
            } else {
                // Otherwise exeLaunchName names the file to launch inside the download directory;
                // nothing here catches exceptions, so they reach the caller.
                File file = resolveInDir(toolDir, toolkitDto.getExeLaunchName());
                toolkitDao.saveSoftInfo(file, toolkitDto);
                RuntimeUtils.startProgramV2(file.getAbsolutePath());
                toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(),
                        () -> JfxCefUtils.dispatchEvent(new CustomEvent().setEvent(SYNC_TOOLKIT_DATA).setModule(TOOLKIT))
                );
            }
        }
    }

    /**
     * Deletes the downloaded file so the next attempt fetches it fresh, then dispatches "reload"
     * to refresh the toolkit view.
     */
    private void showMessageAndDealError(ToolkitDto.Toolkit toolkitDto) {
        CefDialogUtils.showInnerAlert("错误", INSTALL_ERROR + "\n请重新下载工具！", "error");
        FileUtils.deleteQuietly(resolveInDir(toolDir, toolkitDto.getToolName()));
        JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("reload").setModule(TOOLKIT));
    }

    /**
     * Both paths are made absolute and normalized before comparing, so ".." segments are already
     * resolved.
     */
    private static File resolveInDir(File baseDir, String name) {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        // Rejects escapes and the base itself: with base D:\dl, "..\x.exe" normalizes to D:\x.exe,
        // outside the base, and "." normalizes to D:\dl, equal to the base; both throw
        // IllegalArgumentException.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return target.toFile();
    }

    /**
     * 解压Zip并启动程序
     */
    protected void unZipAndStart(ToolkitDto.Toolkit toolkitDto) throws Exception {
        File downloadFile = resolveInDir(toolDir, toolkitDto.getToolName());
        // Extracts into the download directory itself, then removes the archive so only the
        // unpacked files remain.
        ZipUtils.unZip(downloadFile, toolDir.getAbsolutePath());
        Files.deleteIfExists(downloadFile.toPath());
        // Expects the archive to hold a top-level folder named after it without the last suffix:
        // "abc.zip" gives lastIndexOf 3, so the folder is toolDir/abc.
        int subIndex = toolkitDto.getToolName().lastIndexOf(".");
        String dirName = toolkitDto.getToolName().substring(0, subIndex);
        File dir = resolveInDir(toolDir, dirName);
        // A missing folder or exe throws FileNotFoundException, which install's generic catch only
        // logs, without deleting anything.
        if (!dir.exists() || !dir.isDirectory()) {
            throw new FileNotFoundException(dir.getAbsolutePath());
        }
        File exeFile = resolveInDir(dir, toolkitDto.getExeLaunchName());
        if (!exeFile.exists() || !exeFile.isFile()) {
            throw new FileNotFoundException(exeFile.getAbsolutePath());
        }
        // The program is started before its path is saved, so if saving fails the program still
        // runs.
        RuntimeUtils.startProgram(exeFile.getAbsolutePath());
        toolkitDao.saveSoftInfo(exeFile, toolkitDto);
    }

    /**
     * un7z解压 且运行
     *
     * @param toolkitDto 工具对象
     */
    private void un7zAndStart(ToolkitDto.Toolkit toolkitDto) throws IOException {
        File file = resolveInDir(toolDir, toolkitDto.getToolName());
        try {
            unZip7z(file, toolkitDto.getToolId());
            FileUtils.deleteQuietly(file);
            // Unlike the zip path, the folder is named by toolId, not by the archive: toolId "t1"
            // launches toolDir/t1/<exeLaunchName>. The exe's existence is not checked before
            // starting.
            File exeFile = resolveInDir(resolveInDir(toolDir, toolkitDto.getToolId()), toolkitDto.getExeLaunchName());
            RuntimeUtils.startProgram(exeFile.getAbsolutePath());
            toolkitDao.saveSoftInfo(exeFile, toolkitDto);
        } catch (Exception e) {
            LOGGER.error("安装失败：{}不存在", file.getAbsolutePath());
            Files.deleteIfExists(file.toPath());
            CefDialogUtils.showInnerMessage(INSTALL_ERROR, "error");
        }
    }

    /**
     * 解压7zip文件
     */
    private void unZip7z(File downLoadFile, String toolId) throws IOException {
        // The 7z contents go into a folder named by toolId; creating its parent makes sure the
        // download directory exists first.
        File un7zFile = resolveInDir(toolDir, toolId);
        Files.createDirectories(un7zFile.getParentFile().toPath());
        SevenZUtils.decompress(downLoadFile.getAbsolutePath(), un7zFile);
        // The archive is deleted here, so the quiet delete in un7zAndStart finds nothing left to
        // remove.
        Files.deleteIfExists(downLoadFile.toPath());
    }
}
