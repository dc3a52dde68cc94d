/*
 * Plain bean of application preferences with hand-written accessors and no other logic. It holds
 * debug and plugin-update switches, concurrency and thread counts, an exit setting, a join-improve
 * flag, a model type, customer contact details and a user type. The primitive boolean fields read
 * as false until they are set. The Integer counts stay null until a caller assigns them, so
 * readers must handle null before unboxing.
 */
package com.prirarix.pctool.setting.pojo.dto;

import com.prirarix.pctool.common.enums.UserType;

public class SystemPreferenceDto {
    private boolean pctoolDebugIsSelect;

    private boolean pluginUpdateIsSelect;

    private Integer testConcurrentCount;

    private Integer testConcurrentPeriod;

    private Integer collectThreadCount;

    private Integer ruleThreadCount;

    private boolean appExitSetting;

    /**
     * The explicit false matches the default Java gives any boolean field, so a new instance
     * reports false until the setter is called.
     */
    private boolean joinImprove = false;

    /**
     * Starts at 1 rather than null, so getModelType returns 1 on a fresh instance even if no value
     * is ever assigned.
     */
    private Integer modelType = 1;

    private String customerName;

    private String customerContactPerson;

    private String customerContactPhone;

    /**
     * Typed as the UserType enum, unlike the String userType carried by UserMessageDto.
     */
    private UserType userType;

    public void setPctoolDebugIsSelect(boolean pctoolDebugIsSelect) {
        this.pctoolDebugIsSelect = pctoolDebugIsSelect;
    }

    public void setPluginUpdateIsSelect(boolean pluginUpdateIsSelect) {
        this.pluginUpdateIsSelect = pluginUpdateIsSelect;
    }

    public void setTestConcurrentCount(Integer testConcurrentCount) {
        this.testConcurrentCount = testConcurrentCount;
    }

    public void setTestConcurrentPeriod(Integer testConcurrentPeriod) {
        this.testConcurrentPeriod = testConcurrentPeriod;
    }

    public void setCollectThreadCount(Integer collectThreadCount) {
        this.collectThreadCount = collectThreadCount;
    }

    public void setRuleThreadCount(Integer ruleThreadCount) {
        this.ruleThreadCount = ruleThreadCount;
    }

    public void setAppExitSetting(boolean appExitSetting) {
        this.appExitSetting = appExitSetting;
    }

    public void setJoinImprove(boolean joinImprove) {
        this.joinImprove = joinImprove;
    }

    public void setModelType(Integer modelType) {
        this.modelType = modelType;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerContactPerson(String customerContactPerson) {
        this.customerContactPerson = customerContactPerson;
    }

    public void setCustomerContactPhone(String customerContactPhone) {
        this.customerContactPhone = customerContactPhone;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    /**
     * The getter uses the "is" form expected for a primitive boolean, so the bean property name
     * stays pctoolDebugIsSelect.
     */
    public boolean isPctoolDebugIsSelect() {
        return pctoolDebugIsSelect;
    }

    public boolean isPluginUpdateIsSelect() {
        return pluginUpdateIsSelect;
    }

    /**
     * Returns the boxed Integer as stored, which may be null; assigning it to an int unboxes it
     * and throws NullPointerException on null.
     */
    public Integer getTestConcurrentCount() {
        return testConcurrentCount;
    }

    public Integer getTestConcurrentPeriod() {
        return testConcurrentPeriod;
    }

    public Integer getCollectThreadCount() {
        return collectThreadCount;
    }

    public Integer getRuleThreadCount() {
        return ruleThreadCount;
    }

    public boolean isAppExitSetting() {
        return appExitSetting;
    }

    public boolean isJoinImprove() {
        return joinImprove;
    }

    public Integer getModelType() {
        return modelType;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerContactPerson() {
        return customerContactPerson;
    }

    public String getCustomerContactPhone() {
        return customerContactPhone;
    }

    public UserType getUserType() {
        return userType;
    }
}
