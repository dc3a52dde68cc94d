/*
 * Carries one progress update: a message, a percentage, and the current and total counts. The
 * batch executor's monitor builds it with the message as completed/total and the progress as the
 * rounded percentage.
 */
package com.prirarix.pctool.plugins.device.misc;

/**
 * 登录进度事件
 *
 */
public class ProgressEvent {
    private String msg;
    private int progress;
    private long current;
    private long total;

    /**
     * Leaves current and total at 0, for callers that report only a message and a percentage.
     */
    public ProgressEvent(String msg, int progress) {
        this.msg = msg;
        this.progress = progress;
    }

    public ProgressEvent(String msg, int progress, long current, long total) {
        this.msg = msg;
        this.progress = progress;
        this.current = current;
        this.total = total;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getProgress() {
        return this.progress;
    }

    public long getCurrent() {
        return this.current;
    }

    public long getTotal() {
        return this.total;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
