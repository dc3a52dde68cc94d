/*
 * Log upload status: a flag, the latest score, and the upload date held as a string.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.upload;

import lombok.Data;

/**
 * 上传状态实体
 */

@Data
public class LogUploadStateDto {
    private boolean logUploadState;
    private int logLatestScore;
    private String logUploadDate;
}
