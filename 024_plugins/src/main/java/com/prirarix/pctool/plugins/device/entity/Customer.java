/*
 * Persistent CUSTOMER row mapped through BeetlSQL, holding a customer's identity, address and
 * contact details, sync and soft-delete flags, and version stamps. Every field has a plain getter
 * and setter with no checks or links between fields. customerCode is the key the dw customer
 * lookup sends to the cloud, and isAuthentication receives that lookup's result.
 */
package com.prirarix.pctool.plugins.device.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Binds this class to the CUSTOMER table for BeetlSQL reads and writes.
 */
@Table(name = "CUSTOMER")
public class Customer extends BaseEntity {


    /**
     * isDeleted and isSync are boxed Integers, so they may be null as well as any number; this
     * class enforces no range.
     */
    private Integer isDeleted;
    private Integer isSync;
    private String address;
    private String contactPerson;
    private String contactPersonPhone;
    private String contactPersonRole;
    private String customerCategory;
    /**
     * This value is sent in the cloud lookup and compared by exact string equality with the codes
     * in the reply, so case and spacing must match.
     */
    private String customerCode;
    private String name;
    private String province;
    private String remark;
    private String type;
    private String userId;
    private Date createdDate;
    private Date versionDate;
    /**
     * version and versionDate are stored independently; setting one does not update the other.
     */
    private Long version;
    /**
     * Boxed Boolean that stays null until CustomerUtil.getList sets it. An empty code list, an
     * empty reply or a failed request leaves it untouched.
     */
    private Boolean isAuthentication;
    private String country;
    private String email;
    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }
    public void setIsSync(Integer isSync) {
        this.isSync = isSync;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }
    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }
    public void setContactPersonRole(String contactPersonRole) {
        this.contactPersonRole = contactPersonRole;
    }
    public void setCustomerCategory(String customerCategory) {
        this.customerCategory = customerCategory;
    }
    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setProvince(String province) {
        this.province = province;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
    public void setVersionDate(Date versionDate) {
        this.versionDate = versionDate;
    }
    public void setVersion(Long version) {
        this.version = version;
    }
    /**
     * CustomerUtil.getList calls this with true or false for each customer according to whether
     * its code was in the reply.
     */
    public void setIsAuthentication(Boolean isAuthentication) {
        this.isAuthentication = isAuthentication;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public Integer getIsDeleted() {
        return this.isDeleted;
    }
    public Integer getIsSync() {
        return this.isSync;
    }
    public String getAddress() {
        return this.address;
    }
    public String getContactPerson() {
        return this.contactPerson;
    }
    public String getContactPersonPhone() {
        return this.contactPersonPhone;
    }
    public String getContactPersonRole() {
        return this.contactPersonRole;
    }
    public String getCustomerCategory() {
        return this.customerCategory;
    }
    /**
     * Read by CustomerUtil.getList to build the list of codes it sends.
     */
    public String getCustomerCode() {
        return this.customerCode;
    }
    public String getName() {
        return this.name;
    }
    public String getProvince() {
        return this.province;
    }
    public String getRemark() {
        return this.remark;
    }
    public String getType() {
        return this.type;
    }
    public String getUserId() {
        return this.userId;
    }
    public Date getCreatedDate() {
        return this.createdDate;
    }
    public Date getVersionDate() {
        return this.versionDate;
    }
    public Long getVersion() {
        return this.version;
    }
    /**
     * May return null, so callers that unbox to boolean need a null check first.
     */
    public Boolean getIsAuthentication() {
        return this.isAuthentication;
    }
    public String getCountry() {
        return this.country;
    }
    public String getEmail() {
        return this.email;
    }
}
