package com.prirarix.pctool.common.misc.downloader;

import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskState;
import com.prirarix.pctool.common.misc.downloader.enums.DownloadTaskType;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadExceptionEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.pctool.common.misc.downloader.event.DownloadProgressEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads one url into one file over HTTP and reports through its listeners, on the
 * downloading thread: progress while reading, then either the file check (size, and the
 * server's Content-MD5 unless the type is DOWNLOAD_NORMAL), the cancel, or the failure. Each run
 * ends in exactly one of those three.
 */
public class DownloadTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadTask.class);

    private static final int MB = 1024 * 1024;

    @Getter
    @Setter
    private String url;

    @Getter
    @Setter
    private File file;

    @Getter
    @Setter
    private volatile DownloadTaskState state = DownloadTaskState.STANDBY;

    @Getter
    @Setter
    private DownloadTaskType downloadTaskType;

    @Getter
    private volatile boolean canceled = false;

    private final List<DownloadProgressEventListener> progressListeners = new CopyOnWriteArrayList<>();

    private final List<DownloadCancelledEventListener> cancelledListeners = new CopyOnWriteArrayList<>();

    private final List<DownloadExceptionEventListener> exceptionListeners = new CopyOnWriteArrayList<>();

    private final List<DownloadFileCheckedEventListener> fileCheckedListeners = new CopyOnWriteArrayList<>();

    public DownloadTask() {
    }

    public DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!canceled) {
                state = DownloadTaskState.DOWNLOADING;
            }
        }
        if (canceled) {
            fireCancelledEvent();
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                fail(DownloadTaskState.FILENOTFOUND, null);
                return;
            }
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                fail(DownloadTaskState.ABORTED, new IOException("HTTP " + code));
                return;
            }
            long total = connection.getContentLengthLong();
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                int n;
                while (!canceled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    long before = received;
                    received += n;
                    if (total > 0) {
                        int progress = (int) (received * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            fireProgressEvent(progress, file.getName());
                        }
                    } else if (received / MB != before / MB) {
                        fireProgressEvent((int) received, "-");
                    }
                }
            }
            if (canceled) {
                fireCancelledEvent();
                return;
            }
            if (lastProgress != 100) {
                // Without a size no percentage was sent; waiters still need to see 100.
                fireProgressEvent(100, file.getName());
            }
            boolean integral = checkFile(total, connection.getHeaderField("Content-MD5"));
            setState(integral ? DownloadTaskState.DOWNLOADED : DownloadTaskState.ABORTED);
            fireFileCheckedEvent(integral);
        } catch (IOException e) {
            if (canceled) {
                fireCancelledEvent();
            } else if (e instanceof UnknownHostException || e instanceof ConnectException
                    || e instanceof NoRouteToHostException || e instanceof SocketTimeoutException) {
                fail(DownloadTaskState.NOTNETWORK, e);
            } else {
                fail(DownloadTaskState.ABORTED, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean checkFile(long total, String serverMd5) throws IOException {
        if (total > 0 && file.length() != total) {
            return false;
        }
        if (downloadTaskType != DownloadTaskType.DOWNLOAD_NORMAL && serverMd5 != null) {
            try (InputStream in = new FileInputStream(file)) {
                return serverMd5.equalsIgnoreCase(DigestUtils.md5Hex(in));
            }
        }
        return true;
    }

    private void fail(DownloadTaskState failState, Exception e) {
        LOGGER.error("下载失败：{} {}", url, failState, e);
        setState(failState);
        fileExceptionEvent(this);
    }

    /**
     * Stops the task. A task not started yet reports its cancel at once; a running one stops at
     * its next read and reports it then.
     */
    public void cancel() {
        boolean notStarted;
        synchronized (this) {
            canceled = true;
            notStarted = state == DownloadTaskState.STANDBY;
            if (state == DownloadTaskState.DOWNLOADING) {
                state = DownloadTaskState.CANCELLING;
            }
        }
        if (notStarted) {
            fireCancelledEvent();
        }
    }

    /**
     * Sets the state CANCELLED and tells the listeners, once per task.
     */
    protected void fireCancelledEvent() {
        synchronized (this) {
            if (state == DownloadTaskState.CANCELLED) {
                return;
            }
            state = DownloadTaskState.CANCELLED;
        }
        DownloadCancelledEvent event = new DownloadCancelledEvent(this);
        cancelledListeners.forEach(listener -> listener.handle(event));
    }

    /**
     * Tells the exception listeners that the task failed; the state says why.
     */
    protected void fileExceptionEvent(DownloadTask downloadTask) {
        DownloadExceptionEvent event = new DownloadExceptionEvent(downloadTask);
        exceptionListeners.forEach(listener -> listener.handle(event));
    }

    private void fireProgressEvent(int progress, String message) {
        DownloadProgressEvent event = new DownloadProgressEvent(this, progress, message);
        progressListeners.forEach(listener -> listener.handle(event));
    }

    private void fireFileCheckedEvent(boolean integral) {
        DownloadFileCheckedEvent event = new DownloadFileCheckedEvent(this, integral);
        fileCheckedListeners.forEach(listener -> listener.handle(event));
    }

    public void addDownloadProgressEventListener(DownloadProgressEventListener listener) {
        progressListeners.add(listener);
    }

    public void addDownloadCancelledEventListener(DownloadCancelledEventListener listener) {
        cancelledListeners.add(listener);
    }

    public void addDownloadExceptionEventListener(DownloadExceptionEventListener listener) {
        exceptionListeners.add(listener);
    }

    public void addDownloadFileCheckedEventListener(DownloadFileCheckedEventListener listener) {
        fileCheckedListeners.add(listener);
    }
}
