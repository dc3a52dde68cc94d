package com.prirarix.pctool.basic.dto;

import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 客户的界面模型：客户字段，省/市/县、联系人角色与客户类型用显示名称
 */
public class CustomerVo {

    private final StringProperty id = new SimpleStringProperty();

    private final StringProperty name = new SimpleStringProperty();

    private final StringProperty contactPerson = new SimpleStringProperty();

    private final StringProperty contactPersonPhone = new SimpleStringProperty();

    private final StringProperty province = new SimpleStringProperty();

    private final StringProperty address = new SimpleStringProperty();

    private final StringProperty remark = new SimpleStringProperty();

    private final StringProperty provinceName = new SimpleStringProperty();

    private final StringProperty cityName = new SimpleStringProperty();

    private final StringProperty countryName = new SimpleStringProperty();

    private final StringProperty contactPersonRoleName = new SimpleStringProperty("");

    private final StringProperty typeName = new SimpleStringProperty("");

    public CustomerVo() {
        // 新客户的主键
        this.id.set(UUID.randomUUID().toString());
    }

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public StringProperty idProperty() {
        return id;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getContactPerson() {
        return contactPerson.get();
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson.set(contactPerson);
    }

    public StringProperty contactPersonProperty() {
        return contactPerson;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone.get();
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone.set(contactPersonPhone);
    }

    public StringProperty contactPersonPhoneProperty() {
        return contactPersonPhone;
    }

    public String getProvince() {
        return province.get();
    }

    public void setProvince(String province) {
        this.province.set(province);
    }

    public StringProperty provinceProperty() {
        return province;
    }

    public String getAddress() {
        return address.get();
    }

    public void setAddress(String address) {
        this.address.set(address);
    }

    public StringProperty addressProperty() {
        return address;
    }

    public String getRemark() {
        return remark.get();
    }

    public void setRemark(String remark) {
        this.remark.set(remark);
    }

    public StringProperty remarkProperty() {
        return remark;
    }

    public String getProvinceName() {
        return provinceName.get();
    }

    public void setProvinceName(String provinceName) {
        this.provinceName.set(provinceName);
    }

    public StringProperty provinceNameProperty() {
        return provinceName;
    }

    public String getCityName() {
        return cityName.get();
    }

    public void setCityName(String cityName) {
        this.cityName.set(cityName);
    }

    public StringProperty cityNameProperty() {
        return cityName;
    }

    public String getCountryName() {
        return countryName.get();
    }

    public void setCountryName(String countryName) {
        this.countryName.set(countryName);
    }

    public StringProperty countryNameProperty() {
        return countryName;
    }

    public String getContactPersonRoleName() {
        return contactPersonRoleName.get();
    }

    public void setContactPersonRoleName(String contactPersonRoleName) {
        this.contactPersonRoleName.set(contactPersonRoleName);
    }

    public StringProperty contactPersonRoleNameProperty() {
        return contactPersonRoleName;
    }

    public String getTypeName() {
        return typeName.get();
    }

    public void setTypeName(String typeName) {
        this.typeName.set(typeName);
    }

    public StringProperty typeNameProperty() {
        return typeName;
    }
}
