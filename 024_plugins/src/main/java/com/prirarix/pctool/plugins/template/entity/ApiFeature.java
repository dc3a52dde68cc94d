/*
 * Maps one row of the api_feature table into a serializable bean whose fields are reached only
 * through plain getters and setters. Entries can form a tree: parentId names the parent feature
 * and childList holds the children in memory, though filling childList is left to callers.
 */
package com.prirarix.pctool.plugins.template.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.beetl.sql.core.annotatoin.Table;

@Table(name = "api_feature")
public class ApiFeature extends BaseEntity implements Serializable {

    private String templateId;

    private String conclusion;

    private String functionType;

    private String featuresId;

    private String featuresName;

    /**
     * Integer rather than int, so a missing version stays null instead of becoming zero.
     */
    private Integer featuresVersion;

    private String parentId;

    private String algorithmType;

    /**
     * Boxed like featuresVersion, so an absent value is null.
     */
    private Integer suitableDevice;

    private String riipRuleId;

    private String templateProductContentId;

    /**
     * Starts as an empty ArrayList so a bean from the no-arg constructor returns a non-null list;
     * setChildList or the full constructor can replace it, including with null.
     */
    private List<ApiFeature> childList = new ArrayList<>();

    private String faultRemark;

    private String advice;

    private String faultType;


    /**
     * The getters and setters below only read or assign their field, with no checks or copying.
     */
    public String getTemplateId() {
        return templateId;
    }

    public String getConclusion() {
        return conclusion;
    }

    public String getFunctionType() {
        return functionType;
    }

    public String getFeaturesId() {
        return featuresId;
    }

    public String getFeaturesName() {
        return featuresName;
    }

    public Integer getFeaturesVersion() {
        return featuresVersion;
    }

    public String getParentId() {
        return parentId;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

    public Integer getSuitableDevice() {
        return suitableDevice;
    }

    public String getRiipRuleId() {
        return riipRuleId;
    }

    public String getTemplateProductContentId() {
        return templateProductContentId;
    }

    /**
     * Returns the stored list itself, so adding children through it changes this entity.
     */
    public List<ApiFeature> getChildList() {
        return childList;
    }

    public String getFaultRemark() {
        return faultRemark;
    }

    public String getAdvice() {
        return advice;
    }

    public String getFaultType() {
        return faultType;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public void setFeaturesId(String featuresId) {
        this.featuresId = featuresId;
    }

    public void setFeaturesName(String featuresName) {
        this.featuresName = featuresName;
    }

    public void setFeaturesVersion(Integer featuresVersion) {
        this.featuresVersion = featuresVersion;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setAlgorithmType(String algorithmType) {
        this.algorithmType = algorithmType;
    }

    public void setSuitableDevice(Integer suitableDevice) {
        this.suitableDevice = suitableDevice;
    }

    public void setRiipRuleId(String riipRuleId) {
        this.riipRuleId = riipRuleId;
    }

    public void setTemplateProductContentId(String templateProductContentId) {
        this.templateProductContentId = templateProductContentId;
    }

    /**
     * Keeps the caller's list reference; later changes to that list show through this entity.
     */
    public void setChildList(List<ApiFeature> childList) {
        this.childList = childList;
    }

    public void setFaultRemark(String faultRemark) {
        this.faultRemark = faultRemark;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    /**
     * Assigns all fifteen fields in declaration order; a null childList argument replaces the
     * empty-list default, so getChildList then returns null.
     */
    public ApiFeature(String templateId, String conclusion, String functionType, String featuresId, String featuresName, Integer featuresVersion, String parentId
            , String algorithmType, Integer suitableDevice, String riipRuleId, String templateProductContentId, List<ApiFeature> childList, String faultRemark, String advice, String faultType) {
        this.templateId = templateId;
        this.conclusion = conclusion;
        this.functionType = functionType;
        this.featuresId = featuresId;
        this.featuresName = featuresName;
        this.featuresVersion = featuresVersion;
        this.parentId = parentId;
        this.algorithmType = algorithmType;
        this.suitableDevice = suitableDevice;
        this.riipRuleId = riipRuleId;
        this.templateProductContentId = templateProductContentId;
        this.childList = childList;
        this.faultRemark = faultRemark;
        this.advice = advice;
        this.faultType = faultType;
    }

    /**
     * Declared explicitly because the full constructor removes Java's implicit default one; it
     * leaves childList empty and every other field null.
     */
    public ApiFeature() {
    }
}
