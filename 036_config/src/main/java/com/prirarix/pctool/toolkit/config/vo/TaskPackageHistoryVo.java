/*
 * Backs one row of the task-package history table. Every column value is wrapped in a JavaFX
 * property so cells can bind to the xxxProperty() accessors, while the plain getters and setters
 * read and write those same property objects. setProgress is the one setter with a side effect: it
 * derives progressText from the fraction it receives, so the two stay in step only when progress
 * is set through it. taskItems is a plain list, and bindings do not observe it.
 */
package com.prirarix.pctool.toolkit.config.vo;

import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.toolkit.config.domain.ConfigCollectTask;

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

/**
 * 采集任务记录表格vo
 */
public class TaskPackageHistoryVo {

    // 复选框
    private BooleanProperty checkBox = new SimpleBooleanProperty();

    // 任务包id id
    private StringProperty id = new SimpleStringProperty();

    // 任务包名 taskName
    private StringProperty taskName = new SimpleStringProperty();

    // 任务条数 taskCount
    private IntegerProperty taskCount  = new SimpleIntegerProperty();;

    // 中断任务条数
    private IntegerProperty abortedTaskCount = new SimpleIntegerProperty();

    // 开始时间
    private ObjectProperty<Date> beginTime = new SimpleObjectProperty<>();

    // 结束时间
    private ObjectProperty<Date> endTime = new SimpleObjectProperty<>();

    // 耗时
    private LongProperty elapsedSeconds = new SimpleLongProperty();

    // 进度
    private DoubleProperty progress = new SimpleDoubleProperty();

    // 进度文本
    private StringProperty progressText = new SimpleStringProperty();

    // 任务包状态
    private ObjectProperty<TaskPackageState> state = new SimpleObjectProperty<TaskPackageState>();

    // 任务项列表
    protected List<ConfigCollectTask> taskItems = new ArrayList<>();

    public boolean isCheckBox() {
        return checkBox.get();
    }

    /**
     * Returns the property object itself, so a check-box cell bound to it writes the selection
     * straight into this row; it starts false.
     */
    public BooleanProperty checkBoxProperty() {
        return checkBox;
    }

    public void setCheckBox(boolean checkBox) {
        this.checkBox.set(checkBox);
    }

    /**
     * Null until setId is called, as are taskName, the two times and state; the numeric properties
     * start at 0.
     */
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

    /**
     * Stores the given Date reference as is, so later changes to that Date object show up here
     * without firing a change event.
     */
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

    /**
     * Holds a fraction, not a percent; setProgress turns it into the text by multiplying by 100.
     */
    public double getProgress() {
        return progress.get();
    }

    public DoubleProperty progressProperty() {
        return progress;
    }

    /**
     * Truncates rather than rounds and does not clamp: 0.5 gives "50%", 0.999 gives "99%", 1.5
     * gives "150%".
     */
    public void setProgress(double progress) {
        this.progress.set(progress);
        this.progressText.set(((int) (progress * 100)) + "%");
    }

    public String getProgressText() {
        return progressText.get();
    }

    public StringProperty progressTextProperty() {
        return progressText;
    }

    /**
     * Overwrites only the text; progress keeps its value, and the next setProgress replaces this
     * text again.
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
     * Returns the live list, so changes made through it alter this row, but bound table cells are
     * not notified.
     */
    public List<ConfigCollectTask> getTaskItems() {
        return taskItems;
    }

    /**
     * Stores the given reference without copying; passing null makes getTaskItems return null.
     */
    public void setTaskItems(List<ConfigCollectTask> taskItems) {
        this.taskItems = taskItems;
    }

}
