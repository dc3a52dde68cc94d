/*
 * Carries four text fields summarising one checked rule (its id, title, severity and risk type),
 * with setters that store values as given, without the replaceBlankVal step used by
 * CheckedItemDesc, and no custom equality.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

public class CheckedItemSummaryDetail {
    private String ruleId;
    private String title;
    private String severityLevel;
    private String riskType;

    public String getRuleId() {
        return ruleId;
    }

    public String getTitle() {
        return title;
    }

    public String getSeverityLevel() {
        return severityLevel;
    }

    public String getRiskType() {
        return riskType;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSeverityLevel(String severityLevel) {
        this.severityLevel = severityLevel;
    }

    public void setRiskType(String riskType) {
        this.riskType = riskType;
    }
}
