/*
 * Adds the log upload state, latest score and upload date to TaskResult as plain strings, without
 * the JavaFX properties that TaskResultVo uses for the same values. The upload state starts as the
 * same placeholder text, and the other two start as null.
 */
package com.prirarix.pctool.inspect.dto.upload;

import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;

public class DeviceUploadStateDto extends TaskResult {
    private String logUploadState = "获取中...";
    private String logLatestScore;
    private String logUploadDate;

    public String getLogUploadState() {
        return logUploadState;
    }

    public void setLogUploadState(String logUploadState) {
        this.logUploadState = logUploadState;
    }

    public String getLogLatestScore() {
        return logLatestScore;
    }

    public void setLogLatestScore(String logLatestScore) {
        this.logLatestScore = logLatestScore;
    }

    public String getLogUploadDate() {
        return logUploadDate;
    }

    public void setLogUploadDate(String logUploadDate) {
        this.logUploadDate = logUploadDate;
    }
}
