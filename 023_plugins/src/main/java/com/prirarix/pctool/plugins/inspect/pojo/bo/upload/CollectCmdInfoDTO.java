/*
 * Holds one collection script's upload record: its index, script text, captured CLI I/O and
 * elapsed run time; Lombok generates the accessors.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.upload;

import com.prirarix.pctool.crt.template.plugin.misc.CrtIOString;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * CollectCmdInfoDTO 采集cli
 */

@Data
public class CollectCmdInfoDTO {
    // 采集脚本序号
    private int index;
    // 采集脚本
    private String collectScript;
    // 采集cli
    private List<CrtIOString> collectCmd;
    // 采集的时间
    private long elapsedMillis;

    /**
     * Audit fields; nothing in this class sets them.
     */
    private String createdBy;
    private Date createdDate;

    private String modifiedBy;
    private Date modifiedDate;
}
