/*
 * Represents one configuration-exception finding tied to a device: rule and category details,
 * severity and risk text, an explanation, the device name and IP, and the command involved, plus a
 * sort key and two page-overflow flags. Besides plain accessors, addDevice builds a multi-line
 * text block from a list of such findings by grouping them on their command and listing each
 * device under it. That method reads only its argument, not the fields of the object it is called
 * on. It also writes back into the list's elements.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ConfigExceptionSummary {
    private String  serialNum;
    private String  category;
    private String  title;
    private String  severityLevel;
    private String  riskType;
    private String  ruleId;
    private String  description;
    private String  signalDeckPoint;
    private String  explain;

    private String  deviceNum;
    private String  device;
    private String  deviceName;
    private String  deviceIp;
    private String  deviceCmd;

    private Integer splitSort;
    // 描述 是否超出一页
    private boolean descriptionExceed;
    // 建议 是否超出一页
    private boolean adviceExceed;


    public String addDevice(List<ConfigExceptionSummary> configExceptionSummaries) {
        StringBuilder stringBuilder = new StringBuilder();
        // Blank commands are replaced with a single space before the classifier runs on each
        // element, because Collectors.groupingBy throws NullPointerException on a null key. This
        // also merges null, empty and whitespace-only commands into one group and leaves the space
        // stored on the caller's objects.
        Map<String, List<ConfigExceptionSummary>> deviceCmdMap = configExceptionSummaries.stream().peek(u -> {
            if (StringUtils.isBlank(u.getDeviceCmd())) {
                u.setDeviceCmd(" ");
            }
        }).collect(Collectors.groupingBy(ConfigExceptionSummary::getDeviceCmd));
        // The default map from groupingBy is a HashMap, so command groups come out in hash order
        // rather than input order, while findings inside a group keep their list order.
        deviceCmdMap.forEach((key, value) -> {
            stringBuilder.append(key).append("\n");
            value.forEach(u -> {
                // The device name is appended as is, so a null name prints as the word null.
                stringBuilder.append(u.getDeviceName()).append("(IP:");
                String ip = u.getDeviceIp();
                if (StringUtils.isBlank(ip)) {
                    stringBuilder.append(InspectNLSMessage.inspect_unknown);
                } else {
                    stringBuilder.append(ip);
                }
                stringBuilder.append(")\n");
            });
        });
        return stringBuilder.toString();
    }

    public ConfigExceptionSummary() {
    }

    /**
     * Assigns all seventeen fields directly with no blank handling, unlike addDevice, which
     * substitutes a space for blank commands.
     */
    public ConfigExceptionSummary(String serialNum, String category, String title, String severityLevel, String riskType, String ruleId, String description, String signalDeckPoint, String explain,
            String deviceNum, String device, String deviceName, String deviceIp, String deviceCmd, Integer splitSort, boolean descriptionExceed, boolean adviceExceed) {
        this.serialNum = serialNum;
        this.category = category;
        this.title = title;
        this.severityLevel = severityLevel;
        this.riskType = riskType;
        this.ruleId = ruleId;
        this.description = description;
        this.signalDeckPoint = signalDeckPoint;
        this.explain = explain;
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

    public String getExplain() {
        return explain;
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

    public void setExplain(String explain) {
        this.explain = explain;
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
