/*
 * Bundles a task result, its rule-result summary and the inspection log data into one upload
 * payload; Lombok generates the accessors.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.upload;

import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import lombok.Data;

/**
 * 日志上传数据实体
 */

@Data
public class LogUploadDataDto {
    private TaskResult taskResult;
    private RuleResultSummary ruleResultSummary;
    private LogResult inspectData;
}
