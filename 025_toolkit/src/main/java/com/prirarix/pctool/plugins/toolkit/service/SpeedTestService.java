/*
 * Downloads a tool's package and icon from the cloud service, unpacks the package into the
 * download directory and records the tool's launch executable in the database. It can also start a
 * program and report the local IP address. The flow runs from download, through a DownloadTask
 * whose callback calls install when the task reaches DOWNLOADED, to a background thread that runs
 * unZip(dto), which calls unZip(path) and then saveSoftInfo. After that the tool version is
 * updated and the page is told to sync. Progress and errors reach the user through CefDialogUtils
 * messages and JfxCefUtils events.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.enums.DownloadTaskState;
import com.prirarix.pctool.plugins.toolkit.i18n.ToolkitNLSMessage;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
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

/**
 * <p>
 * 测速Service
 * </p>
 *
 */
@Creatable
@Singleton
public class SpeedTestService {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeedTestService.class);
    /**
     * 工具dao
     */
    @Inject
    private ToolkitDao toolkitDao;
    /**
     * 安装包下载路径
     */
    private final File toolDir = ToolkitPathUtilsEx.getDownloadDir();
    /**
     * 压缩失败
     */
    private static final String COMPRESS_ERROR = ToolkitNLSMessage.toolkit_speed_test_unzip_failed;
    /**
     * 安装失败
     */
    private static final String INSTALL_ERROR = ToolkitNLSMessage.toolkit_speed_test_unzip_failed;
    /**
     * 耗时时间长提示
     */
    private static final String TO_LONG_TIME_MSG = ToolkitNLSMessage.toolkit_speed_test_long_duration;
    /**
     * 工具描述dao
     */
    @Inject
    private ToolkitDescDao toolkitDescDao;

    /**
     * runBat
     *
     * @param programPath programPath
     */
    public boolean runBat(String programPath) {
        // If programPath contains no backslash, lastIndexOf returns -1 and substring throws; that
        // exception is caught below and the method returns false.
        try {
            // 获取到路径
            String path = programPath.substring(0, programPath.lastIndexOf("\\")).replace("\\", "\\\\");

            // 定义命令行命令
            List<String> commands = new ArrayList<>();
            // The command list holds only the program path, so the program starts with no
            // arguments.
            commands.add(programPath);
            // 创建ProcessBuilder对象
            ProcessBuilder builder = new ProcessBuilder(commands);
            builder.redirectErrorStream(true); // 重定向错误流到普通输出流
            builder.directory(new File(path));
            // 启动进程
            builder.start();
            // Returns true as soon as the process has started; this method does not wait for it or
            // read its output or exit code.
            return true;
        } catch (Exception e) {
            LOGGER.error(ToolkitNLSMessage.toolkit_speed_test_service_start_failed, e);
            return false;
        }
    }

    /**
     * Builds the icon URL from the base URL, a fixed path and the icon file name, replaces any old
     * copy under the relative workspace folder, then stores the file's absolute path for the tool.
     * Failures are only logged, so the package download still goes ahead.
     */
    private void downloadToolIcon(ToolkitDto.Toolkit toolkitDto) {
        try {
            String url = CharSequenceUtil.format("{}{}{}", Constants.BASE_URL, "/anno/api/tk/toolkit-icon/",
                    toolkitDto.getToolIcon());
            File file = new File("workspace/public/download/toolIcon/" + toolkitDto.getToolIcon());
            FileUtils.deleteQuietly(file);
            PctoolCloudHttpUtils.download(url, null, file);
            toolkitDescDao.updateIconPathByToolId(toolkitDto.getToolId(), FileUtil.getAbsolutePath(file));
        } catch (Exception e) {
            LOGGER.error(ToolkitNLSMessage.toolkit_speed_test_update_icon_failed, e);
        }
    }

    /**
     * 下载
     *
     * @param toolkitDto 对象数据
     */
    public void download(ToolkitDto.Toolkit toolkitDto) {
        // 展示下载信息
        CefDialogUtils.showInnerMessage(ToolkitNLSMessage.toolkit_speed_test_downloading, "info");
        // 下载路径
        File tool = new File(toolDir, toolkitDto.getToolName());

        String url = toolkitDto.getDownloadUrl();
        // The icon is fetched before the URL check, so it is downloaded even when the package URL
        // is missing.
        downloadToolIcon(toolkitDto);
        if (url == null) {
            CefDialogUtils.showInnerMessage(ToolkitNLSMessage.toolkit_speed_test_download_url_fetch_failed, "error");
            return;
        }

        // 安装包下载
        DownloadTask downloadTask = new DownloadTask(url, tool, toolkitDto, task -> {
            // Only the DOWNLOADED state triggers install; a task ending in any other state does
            // nothing more here.
            if (task.getState() == DownloadTaskState.DOWNLOADED) {
                install(toolkitDto);
            }
        });
        // The task is handed to the shared download manager, so download returns without waiting
        // for the transfer.
        DownloadManageService.INSTANCE.runTask(downloadTask);
    }

    /**
     * 安装，解压缩。导入数据库
     *
     * @param toolkitDto 对象数据
     */
    public void install(ToolkitDto.Toolkit toolkitDto) {
        // The returned id is kept so the finally block can close this message whatever the
        // outcome.
        String messageId = CefDialogUtils.showInnerMessage(ToolkitNLSMessage.toolkit_speed_test_unzipping + toolkitDto.getToolTitle() + TO_LONG_TIME_MSG, "info", 0);
        // Unpacking and the database work run on a background thread, so install returns
        // immediately.
        ThreadUtils.run(() -> {
            try {
                // 解压
                unZip(toolkitDto);
                // The version update and the syncToolkitData event happen only when unZip finished
                // without throwing.
                toolkitDescDao.updateToolVersionByToolId(toolkitDto.getToolId(), () ->
                        // 通知页面同步工具数据
                        JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("syncToolkitData").setModule("toolkit"))
                );
            } catch (ZipException zipException) {
                // Reached when unZip(path) failed and returned an empty string. The archive is
                // deleted so the next attempt downloads it again, and a reload event refreshes the
                // page.
                LOGGER.error(COMPRESS_ERROR, zipException);
                CefDialogUtils.showInnerAlert(ToolkitNLSMessage.toolkit_speed_test_error, (INSTALL_ERROR + ToolkitNLSMessage.toolkit_speed_test_redownload_tool), "error");
                FileUtils.deleteQuietly(new File(toolDir, toolkitDto.getToolName()));
                // 通知页面重新加载
                JfxCefUtils.dispatchEvent(new CustomEvent().setEvent("reload").setModule("toolkit"));
            } catch (Exception e) {
                // Other failures, such as a missing folder or executable, are only logged, with no
                // alert to the user.
                LOGGER.error(COMPRESS_ERROR, e);
            } finally {
                CefDialogUtils.closeInnerMessage(messageId);
            }
        });
    }

    /**
     * unzip
     *
     * @param toolkitDto 工具数据
     */
    private void unZip(ToolkitDto.Toolkit toolkitDto) throws IOException {
        // 解压
        File downloadFile = new File(toolDir, toolkitDto.getToolName());
        // The path overload returns "" on any IOException, including an unreadable archive. That
        // result is turned into a ZipException so install takes its re-download branch.
        if (this.unZip(downloadFile.getAbsolutePath()).isEmpty()) {
            throw new ZipException(COMPRESS_ERROR + downloadFile.getAbsolutePath());
        }
        // 解压完删除文件
        Files.deleteIfExists(downloadFile.toPath());

        //工具名称前缀
        int subIndex = toolkitDto.getToolName().lastIndexOf(".");
        // The folder name is the tool name without its last extension, e.g. "tool.zip" gives
        // "tool", which matches the folder unZip(path) extracted into.
        String dirName = toolkitDto.getToolName().substring(0, subIndex);

        // 判断文件夹是否存在并且是否为文件夹
        File dir = new File(toolDir, dirName);
        // The archive has already been deleted at this point, so a failure in these checks leaves
        // no archive to unpack again.
        if (!dir.exists() || !dir.isDirectory()) {
            throw new FileNotFoundException(dir.getAbsolutePath());
        }

        //判断 启动工具名称 是否存在 并 是否为文件
        File exeFile = new File(dir.getAbsolutePath(), toolkitDto.getExeLaunchName());
        // The launch executable must be a regular file directly inside the extracted folder, named
        // by exeLaunchName.
        if (!exeFile.exists() || !exeFile.isFile()) {
            throw new FileNotFoundException(exeFile.getAbsolutePath());
        }

        //将工具信息存入数据库
        toolkitDao.saveSoftInfo(exeFile, toolkitDto);
    }

    /**
     * 解压zip
     *
     * @param path zip文件路径
     * @return 解压目录，失败时为空字符串
     */
    private String unZip(String path) {
        // A 10240-byte buffer, used both for reads and as the BufferedOutputStream size.
        int buffer = 2048 * 5;
        File file = null;
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        // Target folder is the archive path minus its extension plus a separator, e.g. dl\tool.zip
        // gives dl\tool\. mkdir creates only that last level.
        String targetPath = path.substring(0, path.lastIndexOf(".")) + File.separator;
        if (!new File(targetPath).exists()) {
            new File(targetPath).mkdir();
        }
        int count = -1;
        // Entry names are decoded as GBK.
        try (ZipFile zipFile = new ZipFile(path, Charset.forName("GBK"))) {
            // The trailing separator makes the prefix check below match only paths inside the
            // folder, not sibling names that merely start the same way.
            String targetCanonicalPath = new File(targetPath).getCanonicalPath() + File.separator;
            Enumeration<?> entries = zipFile.entries();
            ZipEntry entry = null;
            String filename = null;
            while (entries.hasMoreElements()) {
                byte[] buf = new byte[buffer];
                entry = ((ZipEntry) entries.nextElement());
                filename = entry.getName();
                boolean ismkdir = false;
                // An entry name containing "/" sits in a subfolder, so its parent folders are
                // created before the file is written.
                if (filename.lastIndexOf("/") != -1) {
                    ismkdir = true;
                }
                filename = targetPath + filename;
                // An entry whose canonical path falls outside the target, e.g. "../x.txt", is
                // logged and skipped.
                if (!new File(filename).getCanonicalPath().startsWith(targetCanonicalPath)) {
                    LOGGER.error("Zip entry outside of target directory: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    file = new File(filename);
                    file.mkdirs();
                    continue;
                } else {
                    file = new File(filename);
                    if (!file.exists()) {
                        if (ismkdir) {
                            // Parent folders come from cutting the full name at its last "/", e.g.
                            // entry "a/b/c.txt" creates target + "a/b".
                            new File(filename.substring(0, filename.lastIndexOf("/"))).mkdirs();
                        }
                    }
                    if (file.createNewFile()) {
                        LOGGER.error(ToolkitNLSMessage.toolkit_speed_test_file_creation_failed + filename);
                    }
                }

                is = zipFile.getInputStream(entry);
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos, buffer);
                while ((count = is.read(buf)) > -1) {
                    bos.write(buf, 0, count);
                }
                bos.flush();
                bos.close();
                fos.close();
                is.close();
            }
            // Returned only after every entry is processed; an IOException prints its stack trace
            // and falls through to return "".
            return targetPath;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
        }
        return "";
    }

    /**
     * 获取当前ip地址
     *
     * @return 当前ip
     */
    public String getLocalIpAddress() {
        // Delegates to getLocalHostName, which in fact returns the host's IP address, not its
        // name.
        return getLocalHostName();
    }

    /**
     * 获得当前ip
     *
     * @return 当前ip
     */
    public String getLocalHostName() {
        String hostName;
        try {
            // Returns the address of the local host; if that lookup throws, the result is an empty
            // string, and both cases are logged.
            InetAddress addr = InetAddress.getLocalHost();
            hostName = addr.getHostAddress();
        } catch (Exception ex) {
            hostName = "";
        }
        LOGGER.info(ToolkitNLSMessage.toolkit_speed_test_fetch_local_ip + hostName);
        return hostName;
    }
}
