/*
 * Event signalling that all downloads have finished, carrying a CloudDownloadTask that is set
 * after construction through a setter.
 */
package com.prirarix.pctool.knowl.service.download.event;

import com.prirarix.pctool.basic.service.downloader.CloudDownloadTask;

/***
 * 所有下载完成事件
 *
 */

public class AllDownloadFinishedEvent {

    private CloudDownloadTask docDownloadTask;

    public CloudDownloadTask getDocDownloadTask() {

        return docDownloadTask;
    }

    public void setDocDownloadTask(CloudDownloadTask docDownloadTask) {

        this.docDownloadTask = docDownloadTask;
    }

}
