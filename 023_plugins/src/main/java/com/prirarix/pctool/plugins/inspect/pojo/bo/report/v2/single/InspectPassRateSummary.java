/*
 * Data row holding an index, fault type, feature name and suggestion.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single;

import lombok.Data;

@Data
public class InspectPassRateSummary {

    private int index;
    private String faultType;
    private String featureName;
    private String suggestion;

}
