/*
 * Extends TaskResult with JavaFX properties for a result row's log upload state, latest score,
 * upload date and progress. Unlike TaskPackageHistoryVo, setProgress here takes a percentage and
 * stores it as a fraction, keeping the text in step.
 */
package com.prirarix.pctool.toolkit.medical.vo;

import com.prirarix.pctool.toolkit.medical.misc.TaskResult;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TaskResultVo extends TaskResult {
	
	/**
	 * Upload state starts as an empty string, while the other text properties start null.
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
		this.logUploadState.set(logUploadState);;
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

	public void setProgress(double progress) {
		// Takes a percentage: 37.5 stores 0.375 and sets the text to "37%", because the int cast
		// drops the fractional part.
		this.progress.set(progress/100);
		this.progressText.set((int)progress+"%");
	}
	
	public DoubleProperty progressProperty(){
		return progress;
	}

	public String getProgressText() {
		return this.progressText.get();
	}

	/**
	 * Changes only the text and leaves the stored progress fraction untouched.
	 */
	public void setProgressText(String progressText) {
		this.progressText.set(progressText);
	}
	
	public StringProperty progressTextProperty(){
		return this.progressText;
	}
	
}
