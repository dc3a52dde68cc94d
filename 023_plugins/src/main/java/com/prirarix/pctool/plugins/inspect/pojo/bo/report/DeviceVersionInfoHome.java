/*
 * Holds one summary row that pairs a device model with its software and patch versions and a
 * device count, all as strings. The setters run each value through
 * EngineerReportUtils.replaceBlankVal and return this for chaining. The getters return the stored
 * values, or null for any field never set.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

public class DeviceVersionInfoHome {

    private String deviceModel;

    private String softwareVersion;

    private String patchVersion;

    private String deviceCount;


    public DeviceVersionInfoHome setDeviceModel(String deviceModel) {
        this.deviceModel = EngineerReportUtils.replaceBlankVal(deviceModel);
        return this;
    }

    public DeviceVersionInfoHome setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = EngineerReportUtils.replaceBlankVal(softwareVersion);
        return this;
    }

    public DeviceVersionInfoHome setPatchVersion(String patchVersion) {
        this.patchVersion = EngineerReportUtils.replaceBlankVal(patchVersion);
        return this;
    }

    /**
     * The count is stored as a String, so a numeric count must be converted by the caller before
     * this call.
     */
    public DeviceVersionInfoHome setDeviceCount(String deviceCount) {
        this.deviceCount = EngineerReportUtils.replaceBlankVal(deviceCount);
        return this;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getDeviceCount() {
        return deviceCount;
    }
}
