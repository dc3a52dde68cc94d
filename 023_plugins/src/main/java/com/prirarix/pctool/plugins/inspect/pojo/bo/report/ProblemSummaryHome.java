/*
 * Models one row of the home page exception summary: a device model, its severity, the faulty
 * device count as text, a placeholder cell and the rule ids behind the row. Three text setters run
 * input through replaceBlankVal and return this for chaining; the feature id set setter and the
 * all-arguments constructor store values as given. getSeverityLevelWeight maps the severity
 * through EngineerReportSeverityLevel for ordering.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.enums.EngineerReportSeverityLevel;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

import java.util.Set;

/**
 * [首页]异常汇总对象
 */
public class ProblemSummaryHome {
    /**
     * 故障设备型号
     */
    private String problemDeviceModel;

    /**
     * 告警级别
     */
    private String severityLevel;

    /**
     * 故障设备数
     */
    private String problemDeviceCount;

    /**
     * 预留字段
     */
    private String cellPlaceHolder = "";

    /**
     * featureIds
     */
    private Set<String> featureIdSet;

    public ProblemSummaryHome setProblemDeviceModel(String problemDeviceModel) {
        this.problemDeviceModel = EngineerReportUtils.replaceBlankVal(problemDeviceModel);
        return this;
    }

    public ProblemSummaryHome setSeverityLevel(String severityLevel) {
        this.severityLevel = EngineerReportUtils.replaceBlankVal(severityLevel);
        return this;
    }

    public ProblemSummaryHome setProblemDeviceCount(String problemDeviceCount) {
        this.problemDeviceCount = EngineerReportUtils.replaceBlankVal(problemDeviceCount);
        return this;
    }


    /**
     * The set is kept by reference and the getter returns that same object, so edits through
     * either side change this row.
     */
    public ProblemSummaryHome setFeatureIdSet(Set<String> featureIdSet) {
        this.featureIdSet = featureIdSet;
        return this;
    }

    public int getSeverityLevelWeight() {
        return EngineerReportSeverityLevel.get(getSeverityLevel());
    }

    /**
     * The placeholder keeps its field initializer here; the other fields start null.
     */
    public ProblemSummaryHome() {
    }

    /**
     * Skips replaceBlankVal and overwrites the placeholder with whatever is passed, null included.
     */
    public ProblemSummaryHome(String problemDeviceModel, String severityLevel, String problemDeviceCount, String cellPlaceHolder, Set<String> featureIdSet) {
        this.problemDeviceModel = problemDeviceModel;
        this.severityLevel = severityLevel;
        this.problemDeviceCount = problemDeviceCount;
        this.cellPlaceHolder = cellPlaceHolder;
        this.featureIdSet = featureIdSet;
    }

    public String getProblemDeviceModel() {
        return problemDeviceModel;
    }

    public String getSeverityLevel() {
        return severityLevel;
    }

    public String getProblemDeviceCount() {
        return problemDeviceCount;
    }

    /**
     * cellPlaceHolder has no setter, so only the constructor can change it.
     */
    public String getCellPlaceHolder() {
        return cellPlaceHolder;
    }

    public Set<String> getFeatureIdSet() {
        return featureIdSet;
    }
}
