/*
 * Holds one course row for display as plain values behind a getter and setter per field, with no
 * validation, defaulting or conversion, so every getter returns exactly what was last set, or null
 * if nothing was. All fields are Strings except CourseTime, the only Integer. Each setter assigns
 * the field without this., which works because the parameter name differs from the field name only
 * in the case of its first letter.
 */
package com.prirarix.pctool.elearning.dto;

public class ElearingCourseDto {
    //序列
    private String RowNumber;
    //课程ID
    private String CourseID;
    //课程通用名称
    private String SerialNumber;
    //课程名称
    private String CourseName;
    /**
     * Kept as a String, not a boolean, so callers compare the text themselves and must allow for
     * null when it was never set.
     */
    private String IsScorm;
    //课程类别
    private String CourseType;
    //课程缩略图地址
    private String CoursePhoto;
    //课程类别ID
    private String CatalogID;
    //课程类别名称
    private String CatalogName;
    //课时
    private Integer CourseTime;
    /**
     * Stored as free text with no format checked here; unlike CourseTime it gets no numeric
     * typing, so null and any string pass through unchanged.
     */
    private String RunTime;
    //学习进度
    private String Progress;
    //学习状态
    private String RunStatus;
    //开始学习时刻
    private String StartDate;
    //完成日期
    private String CompleteDate;
    //加入学习数量
    private String LearningCount;

    /**
     * RowNumber is a String like the counters below, so ordering by it is textual unless the
     * caller parses it: "10" sorts before "9".
     */
    public String getRowNumber() {
        return RowNumber;
    }

    public void setRowNumber(String rowNumber) {
        RowNumber = rowNumber;
    }

    public String getCourseID() {
        return CourseID;
    }

    public void setCourseID(String courseID) {
        CourseID = courseID;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        SerialNumber = serialNumber;
    }

    public String getCourseName() {
        return CourseName;
    }

    public void setCourseName(String courseName) {
        CourseName = courseName;
    }

    public String getIsScorm() {
        return IsScorm;
    }

    public void setIsScorm(String isScorm) {
        IsScorm = isScorm;
    }

    public String getCourseType() {
        return CourseType;
    }

    public void setCourseType(String courseType) {
        CourseType = courseType;
    }

    public String getCoursePhoto() {
        return CoursePhoto;
    }

    public void setCoursePhoto(String coursePhoto) {
        CoursePhoto = coursePhoto;
    }

    public String getCatalogID() {
        return CatalogID;
    }

    public void setCatalogID(String catalogID) {
        CatalogID = catalogID;
    }

    public String getCatalogName() {
        return CatalogName;
    }

    public void setCatalogName(String catalogName) {
        CatalogName = catalogName;
    }

    /**
     * Returns the boxed Integer, so an unset course time comes back as null rather than 0, and
     * unboxing it into an int without a check throws NullPointerException.
     */
    public Integer getCourseTime() {
        return CourseTime;
    }

    public void setCourseTime(Integer courseTime) {
        CourseTime = courseTime;
    }

    public String getRunTime() {
        return RunTime;
    }

    public void setRunTime(String runTime) {
        RunTime = runTime;
    }

    /**
     * Progress is text, so any percentage or fraction format is left to whoever sets and reads it.
     */
    public String getProgress() {
        return Progress;
    }

    public void setProgress(String progress) {
        Progress = progress;
    }

    public String getRunStatus() {
        return RunStatus;
    }

    public void setRunStatus(String runStatus) {
        RunStatus = runStatus;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getCompleteDate() {
        return CompleteDate;
    }

    public void setCompleteDate(String completeDate) {
        CompleteDate = completeDate;
    }

    /**
     * LearningCount is a String, so arithmetic needs parsing first, and Integer.parseInt throws on
     * a null or non-numeric value.
     */
    public String getLearningCount() {
        return LearningCount;
    }

    public void setLearningCount(String learningCount) {
        LearningCount = learningCount;
    }
}
