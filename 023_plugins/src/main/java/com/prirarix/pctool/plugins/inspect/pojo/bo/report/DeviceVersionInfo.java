/*
 * Describes one device's identity, versions, maintenance status, lifecycle and inspection details
 * for a report, with every value held as a String. Each setter passes its argument through
 * EngineerReportUtils.replaceBlankVal, stores the result and returns this. A caller can therefore
 * fill an instance in one chained expression that starts from the implicit no-argument
 * constructor. The getters return the stored values as they are, and any field never set stays
 * null.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

/**
 * There is no constructor besides the implicit one, so the fluent setters are the only way to
 * assign fields.
 */
public class DeviceVersionInfo {

    private String deviceType;

    private String deviceName;

    private String deviceModel;

    private String hardwareVersion;

    private String softwareVersion;

    private String patchVersion;

    private String deviceIp;

    private String serialNumber;

    private String maintainState;

    private String maintainProduct;

    private String maintainStartTime;

    private String maintainEndTime;

    private String deviceStartTime;

    private String orderNumber;

    private String templateName;

    /**
     * The score and the time and date fields are kept as text; nothing in this class parses them
     * or checks their format.
     */
    private String inspectScore;

    private String collectTime;

    private String lifeCycleStatus;

    private String eosDate;

    /**
     * Returns this so calls can be chained, as in new
     * DeviceVersionInfo().setDeviceName(name).setDeviceIp(ip), with each step storing the
     * replaceBlankVal result of its argument.
     */
    public DeviceVersionInfo setDeviceType(String deviceType) {
        this.deviceType = EngineerReportUtils.replaceBlankVal(deviceType);
        return this;
    }

    public DeviceVersionInfo setDeviceName(String deviceName) {
        this.deviceName = EngineerReportUtils.replaceBlankVal(deviceName);
        return this;
    }

    public DeviceVersionInfo setDeviceModel(String deviceModel) {
        this.deviceModel = EngineerReportUtils.replaceBlankVal(deviceModel);
        return this;
    }

    public DeviceVersionInfo setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = EngineerReportUtils.replaceBlankVal(hardwareVersion);
        return this;
    }

    public DeviceVersionInfo setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = EngineerReportUtils.replaceBlankVal(softwareVersion);
        return this;
    }

    public DeviceVersionInfo setPatchVersion(String patchVersion) {
        this.patchVersion = EngineerReportUtils.replaceBlankVal(patchVersion);
        return this;
    }

    /**
     * Follows the same pattern as the other setters; the IP format is not checked here.
     */
    public DeviceVersionInfo setDeviceIp(String deviceIp) {
        this.deviceIp =EngineerReportUtils.replaceBlankVal(deviceIp);
        return this;
    }

    public DeviceVersionInfo setSerialNumber(String serialNumber) {
        this.serialNumber = EngineerReportUtils.replaceBlankVal(serialNumber);
        return this;
    }

    public DeviceVersionInfo setMaintainState(String maintainState) {
        this.maintainState = EngineerReportUtils.replaceBlankVal(maintainState);
        return this;
    }

    public DeviceVersionInfo setMaintainProduct(String maintainProduct) {
        this.maintainProduct = EngineerReportUtils.replaceBlankVal(maintainProduct);
        return this;
    }

    public DeviceVersionInfo setMaintainStartTime(String maintainStartTime) {
        this.maintainStartTime = EngineerReportUtils.replaceBlankVal(maintainStartTime);
        return this;
    }

    public DeviceVersionInfo setMaintainEndTime(String maintainEndTime) {
        this.maintainEndTime = EngineerReportUtils.replaceBlankVal(maintainEndTime);
        return this;
    }

    public DeviceVersionInfo setDeviceStartTime(String deviceStartTime) {
        this.deviceStartTime = EngineerReportUtils.replaceBlankVal(deviceStartTime);
        return this;
    }

    public DeviceVersionInfo setOrderNumber(String orderNumber) {
        this.orderNumber = EngineerReportUtils.replaceBlankVal(orderNumber);
        return this;
    }

    public DeviceVersionInfo setTemplateName(String templateName) {
        this.templateName = EngineerReportUtils.replaceBlankVal(templateName);
        return this;
    }

    /**
     * Takes the score as a String, so a caller holding a number must convert it before the call.
     */
    public DeviceVersionInfo setInspectScore(String inspectScore) {
        this.inspectScore = EngineerReportUtils.replaceBlankVal(inspectScore);
        return this;
    }

    public DeviceVersionInfo setCollectTime(String collectTime) {
        this.collectTime = EngineerReportUtils.replaceBlankVal(collectTime);
        return this;
    }

    public DeviceVersionInfo setLifeCycleStatus(String lifeCycleStatus) {
        this.lifeCycleStatus = EngineerReportUtils.replaceBlankVal(lifeCycleStatus);
        return this;
    }

    /**
     * Like every other setter here, it overwrites any earlier value of its field instead of
     * merging with it.
     */
    public DeviceVersionInfo setEosDate(String eosDate) {
        this.eosDate = EngineerReportUtils.replaceBlankVal(eosDate);
        return this;
    }

    /**
     * The getters return null for fields whose setter was never called, because replaceBlankVal is
     * applied only on the setter path.
     */
    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMaintainState() {
        return maintainState;
    }

    public String getMaintainProduct() {
        return maintainProduct;
    }

    public String getMaintainStartTime() {
        return maintainStartTime;
    }

    public String getMaintainEndTime() {
        return maintainEndTime;
    }

    public String getDeviceStartTime() {
        return deviceStartTime;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getInspectScore() {
        return inspectScore;
    }

    public String getCollectTime() {
        return collectTime;
    }

    public String getLifeCycleStatus() {
        return lifeCycleStatus;
    }

    public String getEosDate() {
        return eosDate;
    }
}
