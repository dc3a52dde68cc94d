/*
 * Holds one keyword match from log inspection in a Lombok @Data bean of strings. Only
 * logFilterTime is set by custom logic.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import lombok.Data;

@Data
public class KeywordInfoVo {

    private String keywordId;

    private String keywordMatch;

    private String extractInfo;

    private String errorReason;

    private String advice;

    private String logExample;

    private String command;

    private String version;

    private String logLine;

    private String timeStamp;

    private String extracts;

    private String device;

    private String logFilterTime;

    private String adviceSource;

    private String errorReasonSource;

    /**
     * Appends a localized unit word to the value. For example, "3" with unit "D" gives "3"
     * followed by the inspect_days text.
     */
    public void initLogFilterTime(String logFilterTimeVal,String logFilterTimeUnit){
        // A null unit throws NullPointerException, as a switch on a String does.
        switch (logFilterTimeUnit) {
            case "D":
                this.logFilterTime = logFilterTimeVal + InspectNLSMessage.inspect_days;
                break;
            case "M":
                this.logFilterTime = logFilterTimeVal + InspectNLSMessage.inspect_months;
                break;
            case "Y":
                this.logFilterTime = logFilterTimeVal + InspectNLSMessage.inspect_yearly;
                break;
            case "H":
                this.logFilterTime = logFilterTimeVal + InspectNLSMessage.inspect_hours;
                break;
            default:
                // Any other unit code, including lowercase, sets the field to null rather than
                // keeping the old value.
                this.logFilterTime = null;
        }
    }

}
