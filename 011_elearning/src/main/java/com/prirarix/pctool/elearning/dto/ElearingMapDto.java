/*
 * Holds one learning-map summary row: its ID, name, number of steps, suggested study time, intro,
 * whole-map completion flag, number of completed steps and completion date. Every field is a
 * String set and returned as is, with no check that the values agree with each other.
 */
package com.prirarix.pctool.elearning.dto;

public class ElearingMapDto {
    //序列
    private String RowNumber;
    //地图ID
    private String MapID;
    //地图名称
    private String MapName;
    //阶段数
    private String StepNum;
    //建议学习时间
    private String LastDays;
    //简介
    private String Intro;
    //整个地图是否完成
    private String IsCompleted;
    //完成的阶段数
    private String CompleteStepNum;
    //完成日期
    private String CompletedDate;

    public String getRowNumber() {
        return RowNumber;
    }

    public void setRowNumber(String rowNumber) {
        RowNumber = rowNumber;
    }

    public String getMapID() {
        return MapID;
    }

    public void setMapID(String mapID) {
        MapID = mapID;
    }

    public String getMapName() {
        return MapName;
    }

    public void setMapName(String mapName) {
        MapName = mapName;
    }

    /**
     * StepNum and CompleteStepNum are both Strings; to show progress such as 2 of 5, a caller must
     * parse both, and nothing here keeps CompleteStepNum at or below StepNum.
     */
    public String getStepNum() {
        return StepNum;
    }

    public void setStepNum(String stepNum) {
        StepNum = stepNum;
    }

    public String getLastDays() {
        return LastDays;
    }

    /**
     * The parameter shares the field's name, so this. is needed; a bare LastDays = LastDays would
     * only reassign the parameter.
     */
    public void setLastDays(String LastDays) {
        this.LastDays = LastDays;
    }

    public String getIntro() {
        return Intro;
    }

    public void setIntro(String intro) {
        Intro = intro;
    }

    /**
     * The whole-map flag is text and is not derived from the step counts, so it can disagree with
     * them.
     */
    public String getIsCompleted() {
        return IsCompleted;
    }

    public void setIsCompleted(String isCompleted) {
        IsCompleted = isCompleted;
    }

    public String getCompleteStepNum() {
        return CompleteStepNum;
    }

    public void setCompleteStepNum(String completeStepNum) {
        CompleteStepNum = completeStepNum;
    }

    public String getCompletedDate() {
        return CompletedDate;
    }

    public void setCompletedDate(String completedDate) {
        CompletedDate = completedDate;
    }
}
