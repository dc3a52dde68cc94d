package com.prirarix.pctool.common.misc.downloader.event;

import java.util.EventObject;

/**
 * Progress of a download task. With a known file size progress is a percentage (0-100) and the
 * message is the file name; when the server gives no size the message is "-" and progress is the
 * number of bytes received so far.
 */
public class DownloadProgressEvent extends EventObject {

    private static final long serialVersionUID = 3127723841150236L;

    private final int progress;

    private final String message;

    public DownloadProgressEvent(Object source, int progress, String message) {
        super(source);
        this.progress = progress;
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }
}
