/*
 * Table-row model for a task package's history, with each column kept as a JavaFX property so
 * bound controls refresh when a setter runs. Each plain getter and setter reads or writes the
 * matching property, and each xxxProperty method returns that same object for binding. Progress
 * and its text are linked: setProgress takes a fraction and rewrites the percentage text, while
 * setProgressText changes only the text. The task item list is a plain list that JavaFX does not
 * observe.
 */
package com.prirarix.pctool.toolkit.medical.vo;

import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.toolkit.medical.domain.MedicalTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TaskPackageHistoryVo {
	/**
	 * Selection state of the row's checkbox, false until set.
	 */
	private BooleanProperty checkBox = new SimpleBooleanProperty();

	/**
	 * String, date and state properties start null and numeric ones start at zero until
	 * EntityUtils.toVo or a caller fills them.
	 */
	private StringProperty id = new SimpleStringProperty();

	private StringProperty taskName = new SimpleStringProperty();

	private IntegerProperty taskCount = new SimpleIntegerProperty();

	private IntegerProperty abortedTaskCount = new SimpleIntegerProperty();
	
	private ObjectProperty<Date> beginTime = new SimpleObjectProperty<Date>();

	private ObjectProperty<Date> endTime = new SimpleObjectProperty<Date>();

	private LongProperty elapsedSeconds = new SimpleLongProperty();

	private DoubleProperty progress = new SimpleDoubleProperty();

	private StringProperty progressText = new SimpleStringProperty();

	private ObjectProperty<TaskPackageState> state = new SimpleObjectProperty<TaskPackageState>();
		
	/**
	 * Protected, so subclasses and classes in this package can use it directly; it starts empty,
	 * and setTaskItems swaps in the caller's list.
	 */
	protected List<MedicalTask> taskItems = new ArrayList<MedicalTask>();
	

	public boolean isCheckBox() {
		return checkBox.get();
	}

	/**
	 * Returns the same property object that isCheckBox and setCheckBox use, so a control bound to
	 * it sees and makes the same changes.
	 */
	public BooleanProperty  checkBoxProperty() {
		return checkBox;
	}

	public void setCheckBox(boolean checkBox) {
		this.checkBox.set(checkBox);
	}

	public String getId() {
		return id.get();
	}

	public StringProperty idProperty() {
		return id;
	}

	public void setId(String id) {
		this.id.set(id);
	}

	public String getTaskName() {
		return taskName.get();
	}

	public StringProperty taskNameProperty() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName.set(taskName);
	}

	public int getTaskCount() {
		return taskCount.get();
	}

	public IntegerProperty taskCountProperty() {
		return taskCount;
	}

	public void setTaskCount(int taskCount) {
		this.taskCount.set(taskCount);
	}

	public int getAbortedTaskCount() {
		return abortedTaskCount.get();
	}

	public IntegerProperty abortedTaskCountProperty() {
		return abortedTaskCount;
	}

	public void setAbortedTaskCount(int abortedTaskCount) {
		this.abortedTaskCount.set(abortedTaskCount);
	}

	public Date getBeginTime() {
		return beginTime.get();
	}

	public ObjectProperty<Date> beginTimeProperty() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime.set(beginTime);
	}

	public Date getEndTime() {
		return endTime.get();
	}

	public ObjectProperty<Date> endTimeProperty() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime.set(endTime);
	}

	public long getElapsedSeconds() {
		return elapsedSeconds.get();
	}

	public LongProperty elapsedSecondsProperty() {
		return elapsedSeconds;
	}

	public void setElapsedSeconds(long elapsedSeconds) {
		this.elapsedSeconds.set(elapsedSeconds);
	}

	public double getProgress() {
		return progress.get();
	}

	public DoubleProperty progressProperty() {
		return progress;
	}

	/**
	 * Expects a fraction: 0.375 stores 0.375 and sets the text to "37%", because the int cast
	 * truncates instead of rounding; 1.0 gives "100%".
	 */
	public void setProgress(double progress) {
		this.progress.set(progress);
		this.progressText.set((int) (progress * 100) + "%");
	}

	public String getProgressText() {
		return progressText.get();
	}

	public StringProperty progressTextProperty() {
		return progressText;
	}

	/**
	 * Sets only the text and leaves progress as it is, so the two can disagree until setProgress
	 * runs again.
	 */
	public void setProgressText(String progressText) {
		this.progressText.set(progressText);
	}

	public TaskPackageState getState() {
		return state.get();
	}

	public ObjectProperty<TaskPackageState> stateProperty() {
		return state;
	}

	public void setState(TaskPackageState state) {
		this.state.set(state);
	}


	public List<MedicalTask> getTaskItems() {
		return taskItems;
	}

	public void setTaskItems(List<MedicalTask> taskItems) {
		this.taskItems = taskItems;
	}

}
