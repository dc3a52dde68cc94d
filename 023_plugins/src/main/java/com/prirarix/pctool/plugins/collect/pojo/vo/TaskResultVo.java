/*
 * Task result view that adds log upload state, score, date and progress fields; equality also
 * compares the inherited TaskResult fields.
 */
package com.prirarix.pctool.plugins.collect.pojo.vo;

import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TaskResultVo extends TaskResult {
    private String logUploadState;
    private String logLatestScore;
    private String logUploadDate;

    private Double progress;

    private String progressText;
}
