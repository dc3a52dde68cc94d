/*
 * Downloads one URL to a fixed file as a JavaFX Task, reporting localized status messages and byte
 * progress. call runs on the worker thread. It hands HttpUtils.download the url, optional query
 * params and headers, a name resolver that ignores its argument and returns savePath, and a
 * progress callback. The succeeded, cancelled and failed hooks set the final message once the task
 * stops running.
 */
package com.prirarix.pctool.common.runnable;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.util.http.HttpUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

import org.apache.http.Header;

public class SingleFileDownloadTask extends Task<Void> {

    // 任务参数
    private final String url;
    private final File savePath;
    /**
     * No constructor sets this, so it stays null unless setParams is called before the task runs.
     */
    private Map<String, String> params;
    private List<Header> headers;

    public SingleFileDownloadTask(String url, File savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    public SingleFileDownloadTask(String url, File savePath, List<Header> headers) {
        this.url = url;
        this.savePath = savePath;
        this.headers = headers;

    }

    @Override
    protected Void call() throws Exception {

        updateMessage(FrameworkNLSMessage.framework_error_file_downloading);

        HttpUtils.download(
            url,
            params,
            headers,
            name -> savePath,
            (total, downloaded) -> {
                // updateProgress takes work done first and maximum second, hence downloaded before
                // total, e.g. 512 of 2048 bytes shows 25%.
                updateProgress(downloaded, total);
                // The callback returns false once cancel() has been called or the worker thread is
                // interrupted.
                return !isCancelled() && !Thread.currentThread().isInterrupted();
            }
        );

        // Void has no instances, so null is the only possible result.
        return null;

    }

    @Override
    protected void succeeded() {
        updateMessage(FrameworkNLSMessage.framework_error_file_download_success);
    }

    @Override
    protected void cancelled() {
        updateMessage(FrameworkNLSMessage.framework_error_file_download_cancel);
    }

    @Override
    protected void failed() {
        updateMessage(FrameworkNLSMessage.framework_error_file_download_fail);
    }

    public String getUrl() {
        return url;
    }

    public File getSavePath() {
        return savePath;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }
}
