/*
 * Describes one inspection tool entry and its download state.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import lombok.Data;

@Data
public class InspectMapDTO {
    private String id;
    private String productLine;
    private String productType;
    private String inspectionTool;
    private String qualifiedStandard;
    private int inspectionToolType;
    /**
     * Lombok names these accessors isDownloaded() and setDownloaded(), without a doubled prefix.
     */
    private boolean isDownloaded;
    private boolean isDownloading;
    private boolean isNeedUpdate;
}
