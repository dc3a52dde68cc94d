/*
 * Describes one checked rule for a report: category, rule id, title, severity, description and
 * advice text, plus a sort key and two page-overflow flags. The six text setters pass values
 * through EngineerReportUtils.replaceBlankVal. Equality and hashing look only at the stored
 * ruleId, so sets and maps treat all descriptors with the same rule id as one entry, whatever
 * their other fields.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

import java.util.Objects;

public class CheckedItemDesc {
    private String  category;
    private String  ruleId;
    private String  title;
    private String  severityLevel;
    private String  description;
    private String  advice;

    private Integer splitSort;
    // 描述 是否超出一页
    private boolean descriptionExceed;
    // 建议 是否超出一页
    private boolean adviceExceed;

    public void setCategory(String category) {
        this.category = EngineerReportUtils.replaceBlankVal(category);
    }

    /**
     * ruleId is the sole identity key; changing it on an object already held in a hash-based
     * collection leaves that object filed under its old hash.
     */
    public void setRuleId(String ruleId) {
        this.ruleId = EngineerReportUtils.replaceBlankVal(ruleId);
    }

    public void setTitle(String title) {
        this.title = EngineerReportUtils.replaceBlankVal(title);
    }

    public void setSeverityLevel(String severityLevel) {
        this.severityLevel = EngineerReportUtils.replaceBlankVal(severityLevel);
    }

    public void setDescription(String description) {
        this.description = EngineerReportUtils.replaceBlankVal(description);
    }

    public void setAdvice(String advice) {
        this.advice = EngineerReportUtils.replaceBlankVal(advice);
    }

    @Override
    public boolean equals(Object o) {
        // Using getClass rather than instanceof means a subclass instance is never equal to a
        // plain CheckedItemDesc; Objects.equals makes two null rule ids compare equal.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CheckedItemDesc that = (CheckedItemDesc) o;
        return Objects.equals(ruleId, that.ruleId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent; a null
        // ruleId hashes to 31.
        return Objects.hash(ruleId);
    }

    public void setSplitSort(Integer splitSort) {
        this.splitSort = splitSort;
    }

    public void setDescriptionExceed(boolean descriptionExceed) {
        this.descriptionExceed = descriptionExceed;
    }

    public void setAdviceExceed(boolean adviceExceed) {
        this.adviceExceed = adviceExceed;
    }

    public String getCategory() {
        return category;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getTitle() {
        return title;
    }

    public String getSeverityLevel() {
        return severityLevel;
    }

    public String getDescription() {
        return description;
    }

    public String getAdvice() {
        return advice;
    }

    public Integer getSplitSort() {
        return splitSort;
    }

    public boolean isDescriptionExceed() {
        return descriptionExceed;
    }

    public boolean isAdviceExceed() {
        return adviceExceed;
    }
}
