/*
 * Returns the stored command text of one batch configuration task to a dialog page, reading
 * command.txt from that task's folder under the bundle's workspace.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BatchConfigTaskCommandPageBinder extends DefaultCefWindowBinder<CefDialog> {

    private final String taskIndex;
    private final String bundleId;

    public BatchConfigTaskCommandPageBinder(String bundleId, String taskIndex) {
        this.bundleId = bundleId;
        this.taskIndex = taskIndex;
    }

    /**
     * The path follows startTask0's layout, <batch config dir>/<bundleId>/tasks/<taskIndex>, where
     * taskIndex is the task's 1-based index as text. A missing file raises a BusinessException,
     * and the text is read as UTF-8.
     */
    @CefMethod
    public String getCommand() {
        Path file = Paths.get(BatchConfigConstants.getBatchConfigDir(), bundleId, "tasks", taskIndex, "command.txt");
        if (!Files.exists(file)) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_file_not_found);
        }
        return FileUtil.readUtf8String(file.toFile());
    }
}
