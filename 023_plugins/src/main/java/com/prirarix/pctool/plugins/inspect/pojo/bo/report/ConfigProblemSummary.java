/*
 * Carries one configuration problem for a report, together with the device it was found on and the
 * command, module and template data behind it. The setters for the text and device fields pass
 * each value through EngineerReportUtils.replaceBlankVal before storing it. The remaining setters
 * and the all-arguments constructor store values exactly as given. Three int getters turn the
 * stored category, severity and risk strings into numbers through enum lookups. getModuleErrorMsg
 * turns the numeric module error type into a localized message, so those fields must be filled
 * before these getters are read.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.enums.EngineerReportSeverityLevel;
import com.prirarix.pctool.plugins.inspect.enums.FeatureFaultTypeEnumExt;
import com.prirarix.pctool.plugins.inspect.enums.FeatureRiskTypeEnumExt;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;

import java.util.List;

/**
 * Every field starts as null, false or, for ruleType, 0, and keeps that value until a setter or
 * the full constructor assigns it.
 */
public class ConfigProblemSummary {

    private String serialNum;

    private String category;

    private String title;

    private String severityLevel;

    private String riskType;

    private String description;

    private String advice;

    private String deviceName;

    private String deviceGroup;

    private String deviceType;

    private String deviceIp;

    private String deviceModel;

    private String softwareVersion;

    private String patchVersion;

    private String messageLink;

    /**
     * Stays 0 for instances made with the no-argument constructor, but the full constructor
     * overwrites it with whatever it is given, including null.
     */
    private Integer ruleType = 0;

    private String moduleName;

    private String cmd;

    private String parentCmd;

    /**
     * Read only by getModuleErrorMsg, which has a message for the values 0, 1 and 2 alone.
     */
    private Integer moduleErrorType;

    private CmdFeatureResult.ConfigTemplateInfo configTemplateInfo;

    /**
     * The setters store these lists by reference, so later changes the caller makes to the same
     * list objects show up through the getters.
     */
    private List<CmdFeatureResult.ConfigTemplateModule> configTemplateModule;

    private List<CmdFeatureResult> configTemplateRule;

    private Integer deductedScore;

    private Long finishedTime;

    private String featureId;

    private Integer splitSort;

    /**
     * Both flags default to false and change only through their setters or the full constructor;
     * this class never derives them from the length of description or advice.
     */
    private boolean descriptionExceed;
    
    private boolean adviceExceed;

    /**
     * The setters from serialNum through messageLink store the result of
     * EngineerReportUtils.replaceBlankVal rather than the raw argument, so the value read back can
     * differ from the one passed in.
     */
    public void setSerialNum(String serialNum) {
        this.serialNum = EngineerReportUtils.replaceBlankVal(serialNum);
    }

    public void setCategory(String category) {
        this.category = EngineerReportUtils.replaceBlankVal(category);
    }

    public void setTitle(String title) {
        this.title = EngineerReportUtils.replaceBlankVal(title);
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

    public void setDeviceName(String deviceName) {
        this.deviceName = EngineerReportUtils.replaceBlankVal(deviceName);
    }

    public void setDeviceGroup(String deviceGroup) {
        this.deviceGroup = EngineerReportUtils.replaceBlankVal(deviceGroup);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = EngineerReportUtils.replaceBlankVal(deviceType);
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = EngineerReportUtils.replaceBlankVal(deviceIp);
    }

    public void setDeviceModel(String deviceModel) {
       this.deviceModel = EngineerReportUtils.replaceBlankVal(deviceModel);
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = EngineerReportUtils.replaceBlankVal(softwareVersion);
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = EngineerReportUtils.replaceBlankVal(patchVersion);
    }

    public void setMessageLink(String messageLink) {
        this.messageLink = EngineerReportUtils.replaceBlankVal(messageLink);
    }

    /**
     * Looks up a numeric level for the stored risk type string through FeatureRiskTypeEnumExt.get.
     * riskType is whatever setRiskType or the constructor left, and it is null when neither was
     * called.
     */
    public int getRiskTypeLevel() {
        return FeatureRiskTypeEnumExt.get(getRiskType());
    }

    /**
     * Follows the same lookup pattern as getRiskTypeLevel, but maps the severity string through
     * EngineerReportSeverityLevel to a weight.
     */
    public int getSeverityLevelWeight() {
        return EngineerReportSeverityLevel.get(getSeverityLevel());
    }

    /**
     * The scene category is not stored; it is derived from the category string through
     * FeatureFaultTypeEnumExt on every call.
     */
    public int getSceneCategory() {
        return FeatureFaultTypeEnumExt.get(getCategory());
    }

    /**
     * Returns an empty string both when no module error type is set and when the type lies outside
     * 0 to 2, so the result alone cannot tell those two cases apart.
     */
    public String getModuleErrorMsg() {

        // Checked first because the comparisons below unbox the Integer and would throw
        // NullPointerException on null.
        if(null == this.moduleErrorType) {
            return "";
        }
        String errMsg = "";
        // Example: moduleErrorType 1 selects inspect_maybe_missing_commands_retry, while 3 or -1
        // falls through every branch and leaves errMsg as the empty string.
        if (this.moduleErrorType == 0) {
            errMsg = InspectNLSMessage.inspect_redundant_command;
        } else if (this.moduleErrorType == 1) {
            errMsg = InspectNLSMessage.inspect_maybe_missing_commands_retry;
        } else if (this.moduleErrorType == 2) {
            errMsg = InspectNLSMessage.inspect_maybe_wrong_command;
        }
        return errMsg;
    }

    public ConfigProblemSummary() {
    }

    /**
     * Assigns every field directly and so skips replaceBlankVal. A blank title passed here is kept
     * as it is, while the same value given to setTitle first goes through replaceBlankVal.
     */
    public ConfigProblemSummary(String serialNum, String category, String title, String severityLevel, String riskType, String description,
                                String advice, String deviceName, String deviceGroup, String deviceType, String deviceIp, String deviceModel,
                                String softwareVersion, String patchVersion, String messageLink, Integer ruleType, String moduleName, String cmd,
                                String parentCmd, Integer moduleErrorType, CmdFeatureResult.ConfigTemplateInfo configTemplateInfo,
                                List<CmdFeatureResult.ConfigTemplateModule> configTemplateModule, List<CmdFeatureResult> configTemplateRule,
                                Integer deductedScore, Long finishedTime, String featureId, Integer splitSort, boolean descriptionExceed,
                                boolean adviceExceed) {
        this.serialNum = serialNum;
        this.category = category;
        this.title = title;
        this.severityLevel = severityLevel;
        this.riskType = riskType;
        this.description = description;
        this.advice = advice;
        this.deviceName = deviceName;
        this.deviceGroup = deviceGroup;
        this.deviceType = deviceType;
        this.deviceIp = deviceIp;
        this.deviceModel = deviceModel;
        this.softwareVersion = softwareVersion;
        this.patchVersion = patchVersion;
        this.messageLink = messageLink;
        this.ruleType = ruleType;
        this.moduleName = moduleName;
        this.cmd = cmd;
        this.parentCmd = parentCmd;
        this.moduleErrorType = moduleErrorType;
        this.configTemplateInfo = configTemplateInfo;
        this.configTemplateModule = configTemplateModule;
        this.configTemplateRule = configTemplateRule;
        this.deductedScore = deductedScore;
        this.finishedTime = finishedTime;
        this.featureId = featureId;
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

    public String getDescription() {
        return description;
    }

    public String getAdvice() {
        return advice;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceIp() {
        return deviceIp;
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

    public String getMessageLink() {
        return messageLink;
    }

    /**
     * Returns null when the full constructor was called with a null ruleType, despite the default
     * of 0.
     */
    public Integer getRuleType() {
        return ruleType;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getCmd() {
        return cmd;
    }

    public String getParentCmd() {
        return parentCmd;
    }

    public Integer getModuleErrorType() {
        return moduleErrorType;
    }

    public CmdFeatureResult.ConfigTemplateInfo getConfigTemplateInfo() {
        return configTemplateInfo;
    }

    public List<CmdFeatureResult.ConfigTemplateModule> getConfigTemplateModule() {
        return configTemplateModule;
    }

    public List<CmdFeatureResult> getConfigTemplateRule() {
        return configTemplateRule;
    }

    public Integer getDeductedScore() {
        return deductedScore;
    }

    public Long getFinishedTime() {
        return finishedTime;
    }

    public String getFeatureId() {
        return featureId;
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

    /**
     * Unlike the setters near the top of the class, this setter and the ones after it store their
     * arguments unchanged.
     */
    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setParentCmd(String parentCmd) {
        this.parentCmd = parentCmd;
    }

    public void setModuleErrorType(Integer moduleErrorType) {
        this.moduleErrorType = moduleErrorType;
    }

    public void setConfigTemplateInfo(CmdFeatureResult.ConfigTemplateInfo configTemplateInfo) {
        this.configTemplateInfo = configTemplateInfo;
    }

    public void setConfigTemplateModule(List<CmdFeatureResult.ConfigTemplateModule> configTemplateModule) {
        this.configTemplateModule = configTemplateModule;
    }

    public void setConfigTemplateRule(List<CmdFeatureResult> configTemplateRule) {
        this.configTemplateRule = configTemplateRule;
    }

    public void setDeductedScore(Integer deductedScore) {
        this.deductedScore = deductedScore;
    }

    public void setFinishedTime(Long finishedTime) {
        this.finishedTime = finishedTime;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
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
