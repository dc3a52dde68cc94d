/*
 * Runs the "batch_upgrade_tool" toolkit entry. It opens a dialog where the user picks an upgrade
 * mode, then passes the choice either to whichever registered handle accepts
 * "new_software_upgrade" or to the patch upgrade dialog. The chosen mode is kept in a static field
 * that the page can read back. The handle also downloads the tool's archive through
 * DownloadManageService and, once the download finishes, extracts it beside the archive and
 * deletes the archive. It then checks for the launch executable and records it through toolkitDao.
 * The foreground path does this on a worker thread with progress messages; the background path
 * does it silently.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolKitExCmdDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.enums.DownloadTaskState;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.DownloadManageService;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class UpgradeChooseTypeHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeChooseTypeHandle.class);

    @Inject
    private ToolkitDao toolkitDao;

    @Inject
    private ToolkitDescDao toolkitDescDao;

    /**
     * Resolved once per instance; every archive path and extraction folder in this class is built
     * relative to this directory.
     */
    private final File toolDir = ToolkitPathUtilsEx.getDownloadDir();

    private static final String COMPRESS_ERROR = "解压失败!";
    private static final String INSTALL_ERROR = "解压失败!";
    private static final String TO_LONG_TIME_MSG = ", 耗时较长，请耐心等待。";

    /**
     * Static, so the choice survives closing and reopening the dialog; it stays null until a valid
     * mode is picked in openDialog.
     */
    private static Integer upgradeTypeCache;

    @Override
    public boolean useful(String toolId) {
        return "batch_upgrade_tool".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // An open window is brought to the front instead of opening a second chooser; a closed or
        // absent one is replaced by a new dialog.
        if(getCurrentWindow() != null && !getCurrentWindow().isClosed()) {
            getCurrentWindow().activeWindow();
            return;
        }
        CefDialog cefDialog = CefDialogUtils.openDialog(null, false, Rect.of(1000, 600), "请选择升级模式",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/patch_upgrade/src/views/choose-upgrade-type.vue",
                this, CefDialogUtils.PARAM_DEF_WIN_BTN);
        setCurrentWindow(cefDialog);


    }

    @CefMethod
    public void openDialog(int upgradeType) {
        // The chooser is closed before either follow-up view opens, whichever mode was picked.
        requestClose();
        //新版升级模式
        if(upgradeType == 1) {
            setUpgradeTypeCache(1);
            // Takes the first handle in registration order that accepts the id; if none does,
            // nothing opens, though the cache is already set to 1.
            ToolkitService.HANDLES
                    .stream()
                    .filter(h -> h.useful("new_software_upgrade"))
                    .findFirst()
                    .ifPresent(h -> h.exec(new ToolkitDto.Toolkit()));
            return;
        }
        //补丁式升级模式
        else if(upgradeType == 2) {
            setUpgradeTypeCache(2);
            // The patch dialog is reached by a query string naming another handle's method, with
            // null arguments, rather than by a direct call.
            JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.toolkit.handle.PatchUpgradeHandle#openPatchUpgradeDialog", null);
            return;
        } else {
            // Any value other than 1 or 2 only shows an error and leaves the cached mode
            // unchanged.
            CefDialogUtils.showInnerMessage("升级类型错误，请重新选择", "error");
        }
    }

    @CefMethod
    public Integer getUpgradeType() {
        // Returns null until openDialog has stored a valid mode.
        return upgradeTypeCache;
    }

    @Override
    public void handleExtensionCommand(ToolkitDto.Toolkit toolkit, ToolKitExCmdDto cmd) {
        ToolkitHandle.super.handleExtensionCommand(toolkit, cmd);
    }

    @Override
    public boolean isNeedDownloadForUpdate() {
        return false;
    }

    @Override
    public boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {
        return false;
    }

    private void downloadToolIcon(ToolkitDto.Toolkit toolkitDto) {
        try {
            // For an icon named "a.png", this yields BASE_URL followed by
            // "/anno/api/tk/toolkit-icon/a.png".
            String url = CharSequenceUtil.format("{}{}{}", Constants.BASE_URL, "/anno/api/tk/toolkit-icon/", toolkitDto.getToolIcon());
            // The relative path resolves against the process working directory, not against
            // toolDir.
            File file = new File("workspace/public/download/toolIcon/" + toolkitDto.getToolIcon());
            // Any previous icon file is removed first so the download writes a fresh file.
            FileUtils.deleteQuietly(file);
            PctoolCloudHttpUtils.download(url, null, file);
            toolkitDescDao.updateIconPathByToolId(toolkitDto.getToolId(), FileUtil.getAbsolutePath(file));
        } catch (Exception e) {
            LOGGER.error("更新工具图标失败，原因：", e);
        }
    }

    /**
     * 工具下载
     */
    @Override
    public void download(ToolkitDto.Toolkit toolkitDto) {
        CefDialogUtils.showInnerMessage("正在下载, 请耐心等待...", "info");
        File tool = new File(toolDir, toolkitDto.getToolName());
        String url = toolkitDto.getDownloadUrl();
        // The icon is refreshed before the URL check, so it is fetched even when there is no
        // archive URL to download.
        downloadToolIcon(toolkitDto);
        if (url == null) {
            CefDialogUtils.showInnerMessage("获取下载地址失败", "error");
            return;
        }
        // The callback runs install only when the task ends in DOWNLOADED; other final states are
        // ignored.
        DownloadTask downloadTask = new DownloadTask(url, tool, toolkitDto, loadTask -> {
            if (loadTask.getState() == DownloadTaskState.DOWNLOADED) {
                install(toolkitDto);
            }
        });
        DownloadManageService.INSTANCE.runTask(downloadTask);
    }

    /**
     * A silent variant with no messages and no icon refresh. On completion it calls unZip directly
     * instead of install, so the stored version is not updated and no sync event is sent.
     */
    public void backDownload(ToolkitDto.Toolkit toolkitDto) {
        File tool = new File(toolDir, toolkitDto.getToolName());
        String url = toolkitDto.getDownloadUrl();
        if (url == null) {
            return;
        }
        DownloadTask downloadTask = new DownloadTask(url, tool, toolkitDto, loadTask -> {
            if (loadTask.getState() == DownloadTaskState.DOWNLOADED) {
                try {
                    unZip(toolkitDto);
                    LOGGER.info("批量升级工具后台自动升级完成");
                } catch (IOException e) {
                    // The checked IOException is wrapped so it can leave the download callback,
                    // which cannot throw checked exceptions.
                    throw new BusinessException(e);
                }
            }
        });
        DownloadManageService.INSTANCE.runTask(downloadTask);
    }

    /**
     * 安装.
     */
    @Override
    public void install(ToolkitDto.Toolkit toolkitDto) {
        // The returned id lets the finally block below close this progress message whatever the
        // outcome.
        String messageId = CefDialogUtils.showInnerMessage("正在解压" + toolkitDto.getToolTitle() + TO_LONG_TIME_MSG, "info", 0);
        // Extraction runs off the calling thread. The finally block always closes the progress
        // message; "解压完成" is shown only after a successful install.
        ThreadUtils.run(() -> {
            try {
                unZip(toolkitDto);
                // The version is updated before the success message; the callback then sends
                // syncToolkitData so the page reloads its data.
                toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(), () -> {
                    JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("syncToolkitData").setModule("toolkit"));
                });
                CefDialogUtils.showInnerMessage("解压完成", "info");
            } catch (ZipException zipException) {
                LOGGER.error(COMPRESS_ERROR, zipException);
                CefDialogUtils.showInnerAlert("错误", "解压失败!\n请重新下载工具！", "error");
                FileUtils.deleteQuietly(new File(toolDir, toolkitDto.getToolName()));
                JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("reload").setModule("toolkit"));
                return;
            } catch (Exception e) {
                LOGGER.error(COMPRESS_ERROR, e);
                CefDialogUtils.showInnerAlert("错误", INSTALL_ERROR, "error");
                return;
            } finally {
                CefDialogUtils.closeInnerMessage(messageId);
            }
        });
    }

    /**
     * The target folder is the archive path cut at its last dot, plus a separator. For example,
     * "D:\dl\tool.zip" extracts into "D:\dl\tool\". The name must contain a dot. Any IOException
     * returns "" instead of a path.
     */
    public static String unZip(String zipFileName) {
        int buffer = 1024 * 10;
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        String targetPath = zipFileName.substring(0, zipFileName.lastIndexOf(".")) + File.separator;
        if (!new File(targetPath).exists()) {
            // mkdir creates only the last level; its parent is the folder already holding the
            // archive.
            new File(targetPath).mkdir();
        }
        try {
            // Entry names are decoded as GBK, not UTF-8.
            try (ZipFile zipFile = new ZipFile(zipFileName, Charset.forName("GBK"))) {
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    // Each entry gets its own buffer of buffer bytes, 10 KiB.
                    byte[] buf = new byte[buffer];
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String filename = entry.getName();
                    boolean ismkdir = false;
                    // A "/" in the name means the entry lives in a subfolder, so its parent
                    // folders may need creating before the file is written.
                    if (filename.lastIndexOf("/") != -1) {
                        ismkdir = true;
                    }
                    filename = targetPath + filename;
                    // Each entry's canonical path must stay inside targetPath. A single entry
                    // outside it aborts the whole extraction, and the catch below turns that into
                    // a "" result.
                    if (!isInsideDir(new File(targetPath), new File(filename))) {
                        throw new IOException("解压路径超出目标目录：" + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        File file = new File(filename);
                        file.mkdirs();
                        continue;
                    }
                    File file = new File(filename);
                    if (!file.exists() && ismkdir) {
                        // The parent is derived by cutting at the last "/", matching the separator
                        // zip entry names use.
                        new File(filename.substring(0, filename.lastIndexOf("/"))).mkdirs();
                    }
                    // The result is false when the file already exists; the FileOutputStream below
                    // overwrites it either way.
                    boolean newFile = file.createNewFile();
                    LOGGER.info("解压文件创建结果：{}", newFile);
                    // 输入流
                    is = zipFile.getInputStream(entry);
                    fos = new FileOutputStream(file);
                    bos = new BufferedOutputStream(fos, buffer);
                    // 写入文件
                    int count;
                    // Copies until read returns -1 at the end of the entry; each read writes only
                    // the count bytes actually filled.
                    while ((count = is.read(buf)) > -1) {
                        bos.write(buf, 0, count);
                    }
                    // Streams are closed per entry on success; the finally block closes the last
                    // set again, quietly, for paths that fail mid-entry.
                    bos.flush();
                    bos.close();
                    fos.close();
                    is.close();
                }
            }
        } catch (IOException e) {
            // Every IO failure collapses to "", which unZip(Toolkit) turns into a ZipException.
            e.printStackTrace();
            return "";
        } finally {
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
        }
        return targetPath;
    }

    /**
     * Canonical paths resolve ".." segments. Adding the separator stops a sibling such as
     * "/d/tool2" from matching a base of "/d/tool", while the base itself still matches by
     * equality.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    /**
     * Expects the archive to unpack into a folder named after the tool name without its extension,
     * holding the launch executable. When extraction returns "" a ZipException is thrown before the
     * archive is deleted.
     */
    protected void unZip(ToolkitDto.Toolkit toolkitDto) throws IOException {
        File downloadFile = new File(toolDir, toolkitDto.getToolName());
        String targetPath = unZip(downloadFile.getAbsolutePath());
        if (targetPath.isEmpty()) {
            throw new ZipException(COMPRESS_ERROR + downloadFile.getAbsolutePath());
        }
        // The archive is deleted only after extraction reported success.
        Files.deleteIfExists(downloadFile.toPath());
        // Cuts at the last dot the same way the static unZip does, so "abc.zip" gives "abc", the
        // same folder the extraction wrote into.
        int subIndex = toolkitDto.getToolName().lastIndexOf(".");
        String dirName = toolkitDto.getToolName().substring(0, subIndex);
        File dir = new File(toolDir, dirName);
        if (dir.exists() && dir.isDirectory()) {
            // The executable must exist as a regular file directly under that folder before the
            // tool's software info is saved.
            File exeFile = new File(dir.getAbsolutePath(), toolkitDto.getExeLaunchName());
            if (!exeFile.exists() || !exeFile.isFile()) {
                throw new FileNotFoundException(exeFile.getAbsolutePath());
            }
            toolkitDao.saveSoftInfo(exeFile, toolkitDto);
        } else {
            throw new FileNotFoundException(dir.getAbsolutePath());
        }
    }

    /**
     * Static setter, so every instance reads and writes the same cached mode.
     */
    public static void setUpgradeTypeCache(Integer upgradeTypeCache) {
        UpgradeChooseTypeHandle.upgradeTypeCache = upgradeTypeCache;
    }
}
