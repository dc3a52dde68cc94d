/*
 * Holds one device row of a software-version check: the device's type, name, model, IP and
 * software version, the severity and risk type found, description, advice and link text, plus an
 * integer sort key and two page-overflow flags. Every text setter passes its argument through
 * EngineerReportUtils.replaceBlankVal before storing it, while the sort key and the flags are
 * stored as given. The thirteen-argument constructor assigns all fields directly and skips that
 * step. An object built by the constructor may therefore hold different text than one filled
 * through the setters with the same input.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

public class CheckDeviceVersionInfo {
    private String  deviceType;
    private String  deviceName;
    private String  deviceModel;
    private String  deviceIp;
    private String  softwareVersion;
    private String  severityLevel;
    private String  riskType;
    private String  description;
    private String  advice;
    private String  link;

    /**
     * Stored and returned unchanged by its accessors; as an Integer it stays null unless set, so
     * code that unboxes it must handle that case.
     */
    private Integer splitSort;
    // 描述 是否超出一页
    private boolean descriptionExceed;
    // 建议 是否超出一页
    private boolean adviceExceed;

    /**
     * Each text setter below follows this pattern: the getter returns the result of
     * replaceBlankVal, not the raw argument.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = EngineerReportUtils.replaceBlankVal(deviceType);
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = EngineerReportUtils.replaceBlankVal(deviceName);
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = EngineerReportUtils.replaceBlankVal(deviceModel);
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = EngineerReportUtils.replaceBlankVal(deviceIp);
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = EngineerReportUtils.replaceBlankVal(softwareVersion);
    }

    public void setSeverityLevel(String severityLevel) {
        this.severityLevel = EngineerReportUtils.replaceBlankVal(severityLevel);
    }

    public void setRiskType(String riskType) {
        this.riskType = EngineerReportUtils.replaceBlankVal(riskType);
    }

    public void setDescription(String description) {
        this.description = EngineerReportUtils.replaceBlankVal(description);
    }

    public void setAdvice(String advice) {
        this.advice = EngineerReportUtils.replaceBlankVal(advice);
    }

    public void setLink(String link) {
        this.link = EngineerReportUtils.replaceBlankVal(link);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSeverityLevel() {
        return severityLevel;
    }

    public String getRiskType() {
        return riskType;
    }

    public String getDescription() {
        return description;
    }

    public String getAdvice() {
        return advice;
    }

    public String getLink() {
        return link;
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

    public void setSplitSort(Integer splitSort) {
        this.splitSort = splitSort;
    }

    public void setDescriptionExceed(boolean descriptionExceed) {
        this.descriptionExceed = descriptionExceed;
    }

    public void setAdviceExceed(boolean adviceExceed) {
        this.adviceExceed = adviceExceed;
    }

    /**
     * Copies every argument straight into its field without replaceBlankVal, so callers wanting
     * the same text handling as the setters must pass values already processed or use the setters
     * afterwards.
     */
    public CheckDeviceVersionInfo(String deviceType, String deviceName, String deviceModel, String deviceIp, String softwareVersion, String severityLevel, String riskType, String description, String advice, String link, Integer splitSort, boolean descriptionExceed, boolean adviceExceed) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
        this.deviceIp = deviceIp;
        this.softwareVersion = softwareVersion;
        this.severityLevel = severityLevel;
        this.riskType = riskType;
        this.description = description;
        this.advice = advice;
        this.link = link;
        this.splitSort = splitSort;
        this.descriptionExceed = descriptionExceed;
        this.adviceExceed = adviceExceed;
    }

    /**
     * Leaves the text fields and the sort key null and both flags false until setters fill them.
     */
    public CheckDeviceVersionInfo() {
    }
}
