/*
 * Extends TaskResult with JavaFX properties for a device's log upload state, latest score, upload
 * date and progress, so a view can bind to them. Progress is given in percent but stored as a
 * fraction, and the percentage text is derived in the same call.
 */
package com.prirarix.pctool.inspect.dto;

import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TaskResultVo extends TaskResult {

    /**
     * Starts with a placeholder text rather than null, until setLogUploadState replaces it.
     */
    private StringProperty logUploadState = new SimpleStringProperty("获取中...");
    private StringProperty logLatestScore = new SimpleStringProperty();
    private StringProperty logUploadDate = new SimpleStringProperty();
    private DoubleProperty progress = new SimpleDoubleProperty();
    private StringProperty progressText = new SimpleStringProperty();

    public TaskResultVo() {
        super();
    }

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

    public double getProgress() {
        return progress.get();
    }

    /**
     * Expects a percent from 0 to 100, not a fraction: 42.7 stores 0.427 and shows "42%" after
     * truncation. getProgress then returns 0.427, so passing that result back here would shrink
     * the value by a factor of 100.
     */
    public void setProgress(double progress) {
        this.progress.set(progress / 100);
        this.progressText.set((int) progress + "%");
    }

    public DoubleProperty progressProperty() {
        return progress;
    }

    public String getProgressText() {
        return progressText.get();
    }

    public void setProgressText(String progressText) {
        // Overwrites only the text; the stored progress value is not changed to match.
        this.progressText.set(progressText);
    }

    public StringProperty progressTextProperty() {
        return progressText;
    }


}
