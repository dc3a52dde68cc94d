/*
 * Holds one record of a rule check run against a device: the rule and its version, the template it
 * belongs to, and the device's model, series, product line, platform, serial, address and port. It
 * also holds the task and user that ran the check, the outcome and any error text, and timing
 * values. The class only stores and returns values: each setter assigns its argument directly and
 * each getter returns the field unchanged, with no checks or conversions.
 */
package com.prirarix.pctool.plugins.inspect.entity;

import java.util.Date;

import org.beetl.sql.core.annotatoin.AutoID;

public class InspectRuleTracking {
    @AutoID()
    private int id;
    private String ruleId;
    /**
     * Held as Long, so collectTime and analysisTime are null until set; the getters return the
     * wrapper, and unboxing a null into a long throws NullPointerException.
     */
    private Long collectTime;
    private Long analysisTime;
    private String model;
    private String series;
    private String productLine;
    private String templateCode;
    private String templateName;
    private String templateParent;
    /**
     * templateType, result, error and inspectType are primitive ints, so a record that was never
     * filled in reads 0 for them and cannot show "not set". The Integer fields such as
     * ruleVersion, port, protocolType, send and userType stay null until set.
     */
    private int templateType;
    private int result;
    /**
     * Date is mutable and the setter and getter pass the same object through, so changing a Date
     * after setCreateTime or after getCreateTime also changes this record's value.
     */
    private Date createTime;
    private Integer ruleVersion;
    private int error;
    private String taskId;
    private int inspectType;
    private String deviceIp;
    /**
     * Kept apart from deviceIp with no range check, so any int value or null is accepted.
     */
    private Integer port;
    /**
     * Free text kept apart from the int error field; neither setter touches the other, so nothing
     * here keeps the two consistent.
     */
    private String errorMsg;
    private Integer protocolType;
    private Integer send;
    private String userId;
    private Integer userType;
    private String devicePlatform;
    private String deviceSn;
    private String customerName;
    private String taskCreateBy;

    public int getId() {
        return this.id;
    }

    public String getRuleId() {
        return this.ruleId;
    }

    public Long getCollectTime() {
        return this.collectTime;
    }

    public Long getAnalysisTime() {
        return this.analysisTime;
    }

    public String getModel() {
        return this.model;
    }

    public String getSeries() {
        return this.series;
    }

    public String getProductLine() {
        return this.productLine;
    }

    public String getTemplateCode() {
        return this.templateCode;
    }

    public String getTemplateName() {
        return this.templateName;
    }

    public String getTemplateParent() {
        return this.templateParent;
    }

    public int getTemplateType() {
        return this.templateType;
    }

    public int getResult() {
        return this.result;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public Integer getRuleVersion() {
        return this.ruleVersion;
    }

    public int getError() {
        return this.error;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public int getInspectType() {
        return this.inspectType;
    }

    public String getDeviceIp() {
        return this.deviceIp;
    }

    public Integer getPort() {
        return this.port;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public Integer getProtocolType() {
        return this.protocolType;
    }

    public Integer getSend() {
        return this.send;
    }

    public String getUserId() {
        return this.userId;
    }

    public Integer getUserType() {
        return this.userType;
    }

    public String getDevicePlatform() {
        return this.devicePlatform;
    }

    public String getDeviceSn() {
        return this.deviceSn;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    public String getTaskCreateBy() {
        return this.taskCreateBy;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setCollectTime(Long collectTime) {
        this.collectTime = collectTime;
    }

    public void setAnalysisTime(Long analysisTime) {
        this.analysisTime = analysisTime;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplateParent(String templateParent) {
        this.templateParent = templateParent;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setRuleVersion(Integer ruleVersion) {
        this.ruleVersion = ruleVersion;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setInspectType(int inspectType) {
        this.inspectType = inspectType;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setProtocolType(Integer protocolType) {
        this.protocolType = protocolType;
    }

    public void setSend(Integer send) {
        this.send = send;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setTaskCreateBy(String taskCreateBy) {
        this.taskCreateBy = taskCreateBy;
    }

}
