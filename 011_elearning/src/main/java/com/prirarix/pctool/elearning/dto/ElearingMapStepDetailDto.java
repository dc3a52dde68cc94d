/*
 * Describes one activity inside a map milestone: the milestone it belongs to, its own detail ID,
 * an activity category, the resource's ID and name, and whether it can be studied or is complete
 * with a date. All values are Strings with plain getters and setters and no checks.
 */
package com.prirarix.pctool.elearning.dto;

public class ElearingMapStepDetailDto {
    //学习地图阶段ID
    private String MileStoneID;
    //明细ID
    private String DetailID;
    //活动类型
    private String Category;
    //资源ID
    private String ResourceID;
    //资源名称
    private String ResourceName;
    //是否可学
    private String CanStudy;
    //是否已完成
    private String IsComplete;
    //完成日期
    private String CompletedDate;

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

    public String getCanStudy() {
        return CanStudy;
    }

    public void setCanStudy(String canStudy) {
        CanStudy = canStudy;
    }

    public String getDetailID() {
        return DetailID;
    }

    public void setDetailID(String detailID) {
        DetailID = detailID;
    }

    /**
     * Category is free text; no list of allowed activity types is enforced here.
     */
    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getResourceID() {
        return ResourceID;
    }

    public void setResourceID(String resourceID) {
        ResourceID = resourceID;
    }

    public String getResourceName() {
        return ResourceName;
    }

    public void setResourceName(String resourceName) {
        ResourceName = resourceName;
    }

    /**
     * The accessor is getIsComplete, while the milestone and map classes use getIsCompleted, so
     * code reading the flag from more than one of these classes must use each class's own name.
     */
    public String getIsComplete() {
        return IsComplete;
    }

    public void setIsComplete(String isComplete) {
        IsComplete = isComplete;
    }
}
