/*
 * A single-file download that also carries a file id, which is not passed to the parent; getFileId
 * hands it back to whoever holds the task.
 */
package com.prirarix.pctool.plugins.inspect.task;

import com.prirarix.pctool.common.runnable.SingleFileDownloadTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualityInspectSingleDownloadTask extends SingleFileDownloadTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualityInspectSingleDownloadTask.class);

    private final String fileId;

    public QualityInspectSingleDownloadTask(String fileId, String url, File savePath) {
        super(url, savePath);
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }
}
