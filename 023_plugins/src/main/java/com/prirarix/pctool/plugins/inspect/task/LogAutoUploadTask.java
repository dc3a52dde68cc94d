/*
 * Uploads one task result's log when its task info asks for it, then tells the embedded UI to
 * refresh that task bundle's row.
 */
package com.prirarix.pctool.plugins.inspect.task;

import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAutoUploadTask extends BaseLogUploadTask<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogAutoUploadTask.class);

    private final TaskResult taskResult;

    private final TaskInfoDTO taskInfoDTO;

    private final Consumer<Task<Void>> callbackWhenFinished;

    public LogAutoUploadTask(TaskResult taskResult, TaskInfoDTO taskInfoDTO, Consumer<Task<Void>> callbackWhenFinished) {
        this.taskResult = taskResult;
        this.taskInfoDTO = taskInfoDTO;
        this.callbackWhenFinished = callbackWhenFinished;
    }

    @Override
    protected Void call() {
        // With no task info there is nothing to upload and no bundle id to refresh, so neither
        // happens.
        if(Objects.isNull(taskInfoDTO)) {
            LOGGER.error(InspectNLSMessage.inspect_log_upload_entity_empty);
            return null;
        }

        // Only an isUpload value of 1 triggers the upload. Its boolean result is ignored, and the
        // row event below is sent either way.
        if (taskInfoDTO.getIsUpload() != null && taskInfoDTO.getIsUpload() == 1) {
            super.upload(taskResult);
        }
        JfxCefUtils.dispatchEvent(new CustomEvent(
                "inspect", "updateOneRowEvent", taskInfoDTO.getTaskBundle().getId()));
        return null;
    }

    /**
     * The row is refreshed even after a failure, but the callback runs only from succeeded().
     */
    @Override
    protected void failed() {
        JfxCefUtils.dispatchEvent(new CustomEvent(
                "inspect", "updateOneRowEvent", taskInfoDTO.getTaskBundle().getId()));
    }

    @Override
    protected void succeeded() {
        if (callbackWhenFinished != null) {
            callbackWhenFinished.accept(this);
        }
    }
}
