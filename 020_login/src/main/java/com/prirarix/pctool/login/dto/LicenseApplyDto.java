/*
 * Carries a license application: customer and applicant details, the requesting user's id, type
 * and token, and the state and result of the application. Callers fill it through the setters.
 * They then turn it into a query string of the nine customer and applicant fields with toGetParam,
 * or into JSON text with toJson. The class does no validation; each setter stores its argument
 * unchanged.
 */
package com.prirarix.pctool.login.dto;

import com.prirarix.pctool.framework.util.lang.JsonUtils;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

public class LicenseApplyDto {

    /**
     * 客户名称
     */
    private String customerName;

    /**
     * 客户联系人
     */
    private String customerContactPerson;

    /**
     * 联系电话
     */
    private String customerContactPhone;

    /**
     * 客户地址
     */
    private String customerAddress;

    /**
     * ESN
     */
    private String esn;

    /**
     * 申请人
     */
    private String applyPerson;

    /**
     * 申请人联系电话
     */
    private String applyPhone;

    /**
     * 接收授权邮箱
     */
    private String receiveLicenseEmail;

    /**
     * 申请时间
     */
    private Date applyDate;

    /**
     * 用户工号
     */
    private String userId;

    /**
     * 用户类型
     */
    private String userType;
    
    /**
     * 登录令牌
     */
    private String token;

    /**
     * 申请状态
     */
    private int applyState;

    /**
     * 申请结果
     */
    private String applyResult;

    /**
     * 转成参数
     */
    public String toGetParam() {
        // The application time is rendered at second precision with a 24-hour clock, in the JVM's
        // default time zone.
        String applyDateStr = DateFormatUtils.format(applyDate, "yyyy-MM-dd HH:mm:ss");
        // Placeholders {0} to {8} map in order to the short keys n, cp, ct, a, sn, ap, at, e and
        // d. Values are inserted as given, with no URL encoding, and a null field is written as
        // the text null. The user id, type, token, state and result are not part of this string.
        return MessageFormat.format("n={0}&cp={1}&ct={2}&a={3}&sn={4}&ap={5}&at={6}&e={7}&d={8}",
            customerName,
            customerContactPerson,
            customerContactPhone,
            customerAddress,
            esn,
            applyPerson,
            applyPhone,
            receiveLicenseEmail,
            applyDateStr);
    }

    /**
     * 转JSON
     */
    public String toJson() {
        // Serialization is handed entirely to JsonUtils, so which fields appear and how the date
        // is written depend on its settings.
        return JsonUtils.toJson(this);
    }

    /**
     * The setters and getters below only store and return fields.
     */
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerContactPerson(String customerContactPerson) {
        this.customerContactPerson = customerContactPerson;
    }

    public void setCustomerContactPhone(String customerContactPhone) {
        this.customerContactPhone = customerContactPhone;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public void setEsn(String esn) {
        this.esn = esn;
    }

    public void setApplyPerson(String applyPerson) {
        this.applyPerson = applyPerson;
    }

    public void setApplyPhone(String applyPhone) {
        this.applyPhone = applyPhone;
    }

    public void setReceiveLicenseEmail(String receiveLicenseEmail) {
        this.receiveLicenseEmail = receiveLicenseEmail;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @param userType the userType to set
     */
    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @param applyState the applyState to set
     */
    public void setApplyState(int applyState) {
        this.applyState = applyState;
    }

    /**
     * @param applyResult the applyResult to set
     */
    public void setApplyResult(String applyResult) {
        this.applyResult = applyResult;
    }

    /**
     * @return the customerName
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * @return the customerContactPerson
     */
    public String getCustomerContactPerson() {
        return customerContactPerson;
    }

    /**
     * @return the customerContactPhone
     */
    public String getCustomerContactPhone() {
        return customerContactPhone;
    }

    /**
     * @return the customerAddress
     */
    public String getCustomerAddress() {
        return customerAddress;
    }

    /**
     * @return the esn
     */
    public String getEsn() {
        return esn;
    }

    /**
     * @return the applyPerson
     */
    public String getApplyPerson() {
        return applyPerson;
    }

    /**
     * @return the applyPhone
     */
    public String getApplyPhone() {
        return applyPhone;
    }

    /**
     * @return the receiveLicenseEmail
     */
    public String getReceiveLicenseEmail() {
        return receiveLicenseEmail;
    }

    /**
     * @return the applyDate
     */
    public Date getApplyDate() {
        return applyDate;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return the userType
     */
    public String getUserType() {
        return userType;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return the applyState
     */
    public int getApplyState() {
        // applyState is a primitive int, so a DTO whose state was never set reports 0.
        return applyState;
    }

    /**
     * @return the applyResult
     */
    public String getApplyResult() {
        return applyResult;
    }
}
