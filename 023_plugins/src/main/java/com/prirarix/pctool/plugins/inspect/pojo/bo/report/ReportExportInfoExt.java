/*
 * Extends ReportExportInfo with the task result and the rule entry of a stability-rule export row,
 * so both travel alongside the inherited export fields.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.crt.extension.inspect.entity.ReportExportInfo;
import com.prirarix.pctool.crt.template.entity.StatisticFeatureEntry;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

/**
 * 点检结果稳定性规则数据
 */
public class ReportExportInfoExt extends ReportExportInfo {


    /**
     * 任务数据
     */
    private TaskResult taskResult;

    /**
     * 规则数据
     */
    private StatisticFeatureEntry featureEntry;

    /**
     * Both added fields start null until their setters are called.
     */
    public ReportExportInfoExt() {
        super();
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public StatisticFeatureEntry getFeatureEntry() {
        return featureEntry;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public void setFeatureEntry(StatisticFeatureEntry featureEntry) {
        this.featureEntry = featureEntry;
    }

}
