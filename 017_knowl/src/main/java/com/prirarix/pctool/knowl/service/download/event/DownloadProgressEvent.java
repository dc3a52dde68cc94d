/*
 * Event reporting the download progress of one file; the constructor sets the progress value and
 * file name, and no method changes them afterwards.
 */
package com.prirarix.pctool.knowl.service.download.event;

/***
 * 下载进度事件
 *
 */

public class DownloadProgressEvent {

    private int progress;

    private String fileName;

    /**
     * @param progress 进度
     * @param fileName 文件名
     */
    public DownloadProgressEvent(int progress, String fileName) {

        this.progress = progress;

        this.fileName = fileName;

    }

    public int getProgress() {

        return progress;
    }

    public String getFileName() {

        return fileName;
    }

}
