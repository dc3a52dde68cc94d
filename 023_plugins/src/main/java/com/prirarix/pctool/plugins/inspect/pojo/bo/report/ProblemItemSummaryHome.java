/*
 * Holds one row of the home page fault-item summary: a category with its checked severity, counts
 * kept as text, the task id and the set of rule ids behind the row. The four text setters
 * normalise through replaceBlankVal and return this, so a row can be built in one chained
 * expression. getSeverityLevelWeight turns the severity into a number for ordering.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.enums.EngineerReportSeverityLevel;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

import java.util.Set;

/**
 * [首页]故障项汇总对象
 */
public class ProblemItemSummaryHome {

    /**
     * 本质特征分类
     */
    private String category;

    /**
     * 已检查告警级别
     */
    private String checkedSeverityLevel;

    /**
     * 风险问题数
     */
    private String riskProblemCount;

    /**
     * 命中设备数
     */
    private String hitDeviceCount;

    /**
     * TaskId
     */
    private String taskId;

    /**
     * 规则Id集合
     */
    private Set<String> featureIdSet;

    public ProblemItemSummaryHome() {
    }


    /**
     * Returning this allows chains such as new
     * ProblemItemSummaryHome().setCategory(c).setCheckedSeverityLevel(s).
     */
    public ProblemItemSummaryHome setCategory(String category) {
        this.category = EngineerReportUtils.replaceBlankVal(category);
        return this;
    }

    public ProblemItemSummaryHome setCheckedSeverityLevel(String checkedSeverityLevel) {
        this.checkedSeverityLevel = EngineerReportUtils.replaceBlankVal(checkedSeverityLevel);
        return this;
    }

    public ProblemItemSummaryHome setRiskProblemCount(String riskProblemCount) {
        this.riskProblemCount = EngineerReportUtils.replaceBlankVal(riskProblemCount);
        return this;
    }

    public ProblemItemSummaryHome setHitDeviceCount(String hitDeviceCount) {
        this.hitDeviceCount = EngineerReportUtils.replaceBlankVal(hitDeviceCount);
        return this;
    }

    /**
     * 获取告警级别加权值
     * @return 告警级别加权值
     */
    public int getSeverityLevelWeight() {
        return EngineerReportSeverityLevel.get(getCheckedSeverityLevel());
    }

    public String getCategory() {
        return category;
    }

    public String getCheckedSeverityLevel() {
        return checkedSeverityLevel;
    }

    public String getRiskProblemCount() {
        return riskProblemCount;
    }

    public String getHitDeviceCount() {
        return hitDeviceCount;
    }

    public String getTaskId() {
        return taskId;
    }

    public Set<String> getFeatureIdSet() {
        return featureIdSet;
    }

    /**
     * Unlike the chained setters, this one returns void and stores the value unchanged, so it
     * cannot sit inside a setter chain.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * The set is kept by reference, so later changes made through the caller's set show up in this
     * row.
     */
    public void setFeatureIdSet(Set<String> featureIdSet) {
        this.featureIdSet = featureIdSet;
    }
}
