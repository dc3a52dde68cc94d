/*
 * Row model for a task package history view that exposes each value as a JavaFX property, so
 * controls can bind to it and update when a setter runs. Every property field is created once and
 * never replaced. Bindings taken from the xxxProperty methods therefore stay valid for the
 * object's life, while setters and getters read and write through them. setProgress is the one
 * setter with a side effect, deriving the percentage text. taskItems is a plain list outside the
 * property scheme.
 */
package com.prirarix.pctool.inspect.dto;

import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.inspect.domain.AbstractTask;

import java.time.LocalDateTime;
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
     * Selection flag for the row, false until set, as a new SimpleBooleanProperty starts.
     */
    private BooleanProperty checkBox = new SimpleBooleanProperty();
    private StringProperty id = new SimpleStringProperty();
    private StringProperty taskName = new SimpleStringProperty();
    private IntegerProperty taskCount = new SimpleIntegerProperty();
    private IntegerProperty abortedTaskCount = new SimpleIntegerProperty();
    private ObjectProperty<TaskPackageType> type = new SimpleObjectProperty<>();
    private ObjectProperty<Date> beginTime = new SimpleObjectProperty<>();
    private ObjectProperty<Date> endTime = new SimpleObjectProperty<>();
    /**
     * Kept separately from beginTime and endTime; nothing here computes it from them.
     */
    private LongProperty elapsedSeconds = new SimpleLongProperty();
    private DoubleProperty progress = new SimpleDoubleProperty();
    /**
     * Derived from progress by setProgress, but setProgressText can overwrite it freely. The two
     * only agree when the text was last written through setProgress.
     */
    private StringProperty progressText = new SimpleStringProperty();
    private ObjectProperty<TaskPackageState> state = new SimpleObjectProperty<>();
    /**
     * Plain list, not an observable one: adding items or swapping it with setTaskItems notifies no
     * listener, so bound views won't react to it.
     */
    protected List<AbstractTask> taskItems = new ArrayList<>();
    /**
     * Uses LocalDateTime while beginTime and endTime use java.util.Date, so comparing them needs a
     * conversion.
     */
    protected ObjectProperty<LocalDateTime> sheduleTime = new SimpleObjectProperty<>();

    public boolean isCheckBox() {
        return checkBox.get();
    }

    public BooleanProperty checkBoxProperty() {
        return checkBox;
    }

    /**
     * Listeners run on the calling thread. If a property is bound to a displayed control, call the
     * setters on the JavaFX application thread.
     */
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

    public TaskPackageType getType() {
        return type.get();
    }

    public ObjectProperty<TaskPackageType> typeProperty() {
        return type;
    }

    public void setType(TaskPackageType type) {
        this.type.set(type);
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
     * Takes progress as a fraction and builds the text by scaling to percent and truncating toward
     * zero: 0.427 stores 0.427 and shows "42%", and 1.0 shows "100%". The text is set after the
     * value, so listeners on progress still see the old text when they fire.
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

    public List<AbstractTask> getTaskItems() {
        return taskItems;
    }

    /**
     * Replaces the list reference and keeps the caller's list itself, not a copy; the previous
     * list is left untouched.
     */
    public void setTaskItems(List<AbstractTask> taskItems) {
        this.taskItems = taskItems;
    }

    public ObjectProperty<LocalDateTime> sheduleTimeProperty() {
        return sheduleTime;
    }

    public LocalDateTime getsheduleTime() {
        return sheduleTime.get();
    }

    public void setsheduleTime(LocalDateTime sheduleTime) {
        this.sheduleTime.set(sheduleTime);
    }
}
