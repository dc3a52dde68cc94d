/*
 * Keeps one process-wide registry of download tasks keyed by tool id and starts each task through
 * ThreadUtils.run.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.toolkit.task.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DownloadManageService {

    public final static DownloadManageService INSTANCE = new DownloadManageService();

    /**
     * A second task registered under the same tool id replaces the earlier entry.
     */
    private final Map<String, DownloadTask> taskMap = new ConcurrentHashMap<>();

    private DownloadManageService() {
    }

    public void runTask(DownloadTask downloadTask) {
        taskMap.put(downloadTask.getToolkitDto().getToolId(), downloadTask);
        ThreadUtils.run(downloadTask);
    }

    /**
     * The callback runs in finally, so it fires even when the task throws, on the same thread as
     * the task.
     */
    public void runTask(DownloadTask downloadTask, Consumer<DownloadTask> callback) {
        taskMap.put(downloadTask.getToolkitDto().getToolId(), downloadTask);
        ThreadUtils.run(() -> {
            try {
                downloadTask.run();
            } finally {
                callback.accept(downloadTask);
            }
        });
    }

    /**
     * Removal goes by tool id only, so it also removes a different task instance registered under
     * the same id.
     */
    public void removeTask(DownloadTask downloadTask) {
        DownloadTask task = taskMap.get(downloadTask.getToolkitDto().getToolId());
        if (task != null) {
            taskMap.remove(downloadTask.getToolkitDto().getToolId());
        }
    }

    public DownloadTask getTask(String toolId) {
        return taskMap.get(toolId);
    }
}
