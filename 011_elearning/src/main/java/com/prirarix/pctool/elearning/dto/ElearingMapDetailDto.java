/*
 * Carries one milestone of a learning map: its own ID, the map's ID, name, suggested study time,
 * intro, whether it can be studied, and its completion state and date, all as unchecked Strings
 * behind getters and setters. The MapID field name also appears in ElearingMapDto, and MileStoneID
 * in ElearingMapStepDetailDto.
 */
package com.prirarix.pctool.elearning.dto;

public class ElearingMapDetailDto {
    //地图阶段ID
    private String MileStoneID;
    //地图ID
    private String MapID;
    //阶段名称
    private String MileStoneName;
    //建议学习时间
    private String LastDays;
    //简介
    private String Intro;
    //阶段是否可学
    private String CanStudy;
    //阶段完成状态
    private String IsCompleted;
    //完成日期
    private String CompletedDate;


    public String getMapID() {
        return MapID;
    }

    public void setMapID(String mapID) {
        MapID = mapID;
    }

    public String getLastDays() {
        return LastDays;
    }

    /**
     * The parameter has the field's exact name, so this. is required here; without it the
     * parameter would be assigned to itself and the field would stay null.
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
     * IsCompleted and CanStudy are Strings, not booleans, so no true/false normalization happens
     * and whatever text was set is returned.
     */
    public String getIsCompleted() {
        return IsCompleted;
    }

    public void setIsCompleted(String isCompleted) {
        IsCompleted = isCompleted;
    }

    public String getCompletedDate() {
        return CompletedDate;
    }

    public void setCompletedDate(String completedDate) {
        CompletedDate = completedDate;
    }

    public String getMileStoneID() {
        return MileStoneID;
    }

    public void setMileStoneID(String mileStoneID) {
        MileStoneID = mileStoneID;
    }

    public String getMileStoneName() {
        return MileStoneName;
    }

    public void setMileStoneName(String mileStoneName) {
        MileStoneName = mileStoneName;
    }

    public String getCanStudy() {
        return CanStudy;
    }

    public void setCanStudy(String canStudy) {
        CanStudy = canStudy;
    }
}
