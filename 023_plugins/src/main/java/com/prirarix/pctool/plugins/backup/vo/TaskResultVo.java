/*
 * Extends TaskResult with JavaFX observable properties for display, covering log upload state,
 * latest score, upload date and progress. The table UI can bind to them through the *Property
 * accessors. The fields are transient, so Java serialization skips them. setProgress keeps the
 * numeric progress and its display text in step.
 */
package com.prirarix.pctool.plugins.backup.vo;

import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 填充脚本信息及得分
 * 
 * @see TaskResult
 */
public class TaskResultVo extends TaskResult {
    
    /**
     * Starts as an empty string, while the other string properties start as null.
     */
    private transient StringProperty logUploadState = new SimpleStringProperty("");// 日志上传状态
    
    private transient StringProperty logLatestScore = new SimpleStringProperty();// 脚本最近一次巡检得分
    
    private transient StringProperty logUploadDate = new SimpleStringProperty();// 日志上传时间
    
    private transient DoubleProperty progress = new SimpleDoubleProperty(); // 进度
    
    private transient StringProperty progressText = new SimpleStringProperty(); // 进度在UI中显示的文字
    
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
        return logLatestScore.get();
    }

    public StringProperty logLatestScoreProperty() {
        return logLatestScore;
    }

    public void setLogLatestScore(String logLatestScore) {
        this.logLatestScore.set(logLatestScore);
    }

    public String getLogUploadDate() {
        return logUploadDate.get();
    }

    public StringProperty logUploadDateProperty() {
        return logUploadDate;
    }

    public void setLogUploadDate(String logUploadDate) {
        this.logUploadDate.set(logUploadDate);
    }

    /**
     * Returns the stored fraction, not the percentage: after setProgress(50) it returns 0.5.
     */
    public double getProgress() {
        return progress.get();
    }

    /**
     * Takes a percentage from 0 to 100 and stores it as a fraction, the range progress bars bind
     * to. The text is truncated: 42.7 gives 0.427 and "42%".
     */
    public void setProgress(double progress) { // 0 ~ 100
        this.progress.set(progress/100.0);
        this.progressText.set((int)progress+"%");
    }

    public DoubleProperty progressProperty() {
        return progress;
    }

    public String getProgressText() {
        return progressText.get();
    }

    /**
     * Replaces the text independently of the value, and the next setProgress call overwrites it
     * again.
     */
    public void setProgressText(String progressText) {
        this.progressText.set(progressText);
    }

    public StringProperty progressTextProperty() {
        return progressText;
    }
}
