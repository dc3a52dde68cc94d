/*
 * Holds the fault section of a single-inspection report: a heading, title and description over a
 * list of per-feature fault entries, each with its level, result type, texts and score. Setting an
 * entry's fault level also derives four boolean flags by comparing the level with localized
 * message constants, so a report template can branch on a flag instead of on the text.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import lombok.Data;

import java.util.List;

@Data
public class FaultClassSummary {

    private String h1;
    private String title;
    private String description;
    private List<FaultClass> faultClassList;

    @Data
    public static class FaultClass {

        private String h1;
        private String h2;
        private String featureName;
        private String faultLevel;
        private String resultType;
        private boolean isHighest;
        private boolean isMedium;
        private boolean isMinor;
        private boolean isLowest;
        private String description;
        private String suggestion;
        private int score;

        /**
         * Recomputes all four flags on every call, so earlier flags never linger; a level that
         * matches none of the four constants leaves every flag false.
         */
        public void setFaultLevel(String faultLevel) {
            this.faultLevel = faultLevel;
            this.isHighest = InspectNLSMessage.inspect_highest.equals(faultLevel);
            this.isMedium = InspectNLSMessage.inspect_medium.equals(faultLevel);
            this.isMinor = InspectNLSMessage.inspect_minor.equals(faultLevel);
            this.isLowest = InspectNLSMessage.inspect_minimum.equals(faultLevel);
        }
    }
}
