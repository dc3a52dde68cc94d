/*
 * Adds observable display fields to TaskResult: an upload state, a latest score, an upload date
 * kept as text, and progress. Unlike TaskPackageHistoryVo, setProgress here takes a percentage and
 * stores it scaled down to a fraction.
 */
package com.prirarix.pctool.logcollect.vo;

import com.prirarix.pctool.logcollect.misc.TaskResult;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TaskResultVo extends TaskResult {
    /**
     * Starts as an empty string, while the other string properties start null, so
     * getLogUploadState returns "" before any set.
     */
    private StringProperty logUploadState = new SimpleStringProperty("");
    private StringProperty logLatestScore = new SimpleStringProperty();
    private StringProperty logUploadDate = new SimpleStringProperty();
    private DoubleProperty progress = new SimpleDoubleProperty();
    private StringProperty progressText = new SimpleStringProperty();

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
     * The input is a percentage: 45.7 stores 0.457 and shows "45%", because the cast truncates.
     * getProgress returns the stored fraction, so passing its result back into setProgress divides
     * by 100 a second time.
     */
    public void setProgress(double progress) {
        this.progress.set(progress / 100);
        progressText.set(((int) progress) + "%");
    }

    public DoubleProperty progressProperty() {
        return progress;
    }

    public String getProgressText() {
        return progressText.get();
    }

    /**
     * Overrides the text derived by setProgress until setProgress is called again.
     */
    public void setProgressText(String progressText) {
        this.progressText.set(progressText);
    }

    public StringProperty progressTextProperty() {
        return progressText;
    }
}
