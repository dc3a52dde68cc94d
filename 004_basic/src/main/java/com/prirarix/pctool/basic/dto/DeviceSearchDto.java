package com.prirarix.pctool.basic.dto;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 按 IP 段搜索设备的输入：起止 IP、登录方式与账号、所属客户/分组/用户
 */
public class DeviceSearchDto {

    private final StringProperty ipStart = new SimpleStringProperty();

    private final StringProperty ipEnd = new SimpleStringProperty();

    private final StringProperty protocol = new SimpleStringProperty();

    private final StringProperty encoding = new SimpleStringProperty();

    private final IntegerProperty port = new SimpleIntegerProperty();

    private final StringProperty username = new SimpleStringProperty();

    private final StringProperty password = new SimpleStringProperty();

    private final StringProperty superPassword = new SimpleStringProperty();

    private final StringProperty customerId = new SimpleStringProperty();

    private final StringProperty groupId = new SimpleStringProperty();

    private final StringProperty userId = new SimpleStringProperty();

    public String getIpStart() {
        return ipStart.get();
    }

    public void setIpStart(String ipStart) {
        this.ipStart.set(ipStart);
    }

    public StringProperty ipStartProperty() {
        return ipStart;
    }

    public String getIpEnd() {
        return ipEnd.get();
    }

    public void setIpEnd(String ipEnd) {
        this.ipEnd.set(ipEnd);
    }

    public StringProperty ipEndProperty() {
        return ipEnd;
    }

    public String getProtocol() {
        return protocol.get();
    }

    public void setProtocol(String protocol) {
        this.protocol.set(protocol);
    }

    public StringProperty protocolProperty() {
        return protocol;
    }

    public String getEncoding() {
        return encoding.get();
    }

    public void setEncoding(String encoding) {
        this.encoding.set(encoding);
    }

    public StringProperty encodingProperty() {
        return encoding;
    }

    public int getPort() {
        return port.get();
    }

    public void setPort(int port) {
        this.port.set(port);
    }

    public IntegerProperty portProperty() {
        return port;
    }

    public String getUsername() {
        return username.get();
    }

    public void setUsername(String username) {
        this.username.set(username);
    }

    public StringProperty usernameProperty() {
        return username;
    }

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String password) {
        this.password.set(password);
    }

    public StringProperty passwordProperty() {
        return password;
    }

    public String getSuperPassword() {
        return superPassword.get();
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword.set(superPassword);
    }

    public StringProperty superPasswordProperty() {
        return superPassword;
    }

    public String getCustomerId() {
        return customerId.get();
    }

    public void setCustomerId(String customerId) {
        this.customerId.set(customerId);
    }

    public StringProperty customerIdProperty() {
        return customerId;
    }

    public String getGroupId() {
        return groupId.get();
    }

    public void setGroupId(String groupId) {
        this.groupId.set(groupId);
    }

    public StringProperty groupIdProperty() {
        return groupId;
    }

    public String getUserId() {
        return userId.get();
    }

    public void setUserId(String userId) {
        this.userId.set(userId);
    }

    public StringProperty userIdProperty() {
        return userId;
    }
}
