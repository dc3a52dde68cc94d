package com.prirarix.pctool.common.misc.downloader.event;

import com.prirarix.pctool.common.misc.downloader.DownloadTask;

import java.util.EventObject;

/**
 * A download task failed; its state tells why (FILENOTFOUND, NOTNETWORK or ABORTED).
 */
public class DownloadExceptionEvent extends EventObject {

    private static final long serialVersionUID = 5712038825410923L;

    public DownloadExceptionEvent(DownloadTask downloadTask) {
        super(downloadTask);
    }

    public DownloadTask getDownloadTask() {
        return (DownloadTask) getSource();
    }
}
