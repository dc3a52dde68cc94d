/*
 * Holds one customer record as a serializable bag of fields: identity and flags, contact details,
 * classification, owning user, timestamps, and a parent, index and label alongside a list of
 * DeviceGroup children. No method checks or converts a value, so every boxed field can be null and
 * each setter stores exactly the reference it is given. The children list is left out of Java
 * serialization, so a deserialized copy carries every other field but no children.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class CustomerDTO implements Serializable {
    /**
     * Pinned so that a recompiled class still reads streams written earlier; changing this number
     * makes readObject reject older serialized customers with InvalidClassException.
     */
    private static final long serialVersionUID = -5524631003271648292L;

    private String id;

    /**
     * Boxed Integer rather than int, so null (never set) stays distinct from 0; isSync below
     * follows the same rule.
     */
    private Integer isDeleted;

    private Integer isSync;

    private String address;

    private String contactPerson;

    private String contactPersonPhone;

    private String contactPersonRole;

    private String customerCategory;

    private String customerCode;

    private String name;

    private String province;

    private String remark;

    private String type;

    private String userId;

    private UserType userType;

    private Date createdDate;

    private Date versionDate;

    /**
     * Boxed Boolean with no default, so getIsAuthentication returns null until set, and a caller
     * that unboxes it directly would throw NullPointerException.
     */
    private Boolean isAuthentication;

    /**
     * parent and index are nullable Integers with no range check; nothing in this class ties
     * parent to another customer's id, which is a String.
     */
    private Integer parent;
    private Integer index;

    private String label;

    /**
     * transient, so Java serialization skips it and after a round trip it is null even if it held
     * groups before; the setter keeps the caller's own list, so later changes to that list show
     * through getChildren.
     */
    private transient List<DeviceGroup> children;


    public void setId(String id) {
        this.id = id;
    }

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

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setVersionDate(Date versionDate) {
        this.versionDate = versionDate;
    }

    public void setIsAuthentication(Boolean isAuthentication) {
        this.isAuthentication = isAuthentication;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setChildren(List<DeviceGroup> children) {
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public Integer getIsSync() {
        return isSync;
    }

    public String getAddress() {
        return address;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public String getContactPersonRole() {
        return contactPersonRole;
    }

    public String getCustomerCategory() {
        return customerCategory;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getName() {
        return name;
    }

    public String getProvince() {
        return province;
    }

    public String getRemark() {
        return remark;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public UserType getUserType() {
        return userType;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public Boolean getIsAuthentication() {
        return isAuthentication;
    }

    public Integer getParent() {
        return parent;
    }

    public Integer getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public List<DeviceGroup> getChildren() {
        return children;
    }
}
