/*
 * Serves as the base for the methods a web page's script calls. It opens links in the system
 * browser, finds and reveals local documents, downloads files through the shared DownloadManager
 * behind a progress dialog, and forwards page statistics to StatService. Each file operation maps
 * a document name to a local file through the subclass's getDestFile. The download dialog uses
 * loader, so setLoader must run before download. The collect methods dereference statService, so
 * setStatService must run before them.
 */
package com.prirarix.pctool.basic.ui.component.webview;

import com.prirarix.pctool.common.misc.downloader.DownloadManager;
import com.prirarix.pctool.common.misc.downloader.DownloadTask;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEventListener;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.DownloadUtils;
import cn.hutool.core.net.URLEncoder;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.stage.Modality;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 功能：JS交互中的自定义函数，供HTML页面自定义使用
 * 为了实现JS上下文对象自定义函数, {@link BaseWebViewContextParams}是对Java自定义参数传递给HTML中对应的JS文件
 * </p>
 *
 */
public abstract class BaseWebViewContextFunction {

    public Logger LOGGER = LoggerFactory.getLogger(BaseWebViewContextFunction.class);

    /**
     * Matches a tab or a run of two or more whitespace characters; openDocLocation uses a match to
     * choose between opening the parent folder and selecting the file.
     */
    public Pattern pattern = Pattern.compile("\\s{2,}|\t");

    public FXMLLoader loader;
    // 前置统计信息
    public StatService statService;

    /**
     * 打开外部链接的通用方法
     *
     * @param webUrl
     */
    public void openBrowerByUrl(String webUrl) {
        try {
            if(!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) {
                webUrl = "http://" + webUrl;
            }

            String encodeUrl = URLEncoder.DEFAULT.encode(webUrl, Charset.forName("utf-8"));
            DesktopUtils.browse(new URI(encodeUrl));
        } catch (Exception e) {
            LOGGER.error("打开外部网页{}失败", webUrl, e);
        }
    }

    /**
     * 基于文件名和地址验证相关文件是否存在，存在返回true，否则返回false
     *
     * @param fileName 文件名称
     * @return 字符串true/false
     */
    public String checkDocExist(String fileName) {
        // Returns the strings "true" or "false" rather than a boolean, so the page script gets a
        // text value.
        File file = new File(getDestFile(fileName).getPath());
        if (file.exists() && file.isFile()) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * 获取文件在本次存储目录下的文件夹
     * @param fileName
     */
    public abstract File getDestFile(String fileName);

    /**
     * 打开文档和所在目录
     *
     * @param docName 文档名称
     */
    public void openDocLocation(String docName) {
        File destDir = getDestFile(docName);

        // Does nothing when the file is missing.
        if (destDir.exists()) {
            Matcher matcher = pattern.matcher(docName);

            // A name holding a tab or a run of spaces opens only the parent folder; any other name
            // opens the folder with the file selected.
            if (matcher.find()) {
                RuntimeUtils.openDir(destDir.getParentFile());
            } else {
                RuntimeUtils.openDirAndSelect(destDir);
            }
        }
    }

    /**
     * Looks the task up by the same document name that download derives, and removes it from the
     * shared manager.
     */
    public void cancelDownload(String docName) {
        DownloadTask downloadTask = DownloadManager.getInstance().getTask(docName);
        DownloadManager.getInstance().removeTask(downloadTask);
    }

    public void download(String url, String fileName) {
        String realUrl = "";
        try {
            realUrl = DownloadUtils.getRedirectUrl(url);
            if (realUrl.startsWith("//")) {
                realUrl = "https:" + realUrl;
            }
        } catch (IOException e) {
            // 快搜下载url不需要重定向
            LOGGER.info("快搜下载url不需要重定向：" + url);
        }

        // An IOException above leaves realUrl empty, so the original url is used.
        String redirectUrl = StringUtils.isBlank(realUrl) ? url : realUrl;

        // Without a given name, the name comes from the URL. baseName then strips any directory
        // part, and that name keys both the destination file and cancelDownload.
        if (StringUtilsExt.isBlank(fileName)) {
            fileName = getFileNameByUrl(redirectUrl);
        }

        String docName = baseName(fileName);
        File destFile = getDestFile(docName);

        // An existing file is not downloaded again; its location is revealed instead.
        if (destFile.exists() && destFile.isFile()) {
            // 文件已存在则直接打开
            openDocLocation(docName);
        } else {
            Task<Void> task = new Task<Void>() {
                // Shared between the listener callbacks and the polling loop in call(): the loop
                // stops at 100 percent, on failure or on cancel.
                int completeCount = 0;
                boolean isFailed = false;

                @Override
                protected Void call() throws Exception {
                    updateProgress(0, 100);

                    DownloadTask downloadTask = new DownloadTask(redirectUrl,
                            destFile);

                    downloadTask.setDownloadTaskType(DownloadTaskType.DOWNLOAD_NORMAL);
                    downloadTask.addDownloadProgressEventListener(new DownloadProgressEventListener() {
                        @Override
                        public void handle(DownloadProgressEvent downloadProgressEvent) {
                            // 消息为"-"时无总进度，只显示已下载的大小
                            if (!"-".equals(downloadProgressEvent.getMessage())) {
                                completeCount = downloadProgressEvent.getProgress();
                                Platform.runLater(() -> updateProgress(downloadProgressEvent.getProgress(), 100));
                            }
                            else {
                                Platform.runLater(() -> updateMessage("已下载文件大小： " +
                                        (downloadProgressEvent.getProgress() / 1024 / 1024) + "MB"));
                            }
                        }
                    });
                    downloadTask.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {
                        @Override
                        public void handle(DownloadCancelledEvent downloadCancelledEvent) {
                            // Removes a partly written file when the download is cancelled.
                            if (destFile.exists()) {
                                // 如果已经编写好文件则删除
                                destFile.delete();
                            }
                        }
                    });
                    downloadTask.addDownloadExceptionEventListener(new DownloadExceptionEventListener() {
                        @Override
                        public void handle(DownloadExceptionEvent downloadExceptionEvent) {
                            // Routes a download error to failed() on the FX thread, which sets
                            // isFailed so the polling loop ends.
                            Platform.runLater(() -> failed());
                        }
                    });
                    DownloadManager.getInstance().addTask(downloadTask);

                    // Polls every 500 ms instead of blocking on the download.
                    do {
                        Thread.sleep(500);
                    } while (!isCancelled() && !isFailed && completeCount < 100);

                    return null;
                }

                @Override
                protected void succeeded() {
                    // Skips the completion dialog when an error event has already run failed().
                    if (!isFailed) {
                        super.succeeded();
                        Platform.runLater(() -> DialogUtils.confirmWithCallback("提示", "下载完成",
                        "打开文件位置", (dialog) -> {
                                    openDocLocation(docName);
                                    dialog.close();
                                }));
                    }
                }

                @Override
                protected void cancelled() {
                    super.cancelled();
                    // Removes the download from the manager under the same document name.
                    cancelDownload(docName);
                    updateMessage("取消中...");
                }

                @Override
                protected void failed() {
                    super.failed();
                    isFailed = true;
                    DialogUtils.info("下载失败");
                }
            };

            // Shows the dialog and starts the task on the FX thread, so the dialog is bound to the
            // task before it runs.
            Platform.runLater(() -> {
                DialogUtils.progress("文件下载进度", loader, task, Modality.NONE);
                ThreadUtils.run(task);
            });
        }
    }

    private static String baseName(String name) {
        // Takes the text after the last '/' or '\'; with neither, the index is -1 and the whole
        // name is returned.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    public String getFileNameByUrl(String redirectUrl) {
        String fileName = "";
        try {
            fileName = URLDecoder.decode(redirectUrl, Charsets.UTF_8.name());
            int index = fileName.lastIndexOf(".");

            int last = fileName.indexOf("/", index);
            int first = fileName.lastIndexOf("/", index);
            if (last == -1) {
                fileName = fileName.substring(first + 1);
            }
            else {
                fileName = fileName.substring(first + 1, last);
            }

            if (fileName.indexOf("?") >= 0) {
                fileName = fileName.substring(0, fileName.indexOf("?"));
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("快搜文件获取文件名称失败：", e);
        }

        return fileName;
    }

    public void setLoader(FXMLLoader loader) {
        this.loader = loader;
    }

    /**
     * 供前端调用，收集页面pv数据
     * @param id
     * @param data
     */
    public void collectPvData(String id, String data) {
        // The page's id and data go to StatService unchanged.
        statService.pv(id, data);
    }

    /**
     * 供前端调用，收集页面功能使用情况数据
     * @param id
     * @param data
     */
    public void collectFuncData(String id, String data) {
        statService.func(id, data);
    }

    /**
     * 供前端调用，收集页面功能使用情况数据
     * @param id
     * @param subAction
     * @param data
     */
    public void collectFuncData(String id, String subAction, String data) {
        statService.func(id, subAction, data);
    }

    public void setStatService(StatService statService) {
        this.statService = statService;
    }

    /**
     * 获取跟随系统的字体
     * @return
     */
    public String getFontFamily() {
        // Builds a new CssLoaderUtils on each call to read the system-following font family.
        CssLoaderUtils cssLoaderUtils = new CssLoaderUtils();
        return cssLoaderUtils.getFontFamily();
    }

}
