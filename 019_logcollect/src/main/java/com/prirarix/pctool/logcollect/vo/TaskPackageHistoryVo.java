/*
 * Observable view model for one task package history entry. Each value sits in a JavaFX property,
 * so anything bound to it updates when a setter runs. EntityUtils.toVo fills the stored fields;
 * checkBox, progress and taskItems are not set there. setProgress also rewrites progressText, and
 * setProgressText can override that text afterwards, so whichever call runs last decides what is
 * shown.
 */
package com.prirarix.pctool.logcollect.vo;

import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.logcollect.domain.LogCollectTask;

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
  	 * Starts false and is exposed through checkBoxProperty so a control can bind to it.
  	 */
  	private BooleanProperty checkBox=new SimpleBooleanProperty();
    private StringProperty id=new SimpleStringProperty();
    private StringProperty taskName = new SimpleStringProperty();
    private IntegerProperty taskCount=new SimpleIntegerProperty();
    private IntegerProperty abortedTaskCount =new SimpleIntegerProperty();
    private ObjectProperty<Date> beginTime = new SimpleObjectProperty<>();
    private ObjectProperty<Date> endTime = new SimpleObjectProperty<>();
    private LongProperty elapsedSeconds=new SimpleLongProperty();
    /**
     * Holds a fraction: setProgress multiplies it by 100 for the text, so 1.0 shows as 100%.
     */
    private DoubleProperty progress = new SimpleDoubleProperty();
    private StringProperty progressText = new SimpleStringProperty();
    private ObjectProperty<TaskPackageState> state = new SimpleObjectProperty<>();
    /**
     * A plain list that does not notify listeners, unlike the property fields; it starts empty
     * rather than null.
     */
    protected List<LogCollectTask> taskItems = new ArrayList<LogCollectTask>();
	public boolean isCheckBox() {
	    return checkBox.get();
	}

	public BooleanProperty checkBoxProperty() {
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
     * The text is truncated, not rounded: 0.456 gives 45.6, which is cast to 45 and shows "45%".
     * Floating point can lose a point here, because 0.29 * 100 is 28.999999999999996 and shows
     * "28%". Negative input keeps its sign, so -0.5 shows "-50%".
     */
    public void setProgress(double progress) {
        this.progress.set(progress);
        progressText.set(((int) (progress * 100)) + "%");
    }

    public String getProgressText() {
        return progressText.get();
    }

    public StringProperty progressTextProperty() {
        return progressText;
    }

    /**
     * Replaces the text that setProgress derived; the next setProgress call overwrites this value
     * again.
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

    /**
     * Returns the stored list itself, so changes made through it are seen by every holder of this
     * object.
     */
    public List<LogCollectTask> getTaskItems() {
        return taskItems;
    }

    /**
     * Stores the caller's reference without copying, so the two share one list; null is accepted
     * and getTaskItems then returns null.
     */
    public void setTaskItems(List<LogCollectTask> taskItems) {
        this.taskItems = taskItems;
    }
}
