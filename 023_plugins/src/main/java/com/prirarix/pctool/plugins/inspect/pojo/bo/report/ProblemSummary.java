/*
 * Carries one row of the problem summary sheet, joining a fault's rule data (category, title,
 * severity, risk type, description, advice, rule id) with the device it was found on and the
 * task's finish time. The String setters normalise input through replaceBlankVal, while the
 * all-arguments constructor and the setters for score, time, rule id, split index and the two
 * flags store values as given. Three getters turn category, severity and risk type into integers
 * through lookup tables so rows can be sorted or grouped by number.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.enums.EngineerReportSeverityLevel;
import com.prirarix.pctool.plugins.inspect.enums.FeatureFaultTypeEnumExt;
import com.prirarix.pctool.plugins.inspect.enums.FeatureRiskTypeEnumExt;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

/**
 * [问题汇总]sheet页 数据对象
 */
public class ProblemSummary {
    /**
     * 序号
     */
    private String serialNum;

    /**
     * 特征分类 中文展示
     */
    private String category;

    /**
     * 问题名称 对应中文描述
     */
    private String title;

    /**
     * 告警级别
     */
    private String severityLevel;

    /**
     * 风险分类
     */
    private String riskType;

    /**
     * 告警内容 及具体风险描述
     */
    private String description;

    /**
     * 修复建议
     */
    private String advice;

    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 设备分组
     */
    private String deviceGroup;

    /**
     * 设备类型
     */
    private String deviceType;

    /**
     * 设备IP
     */
    private String deviceIp;

    /**
     * 设备型号
     */
    private String deviceModel;

    /**
     * 软件版本
     */
    private String softwareVersion;

    /**
     * 补丁版本
     */
    private String patchVersion;

    /**
     * 消息回显超链接
     */
    private String messageLink;

    /**
     * 扣除评分
     */
    private Integer deductedScore;

    /**
     * 任务完成时间
     */
    private Long finishedTime;

    /**
     * 规则id
     */
    private String featureId;

    /**
     * 同一问题拆分excel中的索引
     */
    private Integer splitSort;

    /**
     * 命中规则描述是否超出限制
     */
    private boolean descriptionExceed;

    /**
     * 修复建议是否超出限制
     */
    private boolean adviceExceed;

    /**
     * Each String setter from here to setMessageLink applies the same replaceBlankVal step, so for
     * blank input the stored value is whatever that helper returns.
     */
    public void setSerialNum(String serialNum) {
        this.serialNum = EngineerReportUtils.replaceBlankVal(serialNum);
    }

    public void setCategory(String category) {
        this.category = EngineerReportUtils.replaceBlankVal(category);
    }

    public void setTitle(String title) {
        this.title = EngineerReportUtils.replaceBlankVal(title);
    }

    public void setSeverityLevel(String severityLevel) {
        this.severityLevel = EngineerReportUtils.replaceBlankVal(severityLevel);
    }

    public void setRiskType(String riskType) {
        this.riskType = EngineerReportUtils.replaceBlankVal(riskType);
    }

    public void setDescription(String description) {
        this.description = EngineerReportUtils.replaceBlankVal(description);
    }

    public void setAdvice(String advice) {
        this.advice = EngineerReportUtils.replaceBlankVal(advice);
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = EngineerReportUtils.replaceBlankVal(deviceName);
    }

    public void setDeviceGroup(String deviceGroup) {
        this.deviceGroup = EngineerReportUtils.replaceBlankVal(deviceGroup);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = EngineerReportUtils.replaceBlankVal(deviceType);
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = EngineerReportUtils.replaceBlankVal(deviceIp);
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = EngineerReportUtils.replaceBlankVal(deviceModel);
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = EngineerReportUtils.replaceBlankVal(softwareVersion);
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = EngineerReportUtils.replaceBlankVal(patchVersion);
    }

    public void setMessageLink(String messageLink) {
        this.messageLink = EngineerReportUtils.replaceBlankVal(messageLink);
    }

    /**
     * 获取当前故障项的风险分类的等级加权值
     * @return 等级加权值
     */
    public int getRiskTypeLevel() {
        // Delegates to FeatureRiskTypeEnumExt.get with the stored risk type; how an unrecognised
        // string maps is up to that lookup.
        return FeatureRiskTypeEnumExt.get(getRiskType());
    }

    /**
     * 获取当前故障项的等级加权值
     * @return 等级加权值
     */
    public int getSeverityLevelWeight() {
        // Uses EngineerReportSeverityLevel, the same table ProblemItemSummary and both home row
        // classes use, so severity weights are comparable across sheets.
        return EngineerReportSeverityLevel.get(getSeverityLevel());
    }

    /**
     * 获取故障项所属类别
     * @return 故障类别
     */
    public int getSceneCategory() {
        // Though it returns a number, the input is the stored category text, which
        // FeatureFaultTypeEnumExt maps to an int scene group.
        return FeatureFaultTypeEnumExt.get(getCategory());
    }

    /**
     * Leaves every field at its Java default: reference fields null, the two flags false.
     */
    public ProblemSummary() {
    }

    /**
     * Assigns all twenty-one fields directly; none pass through replaceBlankVal, so a row built
     * here keeps null or blank text exactly as passed.
     */
    public ProblemSummary(String serialNum, String category, String title, String severityLevel, String riskType, String description, String advice,
                          String deviceName, String deviceGroup, String deviceType, String deviceIp, String deviceModel, String softwareVersion,
                          String patchVersion, String messageLink, Integer deductedScore, Long finishedTime, String featureId, Integer splitSort,
                          boolean descriptionExceed, boolean adviceExceed) {
        this.serialNum = serialNum;
        this.category = category;
        this.title = title;
        this.severityLevel = severityLevel;
        this.riskType = riskType;
        this.description = description;
        this.advice = advice;
        this.deviceName = deviceName;
        this.deviceGroup = deviceGroup;
        this.deviceType = deviceType;
        this.deviceIp = deviceIp;
        this.deviceModel = deviceModel;
        this.softwareVersion = softwareVersion;
        this.patchVersion = patchVersion;
        this.messageLink = messageLink;
        // deductedScore and finishedTime are boxed, so either may be null; unboxing a null one for
        // arithmetic or comparison throws NullPointerException.
        this.deductedScore = deductedScore;
        this.finishedTime = finishedTime;
        this.featureId = featureId;
        this.splitSort = splitSort;
        this.descriptionExceed = descriptionExceed;
        this.adviceExceed = adviceExceed;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getSeverityLevel() {
        return severityLevel;
    }

    public String getRiskType() {
        return riskType;
    }

    public String getDescription() {
        return description;
    }

    public String getAdvice() {
        return advice;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getMessageLink() {
        return messageLink;
    }

    public Integer getDeductedScore() {
        return deductedScore;
    }

    public Long getFinishedTime() {
        return finishedTime;
    }

    public String getFeatureId() {
        return featureId;
    }

    public Integer getSplitSort() {
        return splitSort;
    }

    public boolean isDescriptionExceed() {
        return descriptionExceed;
    }

    public boolean isAdviceExceed() {
        return adviceExceed;
    }

    /**
     * These non-String setters store their argument unchanged, with no blank replacement.
     */
    public void setDeductedScore(Integer deductedScore) {
        this.deductedScore = deductedScore;
    }

    public void setFinishedTime(Long finishedTime) {
        this.finishedTime = finishedTime;
    }

    /**
     * featureId is not normalised either, so a blank rule id is kept as is, unlike ruleId in
     * ProblemItemSummary.
     */
    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    /**
     * Stays null until set; nothing in this class derives it from the other fields.
     */
    public void setSplitSort(Integer splitSort) {
        this.splitSort = splitSort;
    }

    /**
     * The two flags record whether description or advice passed a length limit; this class only
     * stores them and checks no length itself.
     */
    public void setDescriptionExceed(boolean descriptionExceed) {
        this.descriptionExceed = descriptionExceed;
    }

    public void setAdviceExceed(boolean adviceExceed) {
        this.adviceExceed = adviceExceed;
    }
}
