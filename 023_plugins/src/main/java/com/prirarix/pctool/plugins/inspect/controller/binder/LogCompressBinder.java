package com.prirarix.pctool.plugins.inspect.controller.binder;

import com.prirarix.pctool.crt.utils.CompressUtil;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.controller.jshandler.InspectPageJsHandler;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.service.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务包的压缩日志（compress-file.vue）：为任务包中每个设备生成 .logx 日志，再把它们压缩为
 * 任务包目录下 compress/&lt;任务包id&gt;.zip；进度和结果以 "compress" 事件发给页面。压缩结束或窗口关闭时
 * 解除 {@link InspectPageJsHandler#isRun} 的运行标记。
 */
public class LogCompressBinder extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCompressBinder.class);

    private static final String MODULE_NAME = "compress";

    private final String packageId;

    private final LogService logService;

    /**
     * 压缩包所在目录（任务包目录下的 compress）
     */
    private final File compressDir;

    @Inject
    private TaskResultDao taskResultDao;

    @Inject
    private CustomerDao customerDao;

    private volatile boolean cancel = false;

    public LogCompressBinder(String packageId, LogService logService, File compressDir) {
        this.packageId = packageId;
        this.logService = logService;
        this.compressDir = compressDir;
    }

    public void setDialog(CefDialog dialog) {
        setCurrentWindow(dialog);
        dialog.addWindowDestroyEventHandler(event -> {
            cancel = true;
            InspectPageJsHandler.isRun = false;
        });
    }

    /**
     * 开始压缩（后台执行）
     */
    @CefMethod
    public void startCompress() {
        cancel = false;
        ThreadUtils.run(() -> {
            try {
                File zip = compress();
                dispatch("compressDone", zip == null ? null : zip.getAbsolutePath());
            } catch (Exception e) {
                LOGGER.error(InspectNLSMessage.inspect_log_creation_failed, e);
                dispatch("compressFailed", e.getMessage());
            } finally {
                InspectPageJsHandler.isRun = false;
            }
        });
    }

    /**
     * 生成日志并压缩，取消时返回 null
     */
    public File compress() throws IOException {
        List<TaskResult> taskResults = taskResultDao.listTask(packageId);
        int total = taskResults.size();
        Customer customer = null;
        File logs = new File(compressDir.getParentFile(), "compress-logs");
        Files.createDirectories(logs.toPath());
        int current = 0;
        for (TaskResult taskResult : taskResults) {
            if (cancel) {
                return null;
            }
            if (customer == null) {
                customer = customerDao.getById(taskResult.getCustomerId());
            }
            Path log = logService.createLogSingleTaskPath(customer, taskResult, true, "logs", "task-package");
            if (log != null) {
                Files.copy(log, logs.toPath().resolve(log.getFileName()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            progress(++current, total);
        }
        if (cancel) {
            return null;
        }
        Files.createDirectories(compressDir.toPath());
        File zip = new File(compressDir, packageId + ".zip");
        CompressUtil.compressDir(logs, zip);
        org.apache.commons.io.FileUtils.deleteQuietly(logs);
        return zip;
    }

    private void progress(int current, int total) {
        Map<String, Object> detail = new HashMap<>(3);
        detail.put("current", current);
        detail.put("total", total);
        detail.put("message", InspectNLSMessage.inspect_logs_generated_count + current + "/" + total);
        dispatch("progress", detail);
    }

    private void dispatch(String event, Object detail) {
        CefDialog dialog = getCurrentWindow();
        if (dialog != null) {
            JfxCefUtils.dispatchEvent(dialog, new CustomEvent(MODULE_NAME, event, detail));
        }
    }

    /**
     * 取消压缩
     */
    @CefMethod
    public void cancel() {
        cancel = true;
    }

    /**
     * 打开压缩包所在目录
     */
    @CefMethod
    public void openCompressDir() {
        RuntimeUtils.openDir(compressDir);
    }
}
