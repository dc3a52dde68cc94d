package com.prirarix.pctool.common.misc.downloader;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The program's download queue: a few tasks download at once, the others wait in STANDBY.
 * Tasks are known by the name of the file they write.
 */
public class DownloadManager {

    private static final int MAX_RUNNING = 3;

    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_RUNNING, runnable -> {
        Thread thread = new Thread(runnable, "pctool-download");
        thread.setDaemon(true);
        return thread;
    });

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the task; it leaves the manager when it has ended.
     */
    public void addTask(DownloadTask task) {
        String name = task.getFile().getName();
        tasks.put(name, task);
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                tasks.remove(name, task);
            }
        });
    }

    /**
     * The queued or running task writing a file of this name, or null.
     */
    public DownloadTask getTask(String fileName) {
        return tasks.get(fileName);
    }

    /**
     * Cancels the task and takes it out of the manager; null is ignored.
     */
    public void removeTask(DownloadTask task) {
        if (Objects.isNull(task)) {
            return;
        }
        tasks.remove(task.getFile().getName(), task);
        task.cancel();
    }
}
