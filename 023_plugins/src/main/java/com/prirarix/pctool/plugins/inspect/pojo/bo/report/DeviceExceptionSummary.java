/*
 * Holds one device exception entry for a report and can render a group of such entries as text.
 * addDevice takes a list of entries and puts a single space in place of any blank command. It
 * groups the entries by command and writes each command, followed by one line per device in the
 * form name(IP:address). It uses a localized unknown marker when the IP is blank. All other
 * members are plain getters and setters that store values unchanged.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Every field starts as null or false; no setter or constructor here alters its input before
 * storing it.
 */
public class DeviceExceptionSummary {

    private String serialNum;

    private String category;

    private String title;

    private String severityLevel;

    private String riskType;

    private String ruleId;

    private String description;

    private String signalDeckPoint;

    private String faultLevel;

    private String explain;

    private String errorMessage;

    private String deviceNum;

    /**
     * 设备列表，多个设备时换行展示 格式：设备名(IP:ip地址)
     */
    private String device;

    /**
     * 设备名称, 单独字段区别于 device 字段
     */
    private String deviceName;

    private String deviceIp;

    private String deviceCmd;

    private Integer splitSort;

    private boolean descriptionExceed;
    
    private boolean adviceExceed;

    /**
     * Works only on its argument, reads no field of this instance, and returns the text instead of
     * storing it in device. The list must not be null, and an empty list yields an empty string.
     * Example: entries (A, ip1, command c) and (B, blank IP, command c) give the line c, then
     * A(IP:ip1), then B(IP: followed by the unknown message and a closing parenthesis, each line
     * ending in a newline.
     */
    public String addDevice(List<DeviceExceptionSummary> deviceExceptionSummaries) {

        StringBuilder stringBuilder = new StringBuilder();
        //当同一个验证点同一个命令有多个设备提示异常时需要换行显示
        Map<String, List<DeviceExceptionSummary>> deviceCmdMap = deviceExceptionSummaries.stream()
                .peek(u -> {
                    // Mutates the caller's objects. A null or blank command becomes a single
                    // space, which keeps it usable as a grouping key, since Collectors.groupingBy
                    // throws NullPointerException on a null key. That space stays on the entries
                    // after the method returns.
                    if (StringUtils.isBlank(u.getDeviceCmd())) {
                        u.setDeviceCmd(" ");
                    }
                }).collect(Collectors.groupingBy(DeviceExceptionSummary::getDeviceCmd));

        // groupingBy collects into a HashMap by default, so command blocks come out in hash order
        // rather than input order. Devices inside a block keep their input order.
        deviceCmdMap.forEach((key, value) -> {
                        stringBuilder.append(key).append("\n");
                        value.forEach((u) -> {
                            // StringBuilder appends a null device name as the literal text null.
                            stringBuilder.append(u.getDeviceName()).append("(IP:");
                            String ip = u.getDeviceIp();
                            if(StringUtils.isBlank(ip)) {
                                stringBuilder.append(InspectNLSMessage.inspect_unknown);
                            } else {
                                stringBuilder.append(ip);
                            }
                            stringBuilder.append(")\n");
                        });
        });

        return stringBuilder.toString();
    }

    public DeviceExceptionSummary() {
    }

    /**
     * Stores every argument as given, with no handling of blank values.
     */
    public DeviceExceptionSummary(String serialNum, String category, String title, String severityLevel, String riskType, String ruleId, String description, String signalDeckPoint, String faultLevel, String explain, String errorMessage, String deviceNum, String device, String deviceName, String deviceIp, String deviceCmd, Integer splitSort, boolean descriptionExceed, boolean adviceExceed) {
        this.serialNum = serialNum;
        this.category = category;
        this.title = title;
        this.severityLevel = severityLevel;
        this.riskType = riskType;
        this.ruleId = ruleId;
        this.description = description;
        this.signalDeckPoint = signalDeckPoint;
        this.faultLevel = faultLevel;
        this.explain = explain;
        this.errorMessage = errorMessage;
        this.deviceNum = deviceNum;
        this.device = device;
        this.deviceName = deviceName;
        this.deviceIp = deviceIp;
        this.deviceCmd = deviceCmd;
        this.splitSort = splitSort;
        this.descriptionExceed = descriptionExceed;
        this.adviceExceed = adviceExceed;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getCategory() {
        return category;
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

    public String getRuleId() {
        return ruleId;
    }

    public String getDescription() {
        return description;
    }

    public String getSignalDeckPoint() {
        return signalDeckPoint;
    }

    public String getFaultLevel() {
        return faultLevel;
    }

    public String getExplain() {
        return explain;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public String getDevice() {
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceCmd() {
        return deviceCmd;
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

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public void setCategory(String category) {
        this.category = category;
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

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSignalDeckPoint(String signalDeckPoint) {
        this.signalDeckPoint = signalDeckPoint;
    }

    public void setFaultLevel(String faultLevel) {
        this.faultLevel = faultLevel;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceCmd(String deviceCmd) {
        this.deviceCmd = deviceCmd;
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
}
