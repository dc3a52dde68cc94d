/*
 * Uploads the log of one task result, looked up by id, with progress going from 0 of 1 to 1 of 1.
 * call loads the result into a field and uploads it through the base class. succeeded later reads
 * that field to send the result id and its package id in a "refreshTaskRow" CustomEvent through
 * JfxCefUtils. call catches nothing, so an exception from the lookup or the upload ends the task
 * in failed().
 */
package com.prirarix.pctool.plugins.inspect.task;

import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLogUploadTask extends BaseLogUploadTask<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SingleLogUploadTask.class);
    private final String taskResultId;
    private final AtomicInteger failedCount = new AtomicInteger(0);
    private final Set<String> errors = new HashSet<>();
    /**
     * Set by call and read by succeeded for the package id, so succeeded relies on call having run
     * first.
     */
    private TaskResult taskResult;

    public SingleLogUploadTask(String taskResultId) {
        this.taskResultId = taskResultId;
    }

    @Override
    protected Void call() {

        taskResult = taskResultDao.getById(taskResultId);

        int currentCount = 0;
        updateTitle(InspectNLSMessage.inspect_log_upload);
        updateMessage(InspectNLSMessage.inspect_uploaded_count_zero_one);
        updateProgress(currentCount, 1);

        // Cancellation is checked once, before the only upload; after that the upload runs to
        // completion.
        if (this.isCancelled()) {
            updateMessage(InspectNLSMessage.inspect_cancelling);
            return null;
        }
        boolean uploaded = super.upload(taskResult);
        // A false return is counted as one failure with the connection error text.
        if (!uploaded) {
            failedCount.getAndIncrement();
            String strIOExceptionMsg = InspectNLSMessage.inspect_cannot_connect_to_server;
            errors.add(strIOExceptionMsg);
        }
        currentCount++;

        updateMessage(InspectNLSMessage.inspect_logs_uploaded_count + currentCount + "/" + 1);
        updateProgress(currentCount, 1);
        return null;
    }

    @Override
    protected void succeeded() {
        int failed = failedCount.get();
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        dataMap.put("taskResultId",taskResultId);
        dataMap.put("packageId",taskResult.getTaskPackageId());

        // Both branches send the same event with the same data; only the message differs.
        if (failed == 0) {
            updateMessage(InspectNLSMessage.inspect_log_upload_completed);
            JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "refreshTaskRow", dataMap));
        } else {
            updateMessage(String.format(InspectNLSMessage.inspect_log_upload_fail_msg, failed, StringUtils.join(errors, ", ")));
            JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "refreshTaskRow", dataMap));
        }
    }

    @Override
    protected void cancelled() {
        updateMessage(InspectNLSMessage.inspect_cancelling);
    }

    @Override
    protected void failed() {
        updateMessage(InspectNLSMessage.inspect_log_upload_failed);
    }
}
