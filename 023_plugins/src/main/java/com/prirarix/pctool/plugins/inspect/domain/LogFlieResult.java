/*
 * Holds a page of decryption log files, a list of repeated entries and a batch string.
 */
package com.prirarix.pctool.plugins.inspect.domain;

import com.prirarix.pctool.plugins.inspect.entity.DecryptionLogFile;

import java.util.List;

import lombok.Data;

import org.beetl.sql.core.engine.PageQuery;

@Data
public class LogFlieResult {
    private PageQuery<DecryptionLogFile> logList;

    private List<String> repeatList;

    private String batch;
}
