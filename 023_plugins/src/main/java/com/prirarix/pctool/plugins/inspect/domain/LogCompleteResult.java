/*
 * Holds a page of failed decryption log files together with the completed and unconverted counts.
 */
package com.prirarix.pctool.plugins.inspect.domain;

import com.prirarix.pctool.plugins.inspect.entity.DecryptionLogFile;

import lombok.Data;

import org.beetl.sql.core.engine.PageQuery;

@Data
public class LogCompleteResult {
    private PageQuery<DecryptionLogFile> failurePage;

    private int completeCount;

    private int unconvertedCount;
}
