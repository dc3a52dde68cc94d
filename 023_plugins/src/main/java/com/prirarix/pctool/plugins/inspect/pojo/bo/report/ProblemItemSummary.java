/*
 * Represents one row of the fault-item summary sheet, identified by rule id alone. Each text field
 * set through its setter is first passed through EngineerReportUtils.replaceBlankVal. The weight
 * getters map the stored risk type and severity strings to integers through lookup tables, so rows
 * can be ranked numerically. Because equals and hashCode use only ruleId, hash-based collections
 * treat rows for the same rule as one.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.enums.EngineerReportSeverityLevel;
import com.prirarix.pctool.plugins.inspect.enums.FeatureRiskTypeEnumExt;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

import java.util.Objects;

/**
 * 故障项汇总sheet对象
 */
public class ProblemItemSummary {

    // 故障类型中文名称
    private String category;

    // 规则ID 即: 点检项id
    private String ruleId;

    // 点检项标题
    private String title;

    // 告警级别 即: 点检项风险等级
    private String severityLevel;

    // 风险分类
    private String riskType;

    /**
     * 告警内容 即: 点检项问题描述
     */
    private String description;

    /**
     * 修复建议
     */
    private String advice;

    // 检查结果
    private String checkedResult;

    // 异常设备数
    private String failedDevNum;

    //扣除评分
    private String deductedScore;

    /**
     * 点检结果故障项是否命中规则
     */
    private boolean isHit;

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
     * All ten String setters follow this pattern: the value is normalised by replaceBlankVal
     * before storage, so a getter returns the helper's output rather than the caller's raw input.
     */
    public void setCategory(String category) {
        this.category = EngineerReportUtils.replaceBlankVal(category);
    }

    public void setRuleId(String ruleId) {
        this.ruleId = EngineerReportUtils.replaceBlankVal(ruleId);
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

    public void setCheckedResult(String checkedResult) {
        this.checkedResult = EngineerReportUtils.replaceBlankVal(checkedResult);
    }

    public void setFailedDevNum(String failedDevNum) {
        this.failedDevNum = EngineerReportUtils.replaceBlankVal(failedDevNum);
    }

    public void setDeductedScore(String deductedScore) {
        this.deductedScore = EngineerReportUtils.replaceBlankVal(deductedScore);
    }

    /**
     * Two rows with ruleId "R1" but different titles or device counts compare equal, so adding
     * both to a HashSet keeps only the first; a null ruleId equals only another null ruleId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProblemItemSummary that = (ProblemItemSummary) o;
        // 只要key相同及认为属于同一个问题
        return Objects.equals(ruleId, that.ruleId);
    }

    /**
     * 获取风险类别等级加权值
     * @return 风险类别等级加权值
     */
    public int getRiskTypeLevel() {
        // The weight comes from FeatureRiskTypeEnumExt.get, keyed by the stored risk type; that
        // lookup decides the result for an unknown string.
        return FeatureRiskTypeEnumExt.get(getRiskType());
    }

    public int getFailDeviceNumber() {
        // failedDevNum is held as text and parsed on each call; null or a value like "3 devices"
        // makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(getFailedDevNum());
    }

    /**
     * 获取告警级别加权值
     * @return 告警级别加权值
     */
    public int getSeverityLevelWeight() {
        // Looks up the severity string in EngineerReportSeverityLevel to get a number for ordering
        // rows by alarm level.
        return EngineerReportSeverityLevel.get(getSeverityLevel());
    }

    /**
     * Hashes only ruleId, matching equals, so equal rows always share a hash code as HashMap and
     * HashSet require.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ruleId);
    }

    public String getCategory() {
        return category;
    }

    public String getRuleId() {
        return ruleId;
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

    public String getCheckedResult() {
        return checkedResult;
    }

    public String getFailedDevNum() {
        return failedDevNum;
    }

    public String getDeductedScore() {
        return deductedScore;
    }

    public boolean isHit() {
        return isHit;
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
     * The boolean and Integer setters store values as given, without the blank replacement the
     * String setters apply.
     */
    public void setHit(boolean hit) {
        isHit = hit;
    }

    /**
     * splitSort is a boxed Integer that stays null until set; unboxing it before then throws
     * NullPointerException.
     */
    public void setSplitSort(Integer splitSort) {
        this.splitSort = splitSort;
    }

    public void setDescriptionExceed(boolean descriptionExceed) {
        this.descriptionExceed = descriptionExceed;
    }

    public void setAdviceExceed(boolean adviceExceed) {
        this.adviceExceed = adviceExceed;
    }
}
