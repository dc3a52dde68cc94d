/*
 * Mutable holder that groups a TaskResult, a RuleResultSummary and a LogResult into one object.
 * Each field is set and read on its own through plain accessors with no checks, so any field may
 * be null until its setter is called.
 */
package com.prirarix.pctool.inspect.dto.upload;

import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;

public class LogUploadDataDto {

    private TaskResult taskResult;
    private RuleResultSummary ruleResultSummary;
    /**
     * LogResult has no import, so it resolves from this same package.
     */
    private LogResult inspectData;

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public RuleResultSummary getRuleResultSummary() {
        return ruleResultSummary;
    }

    public void setRuleResultSummary(RuleResultSummary ruleResultSummary) {
        this.ruleResultSummary = ruleResultSummary;
    }

    public LogResult getInspectData() {
        return inspectData;
    }

    public void setInspectData(LogResult inspectData) {
        this.inspectData = inspectData;
    }
}
