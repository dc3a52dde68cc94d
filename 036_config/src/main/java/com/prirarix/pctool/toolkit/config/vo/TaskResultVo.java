/*
 * Extends TaskResult with JavaFX properties for one row's log-upload state, latest score, upload
 * date and progress, each exposed through a getter, a setter and an xxxProperty() accessor.
 */
package com.prirarix.pctool.toolkit.config.vo;

import com.prirarix.pctool.toolkit.config.misc.TaskResult;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 配置收集-采集任务结果 vo
 */
public class TaskResultVo extends TaskResult {

    // 日志上传状态
    private StringProperty logUploadState = new SimpleStringProperty("");

    // 日志上传最新成绩
    private StringProperty logLatestScore = new SimpleStringProperty();

    // 日志上传日期
    private StringProperty logUploadDate = new SimpleStringProperty();

    // 进度
    private DoubleProperty progress = new SimpleDoubleProperty();

    // 进度文本
    private StringProperty progressText = new SimpleStringProperty();

    /**
     * Starts as an empty string, while the score and date properties start null.
     */
    public String getLogUploadState() {
        return logUploadState.get();
    }

    public StringProperty logUploadStateProperty() {
        return logUploadState;
    }

    public void setLogUploadState(String logUploadState) {
        this.logUploadState.set(logUploadState);
    }

    public String getLogLatestScore() {
        return this.logLatestScore.get();
    }

    public StringProperty logLatestScoreProperty() {
        return logLatestScore;
    }

    public void setLogLatestScore(String logLatestScore) {
        this.logLatestScore.set(logLatestScore);
    }

    public String getLogUploadDate() {
        return this.logUploadDate.get();
    }

    public StringProperty logUploadDateProperty() {
        return logUploadDate;
    }

    public void setLogUploadDate(String logUploadDate) {
        this.logUploadDate.set(logUploadDate);
    }

    /**
     * Returns the stored fraction, not the percent given to setProgress, so passing it back into
     * setProgress divides by 100 a second time.
     */
    public double getProgress() {
        return progress.get();
    }

    /**
     * Takes a percent, unlike TaskPackageHistoryVo, which takes a fraction: 45.7 stores 0.457 and
     * sets the text to "45%", because the cast truncates.
     */
    public void setProgress(double progress) {
        this.progress.set(progress / 100.0);
        this.progressText.set((int) progress + "%");
    }

    public DoubleProperty progressProperty() {
        return progress;
    }

    public String getProgressText() {
        return this.progressText.get();
    }

    /**
     * Sets only the text; progress is left unchanged.
     */
    public void setProgressText(String progressText) {
        this.progressText.set(progressText);
    }

    public StringProperty progressTextProperty() {
        return progressText;
    }

}
