/*
 * Holds one device's attributes as JavaFX properties, so UI controls can bind to them through the
 * matching get, set and property methods. The constructor fills in defaults: a random UUID id,
 * UNKNOWN type and state, telnet on port 23, gbk encoding, an empty serial port and baud rate
 * 9600. Setting the plugin id, serial number or last state recomputes the inspect indicator from
 * the current values of all three. Until one of those three setters runs, the indicator stays
 * null. setUri only pulls the baud rate out of the URI string it is given. getUri does not return
 * the stored string; it builds a new URI from the connection fields.
 */
package com.prirarix.pctool.basic.dto;

import com.prirarix.pctool.basic.dto.enums.DeviceInspectIndicator;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 设备实体对象，用于处理用户界面逻辑<br>
 *
 *
 */
public class DeviceVo {

    /**
     * Selection flag for the device; the constructor sets it to false, and toString prints it
     * under the label "checked".
     */
    private BooleanProperty checkBox = new SimpleBooleanProperty();
    private StringProperty customerName = new SimpleStringProperty();
    private StringProperty groupName = new SimpleStringProperty();
    protected StringProperty id = new SimpleStringProperty();
    protected StringProperty pluginId = new SimpleStringProperty();
    protected StringProperty name = new SimpleStringProperty();
    protected StringProperty vendorId = new SimpleStringProperty();
    protected StringProperty model = new SimpleStringProperty();
    protected StringProperty serialNumber = new SimpleStringProperty();
    protected StringProperty hardwareVersion = new SimpleStringProperty();
    protected StringProperty softwareVersion = new SimpleStringProperty();
    protected SimpleObjectProperty<DeviceType> type = new SimpleObjectProperty<DeviceType>();
    protected StringProperty customerId = new SimpleStringProperty();
    protected StringProperty groupId = new SimpleStringProperty();
    protected StringProperty comPort = new SimpleStringProperty();
    /**
     * Starts at 9600, and setBaudRate keeps it from becoming null by falling back to 9600; setUri
     * can replace it with whatever URIUtil.getBaudRate parses.
     */
    protected ObjectProperty<Integer> baudRate = new SimpleObjectProperty(Integer.valueOf(9600));
    protected ObjectProperty<Date> createdDate = new SimpleObjectProperty<Date>();
    /**
     * Holds the last string passed to setUri; getUri builds its result from the other fields and
     * does not read this property.
     */
    protected StringProperty uri = new SimpleStringProperty();
    protected ObjectProperty<DeviceState> lastState = new SimpleObjectProperty<DeviceState>();
    // 设备登录用户信息
    protected StringProperty protocol = new SimpleStringProperty();
    /**
     * Starts as an empty string rather than null, so getIp returns "" on a new instance.
     */
    protected StringProperty ip = new SimpleStringProperty("");
    protected IntegerProperty port = new SimpleIntegerProperty();
    protected StringProperty encoding = new SimpleStringProperty();
    protected StringProperty username = new SimpleStringProperty();
    protected StringProperty superUsername = new SimpleStringProperty();
    protected StringProperty password = new SimpleStringProperty();
    protected StringProperty superPassword = new SimpleStringProperty();
    protected StringProperty stateRemark = new SimpleStringProperty();

    /**
     * Derived by computeInspectIndicator and null on a new instance; a value stored through
     * setInspectIndicator is replaced by the next call to setPluginId, setSerialNumber or
     * setLastState.
     */
    protected ObjectProperty<DeviceInspectIndicator> inspectIndicator = new SimpleObjectProperty<DeviceInspectIndicator>();

    /**
     * Each instance gets its own random UUID as id, so two default-built objects have different
     * ids unless setId is called. The defaults below apply before any setter runs, and the inspect
     * indicator is not computed here.
     */
    public DeviceVo() {
        // 生成随机UUID作为主键
        this.id.set(UUID.randomUUID().toString());

        this.checkBox.set(false);
        this.type.set(DeviceType.UNKNOWN);
        this.createdDate.set(new Date());
        this.lastState.set(DeviceState.UNKNOWN);
        // 如果设备未设置串口，设置串口属性默认值
        this.comPort.set("");
        // 默认连接协议为telnet
        this.protocol.set("telnet");
        this.port.set(23);
        this.encoding.set("gbk");
    }

    public String getComPort() {
        return comPort.get();
    }

    public StringProperty comPortProperty() {
        return this.comPort;
    }

    public void setComPort(String comPort) {
        this.comPort.set(comPort);
    }

    public String getGroupId() {
        return groupId.get();
    }

    public StringProperty groupIdProperty() {
        return this.groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId.set(groupId);
    }

    public boolean isCheckBox() {
        return checkBox.get();
    }

    public BooleanProperty checkBoxProperty() {
        return this.checkBox;
    }

    public void setCheckBox(boolean checkBox) {
        this.checkBox.set(checkBox);
    }

    public String getCustomerName() {
        return customerName.get();
    }

    public void setCustomerName(String customerName) {
        this.customerName.set(customerName);
    }

    public StringProperty customerNameProperty() {
        return customerName;
    }

    public String getGroupName() {
        return groupName.get();
    }

    public void setGroupName(String groupName) {
        this.groupName.set(groupName);
    }

    public StringProperty groupNameProperty() {
        return groupName;
    }

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public StringProperty idProperty() {
        return this.id;
    }

    public String getPluginId() {
        return pluginId.get();
    }

    public void setPluginId(String pluginId) {
        this.pluginId.set(pluginId);
        // The plugin id decides between the SN_NULL_FIREWALL and SN_NULL results, so a change here
        // can change the indicator even when the serial number stays the same.
        computeInspectIndicator();
    }

    public StringProperty pluginIdProperty() {
        return pluginId;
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

    public String getVendorId() {
        return vendorId.get();
    }

    public void setVendorId(String vendorId) {
        this.vendorId.set(vendorId);
    }

    public StringProperty vendorIdProperty() {
        return this.vendorId;
    }

    public String getModel() {
        return model.get();
    }

    public void setModel(String model) {
        this.model.set(model);
    }

    public StringProperty modelProperty() {
        return this.model;
    }

    public String getSerialNumber() {
        return serialNumber.get();
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber.set(serialNumber);
        // The serial number decides between the missing, format-error and OK results whenever the
        // last state is ONLINE.
        computeInspectIndicator();
    }

    public StringProperty serialNumberProperty() {
        return this.serialNumber;
    }

    public String getHardwareVersion() {
        return hardwareVersion.get();
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion.set(hardwareVersion);
    }

    public StringProperty hardwareVersionProperty() {
        return this.hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion.get();
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion.set(softwareVersion);
    }

    public StringProperty softwareVersionProperty() {
        return this.softwareVersion;
    }

    public DeviceType getType() {
        return this.type.get();
    }

    public void setType(DeviceType type) {
        this.type.set(type);
    }

    public ObjectProperty<DeviceType> typeProperty() {
        return this.type;
    }

    public DeviceState getLastState() {
        return this.lastState.get();
    }

    public void setLastState(DeviceState lastState) {
        this.lastState.set(lastState);
        // Each recompute reads all three inputs, so the final indicator does not depend on the
        // order in which the three setters are called. For example, setting the serial "AB12" and
        // then the state ONLINE gives OK either way.
        computeInspectIndicator();
    }

    public ObjectProperty<DeviceState> lastStateProperty() {
        return this.lastState;
    }

    public String getCustomerId() {
        return customerId.get();
    }

    public void setCustomerId(String customerId) {
        this.customerId.set(customerId);
    }

    public StringProperty customerIdProperty() {
        return this.customerId;
    }

    public Date getCreatedDate() {
        return createdDate.get();
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate.set(createdDate);
    }

    public ObjectProperty<Date> createdDateProperty() {
        return this.createdDate;
    }

    public String getProtocol() {
        return this.protocol.get();
    }

    public void setProtocol(String protocol) {
        this.protocol.set(protocol);
    }

    /**
     * Property accessor for the protocol field; the method name is spelled protocold, so bindings
     * must call it exactly as written.
     */
    public StringProperty protocoldProperty() {
        return this.protocol;
    }

    public String getIp() {
        return ip.get();
    }

    public void setIp(String ip) {
        this.ip.set(ip);
    }

    public StringProperty ipProperty() {
        return this.ip;
    }

    public int getPort() {
        return port.get();
    }

    public void setPort(int port) {
        this.port.set(port);
    }

    public IntegerProperty portProperty() {
        return this.port;
    }

    public String getEncoding() {
        return encoding.get();
    }

    public void setEncoding(String encoding) {
        this.encoding.set(encoding);
    }

    public StringProperty encodingProperty() {
        return this.encoding;
    }

    public String getUsername() {
        return username.get();
    }

    public void setUsername(String username) {
        this.username.set(username);
    }

    public StringProperty usernameProperty() {
        return this.username;
    }

    public String getSuperUsername() {
        return superUsername.get();
    }

    public void setSuperUsername(String superUsername) {
        this.superUsername.set(superUsername);
    }

    public StringProperty superUsernameProperty() {
        return this.superUsername;
    }

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String password) {
        this.password.set(password);
    }

    public StringProperty passwordProperty() {
        return this.password;
    }

    public String getSuperPassword() {
        return superPassword.get();
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword.set(superPassword);
    }

    public StringProperty superPasswordProperty() {
        return this.superPassword;
    }

    public String getStateRemark() {
        return this.stateRemark.get();
    }

    public void setStateRemark(String stateRemark) {
        this.stateRemark.set(stateRemark);
    }

    public StringProperty stateRemarkProperty() {
        return this.stateRemark;
    }

    public DeviceInspectIndicator getInspectIndicator() {
        return inspectIndicator.get();
    }

    public void setInspectIndicator(DeviceInspectIndicator inspectIndicator) {
        this.inspectIndicator.set(inspectIndicator);
    }

    public ObjectProperty<DeviceInspectIndicator> inspectIndicatorProperty() {
        return this.inspectIndicator;
    }

    public Integer getBaudRate() {
        return this.baudRate.get();
    }

    /**
     * A null argument resets the rate to 9600 instead of storing null. For example,
     * setBaudRate(null) followed by getBaudRate() returns 9600.
     */
    public void setBaudRate(Integer baudRate) {
        if (Objects.isNull(baudRate)) {
            this.baudRate.set(Integer.valueOf(9600));
        } else {
            this.baudRate.set(baudRate);
        }
    }

    public ObjectProperty<Integer> baudRateProperty() {
        return this.baudRate;
    }
    

    /**
     * A null or blank string skips parsing and leaves the baud rate unchanged. A string that does
     * not parse as a URI is ignored in the same way, because the URISyntaxException is swallowed.
     * In both cases the raw string is still stored in the uri property.
     */
    public void setUri(String uri) {
        try {
            if (StringUtils.isNotBlank(uri)) {
            	// 从URI获取波特率
                baudRate.set(URIUtil.getBaudRate(new URI(uri)));
            }
        } catch (URISyntaxException e) {
        }
        this.uri.set(uri);
    }

    /**
     * Passes protocol, ip, port, both sets of credentials, encoding, serial port and baud rate to
     * URIUtil.Builder and returns the built URI as a string. Any exception from building passes to
     * the caller. The value stored by setUri does not affect the result.
     */
    public String getUri() throws Exception {
        return new URIUtil.Builder(protocol.get(), ip.get(), port.get()).setUsername(username.get())
                .setPassword(password.get()).setSuperUsername(superUsername.get())
                .setSuperPassword(superPassword.get()).setEncoding(encoding.get()).setComPort(comPort.get())
                .setBaudRate(baudRate.get()).build().toString();
    }


    /**
     * Lists most fields in declaration order. It leaves out groupName, baudRate, uri, stateRemark
     * and inspectIndicator.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceVo [checked=");
        builder.append(checkBox.getValue());
        builder.append(", customerName=");
        builder.append(customerName.getValue());
        builder.append(", id=");
        builder.append(id.getValue());
        builder.append(", pluginId=");
        builder.append(pluginId.getValue());
        builder.append(", name=");
        builder.append(name.getValue());
        builder.append(", vendorId=");
        builder.append(vendorId.getValue());
        builder.append(", model=");
        builder.append(model.getValue());
        builder.append(", serialNumber=");
        builder.append(serialNumber.getValue());
        builder.append(", hardwareVersion=");
        builder.append(hardwareVersion.getValue());
        builder.append(", softwareVersion=");
        builder.append(softwareVersion.getValue());
        builder.append(", type=");
        builder.append(type.getValue());
        builder.append(", customerId=");
        builder.append(customerId.getValue());
        builder.append(", comPort=");
        builder.append(comPort.getValue());
        builder.append(", groupId=");
        builder.append(groupId.getValue());
        builder.append(", createdDate=");
        builder.append(createdDate.getValue());
        builder.append(", lastState=");
        builder.append(lastState.getValue());
        builder.append(", protocol=");
        builder.append(protocol.getValue());
        builder.append(", ip=");
        builder.append(ip.getValue());
        builder.append(", port=");
        builder.append(port.getValue());
        builder.append(", encoding=");
        builder.append(encoding.getValue());
        builder.append(", username=");
        builder.append(username.getValue());
        builder.append(", superUsername=");
        builder.append(superUsername.getValue());
        builder.append(", password=");
        builder.append(password.getValue());
        builder.append(", superPassword=");
        builder.append(superPassword.getValue());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Any last state other than ONLINE gives OFFLINE, including UNKNOWN and null, and the serial
     * number is then ignored. For an ONLINE device: a blank serial number gives SN_NULL_FIREWALL
     * or SN_NULL, depending on the plugin id. Otherwise, a serial number with an inner space gives
     * SN_FORMAT_ERROR and any other serial number gives OK.
     */
    private void computeInspectIndicator() {
        DeviceInspectIndicator inspectIndicatorTmp = null;
        // Calling equals on the constant means a null state gives OFFLINE instead of throwing.
        if (!DeviceState.ONLINE.equals(lastState.get())) {
            inspectIndicatorTmp = DeviceInspectIndicator.OFFLINE;
        } else {
            // A null, empty or whitespace-only serial number counts as missing; only the
            // "prirarix_NEW_NGFW" plugin id gets the firewall variant of the missing indicator.
            if (StringUtils.isBlank(serialNumber.get())) {
                if ("prirarix_NEW_NGFW".equals(pluginId.get())) {
                    inspectIndicatorTmp = DeviceInspectIndicator.SN_NULL_FIREWALL;
                } else {
                    inspectIndicatorTmp = DeviceInspectIndicator.SN_NULL;
                }
            } else {
                // Trimming first means leading and trailing blanks are allowed. For example, "
                // AB12 " gives OK, while " AB 12 " trims to "AB 12" and gives SN_FORMAT_ERROR.
                // Only the space character is checked, so an inner tab still gives OK.
                if (serialNumber.get().trim().contains(" ")) {
                    inspectIndicatorTmp = DeviceInspectIndicator.SN_FORMAT_ERROR;
                } else {
                    inspectIndicatorTmp = DeviceInspectIndicator.OK;
                }
            }
        }
        inspectIndicator.set(inspectIndicatorTmp);
    }

}
