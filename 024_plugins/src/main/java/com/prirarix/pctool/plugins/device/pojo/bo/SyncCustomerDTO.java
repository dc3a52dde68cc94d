/*
 * Carries one customer record as plain state: each private field has a public setter and getter
 * with no checks, conversion or defaults, so every field stays null until it is set. It implements
 * Serializable, so all its field types (String, Boolean, the UserType enum and Date) must stay
 * serializable for instances to be written out by Java serialization.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.common.enums.UserType;

import java.io.Serializable;
import java.util.Date;

public class SyncCustomerDTO implements Serializable {
    private String id;

    /**
     * Boxed Boolean rather than boolean, so the flag has three states: true, false, and null when
     * it was never set. Unboxing a null into a boolean throws NullPointerException.
     */
    private Boolean isDeleted;

    /**
     * Same three-state rule as isDeleted. The accessor pair getIsSync/setIsSync gives the
     * JavaBeans property name isSync, not sync.
     */
    private Boolean isSync;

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

    /**
     * Held as the UserType enum, whereas SyncDataDto carries the user type as an Integer, so
     * moving a value between the two needs an explicit mapping.
     */
    private UserType userType;

    /**
     * Date is mutable, and the getters and setters pass the same reference, so a caller that
     * changes a returned Date also changes this object's value.
     */
    private Date createdDate;

    private Date versionDate;

    public void setId(String id){
        this.id = id;
    }
    public void setIsDeleted(Boolean isDeleted){
        this.isDeleted = isDeleted;
    }
    public void setIsSync(Boolean isSync){
        this.isSync = isSync;
    }
    public void setAddress(String address){
        this.address = address;
    }
    public void setContactPerson(String contactPerson){
        this.contactPerson = contactPerson;
    }
    public void setContactPersonPhone(String contactPersonPhone){
        this.contactPersonPhone = contactPersonPhone;
    }
    public void setContactPersonRole(String contactPersonRole){
        this.contactPersonRole = contactPersonRole;
    }
    public void setCustomerCategory(String customerCategory){
        this.customerCategory = customerCategory;
    }
    public void setCustomerCode(String customerCode){
        this.customerCode = customerCode;
    }
    public void setName(String name){
        this.name = name;
    }
    public void setProvince(String province){
        this.province = province;
    }
    public void setRemark(String remark){
        this.remark = remark;
    }
    public void setType(String type){
        this.type = type;
    }
    public void setUserId(String userId){
        this.userId = userId;
    }
    public void setUserType(UserType userType){
        this.userType = userType;
    }
    public void setCreatedDate(Date createdDate){
        this.createdDate = createdDate;
    }
    public void setVersionDate(Date versionDate){
        this.versionDate = versionDate;
    }
    public String getId(){
        return id;
    }
    /**
     * Returns the boxed value as stored, so callers must handle null before using it in a
     * condition.
     */
    public Boolean getIsDeleted(){
        return isDeleted;
    }
    public Boolean getIsSync(){
        return isSync;
    }
    public String getAddress(){
        return address;
    }
    public String getContactPerson(){
        return contactPerson;
    }
    public String getContactPersonPhone(){
        return contactPersonPhone;
    }
    public String getContactPersonRole(){
        return contactPersonRole;
    }
    public String getCustomerCategory(){
        return customerCategory;
    }
    public String getCustomerCode(){
        return customerCode;
    }
    public String getName(){
        return name;
    }
    public String getProvince(){
        return province;
    }
    public String getRemark(){
        return remark;
    }
    public String getType(){
        return type;
    }
    public String getUserId(){
        return userId;
    }
    public UserType getUserType(){
        return userType;
    }
    public Date getCreatedDate(){
        return createdDate;
    }
    public Date getVersionDate(){
        return versionDate;
    }

}
