/*
 * Uploads the logs of finished inspection tasks in one bundle and reports the outcome through
 * JfxCefUtils. call runs on the worker thread. It loads the bundle's task results through the
 * inherited taskResultDao, keeps the completed ones and optionally narrows them to the caller's
 * chosen tasks. It then uploads each one through the base class while updating progress and a
 * remaining-time message. Problems are recorded in shared fields instead of thrown, so succeeded
 * normally runs afterwards, reads those fields to pick the final message and fires an
 * "updateOneRowEvent" for the bundle.
 */
package com.prirarix.pctool.plugins.inspect.task;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUploadTask extends BaseLogUploadTask<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogUploadTask.class);
    private final String bundleId;

    /**
     * Optional selection of tasks to upload; when null or empty, every completed result in the
     * bundle is uploaded.
     */
    private final List<BaseTask<?, TaskInfoDTO>> handleUploadTasks;
    /**
     * Counts each failed upload, plus one for an unexpected exception; succeeded reports it as the
     * failure total.
     */
    private final AtomicInteger failedCount = new AtomicInteger(0);
    /**
     * Holds distinct error texts only, so ten failed uploads add one entry while failedCount
     * reaches ten.
     */
    private final Set<String> errors = new HashSet<>();
    /**
     * Set only when there is nothing to upload; succeeded checks it before looking at failures, so
     * this case never reports a failure count.
     */
    private final AtomicReference<String> noSuccessTaskExceptionMsg = new AtomicReference<>();
    private static final String UPLOAD_LOG_TIMES = InspectNLSMessage.inspect_logs_uploaded_count;

    public LogUploadTask(String bundleId, List<BaseTask<?, TaskInfoDTO>> handleUploadTasks) {
        this.bundleId = bundleId;
        this.handleUploadTasks = handleUploadTasks;
    }

    @Override
    protected Void call() {
        try {
            // Any exception from here to the end of the loop is caught below and turned into one
            // failure and an error text, so the task still ends in succeeded rather than failed.
            List<TaskResult> taskResults = taskResultDao.listTask(bundleId);

            if (CollectionUtils.isEmpty(taskResults)) {
                noSuccessTaskExceptionMsg.set(InspectNLSMessage.inspect_no_logs_to_upload_check_task_status);
                return null;
            }

            // 然后筛选成功的任务
            taskResults = taskResults.stream()
                    .filter(task -> Objects.equals(task.getTaskEndState(), BaseTask.State.COMPLETED))
                    .collect(Collectors.toList());

            // 如果传进来的handleTasks不为空，则判断taskResults中的taskId在handleTasks中有没有，没有就排除(传递进来的handleTasks有可能选择性上传任务日志)
            if (CollectionUtils.isNotEmpty(handleUploadTasks)){
                // Task ids are compared case-insensitively with the given tasks' ids, and a result
                // that matches none of them is dropped.
                taskResults = taskResults.stream()
                        .filter(task -> handleUploadTasks.stream()
                                .anyMatch(t -> t.getId().equalsIgnoreCase(task.getTaskId())))
                        .collect(Collectors.toList());
            }

            // 如果任务结果为空，说明没有成功的任务
            if (CollectionUtils.isEmpty(taskResults)) {
                noSuccessTaskExceptionMsg.set(InspectNLSMessage.inspect_no_logs_to_upload_check_task_status);
                return null;
            }

            int total = taskResults.size();
            int currentCount = 0;

            int minutes = 0;
            int hour = 0;

            updateTitle(InspectNLSMessage.inspect_log_upload);
            updateMessage(InspectNLSMessage.inspect_uploaded_count_zero + total);
            updateProgress(currentCount, total);

            for (TaskResult taskResult : taskResults){
                // Checked once before each upload, so an upload already under way finishes first;
                // returning here leaves the remaining results untouched.
                if (this.isCancelled()) {
                    updateMessage(InspectNLSMessage.inspect_cancelling);
                    return null;
                }
                // A false return counts as a failure but does not stop the loop, and later results
                // are still uploaded.
                boolean uploaded = super.upload(taskResult);
                if (!uploaded) {
                    failedCount.getAndIncrement();
                    String errorMsg = InspectNLSMessage.inspect_cannot_connect_to_server;
                    errors.add(errorMsg);
                }
                currentCount++;
                int count = total - currentCount;
                // 计算剩余时间
                if (count <= 30) {
                    updateMessage(UPLOAD_LOG_TIMES + currentCount + "/" + total + InspectNLSMessage.inspect_minutes_remaining_one);
                } else if ((count < 1800) && (count > 30)) {
                    // Whole minutes come from count times two divided by sixty, e.g. 100 remaining
                    // gives 200 / 60 = 3 minutes.
                    minutes = (count * 2) / 60;
                    updateMessage(UPLOAD_LOG_TIMES + currentCount + "/" + total + InspectNLSMessage.inspect_time_remaining + minutes + InspectNLSMessage.inspect_minutes);
                } else {
                    // At 1800 or more remaining, the same product is split into hours and leftover
                    // minutes, e.g. 2000 gives 4000 / 3600 = 1 hour, then 4000 - 3600 = 400 and
                    // 400 / 60 = 6 minutes.
                    hour = (count * 2) / 3600;
                    int hourTemp = (count * 2) - (hour * 3600);
                    if (hourTemp == 0) {
                        minutes = 0;
                    } else {
                        minutes = hourTemp / 60;
                    }
                    updateMessage(UPLOAD_LOG_TIMES + currentCount + "/" + total + InspectNLSMessage.inspect_time_remaining + hour + InspectNLSMessage.inspect_hours + minutes + InspectNLSMessage.inspect_minutes);
                }
                updateProgress(currentCount, total);
            }
        } catch (Exception e){
            // An exception ends the rest of the loop; results not yet uploaded are neither retried
            // nor counted one by one.
            String exceptionMsg = InspectNLSMessage.inspect_unknown_exception_during_log_upload;
            failedCount.getAndIncrement();
            errors.add(exceptionMsg);
        }
        return null;
    }

    @Override
    protected void succeeded() {
        String updateOneRowEvent = "updateOneRowEvent";
        // Every branch sends the same row event for the bundle and only the message differs;
        // progress is forced full only here because call returned before ever setting it.
        if (StringUtils.isNotBlank(noSuccessTaskExceptionMsg.get())) {
            updateProgress(1, 1);
            updateMessage(noSuccessTaskExceptionMsg.get());
            JfxCefUtils.dispatchEvent(new CustomEvent("inspect", updateOneRowEvent, bundleId));
        } else {
            int failed = failedCount.get();
            if (failed == 0) {
                updateMessage(InspectNLSMessage.inspect_log_upload_completed);
                JfxCefUtils.dispatchEvent(new CustomEvent("inspect", updateOneRowEvent, bundleId));
            } else {
                // The format receives the failure count and the distinct error texts joined with
                // commas.
                updateMessage(String.format(InspectNLSMessage.inspect_log_upload_fail_msg, failed, StringUtils.join(errors, ", ")));
                JfxCefUtils.dispatchEvent(new CustomEvent("inspect", updateOneRowEvent, bundleId));
            }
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
