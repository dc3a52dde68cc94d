/*
 * Mutable holder for upload status: a flag, an int score and a date text, read and written through
 * plain accessors with no checks; unset fields stay false, 0 and null.
 */
package com.prirarix.pctool.inspect.dto.upload;

public class LogUploadStateDto {

    //当前是否上传
    private boolean logUploadState;
    //最新的得分
    private int logLatestScore;
    //最新时间
    private String logUploadDate;

    public boolean getLogUploadState() {
        return logUploadState;
    }

    public void setLogUploadState(boolean logUploadState) {
        this.logUploadState = logUploadState;
    }

    public int getLogLatestScore() {
        return logLatestScore;
    }

    public void setLogLatestScore(int logLatestScore) {
        this.logLatestScore = logLatestScore;
    }

    public String getLogUploadDate() {
        return logUploadDate;
    }

    /**
     * The date is kept as free text, so no format is checked here.
     */
    public void setLogUploadDate(String logUploadDate) {
        this.logUploadDate = logUploadDate;
    }
}
