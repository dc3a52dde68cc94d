/*
 * Carries one device between layers: connection settings and credentials behind the IUriDevice
 * getters, inventory and warranty data, ownership, sync flags and UI state such as checked and
 * keywords. Most members are plain accessors; the few with logic derive display text from the
 * DeviceState and DeviceSnmpStatus enums and normalise the device role. Identity is the ip alone,
 * so equals and hashCode treat any two instances with the same ip as one device, which governs how
 * it behaves in sets and as a map key. toString reads through the getters, so derived text appears
 * there rather than the raw cached fields.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.plugins.device.entity.IUriDevice;
import com.prirarix.pctool.plugins.device.enums.DeviceSnmpStatus;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.enums.DeviceType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DeviceDTO implements IUriDevice, Serializable {


    /********** Device **********/

    private String id;

    /**
     * protected, unlike most fields, so subclasses can read and write it without the accessor;
     * baudRate below is the same.
     */
    protected Integer isUpload;

    private Integer isDeleted;

    /**
     * Kept apart from the Integer isDeleted; neither setter updates the other, so a caller that
     * reads both must set both.
     */
    private Boolean isDeletedBool;

    private Integer isSync;

    private Integer port;

    private String agreeImprove;

    private String comPort;

    private String customerId;

    private String customerName;

    private String encoding;

    private String groupId;

    private String groupName;

    private String hardwareVersion;

    private String ip;

    /**
     * The three IPv4 scope lists are stored and returned as the very list objects the caller
     * passed, with no copy or validation.
     */
    private List<String> ipv4Scope1;

    private List<String> ipv4Scope2;

    private List<String> ipv4Scope3;

    private String isNetNode;

    /**
     * setLastState writes both lastState and lastStateStr; setLastStateStr writes only the string,
     * and getLastStateStr reads only lastState.
     */
    private DeviceState lastState;

    private String lastStateStr;

    private String model;

    private String name;

    private String password;

    private String pluginId;

    private String projectCode;

    private String protocol;

    private String serialNumber;

    private String softwareVersion;

    private String platform;

    private String stateRemark;

    private String superPassword;

    private String superUsername;

    /**
     * type and typeText are independent: setType does not fill typeText, so a caller that needs
     * the text sets it separately.
     */
    private DeviceType type;

    private String typeText;

    private String username;

    private String userId;

    private UserType userType;

    private String vendorId;

    private Date createdDate;

    private Date versionDate;

    private Boolean isRepeat;

    private String patchVersion;

    private Long version;

    private String machineAgentId;

    private String machineRoom;

    private String cabinet;

    private String locationU;

    private String guaranteeStatus;

    private Date shipment;

    private Date guaranteeStart;

    private Date guaranteeEnd;

    private String restfulProtocol;

    /**
     * snmpStatusText is written by setSnmpStatus from the enum or by setSnmpStatusText, and read
     * back through getSnmpStatusText, which prefers the enum.
     */
    private DeviceSnmpStatus snmpStatus;

    private String snmpStatusText;

    private String readCommunity;

    private String writeCommunity;

    private String enableMode;

    protected String baudRate;

    /**
     * The only field with an initial value: a new instance reports false, but setChecked(null) can
     * still make it null.
     */
    private Boolean checked = false;

    private String keywords;

    private String databaseName;

    /**
     * deviceRole is set only through setDeviceRole, which rewrites hyphens; deviceRoleName below
     * is stored unchanged.
     */
    private String deviceRole;

    private String deviceRoleName;

    /**
     * Derived on every call from lastState, not from the stored lastStateStr: with lastState null
     * it returns null even after setLastStateStr("x"), and after setLastState(s) it returns
     * s.getText().
     */
    public String getLastStateStr() {
        if (null != this.lastState) {
            return this.lastState.getText();
        }
        return null;
    }

    /**
     * Sets the enum and caches its text in one step; passing null clears both fields, so old text
     * never outlives a cleared state.
     */
    public void setLastState(DeviceState lastState) {
        this.lastState = lastState;
        this.lastStateStr = lastState != null ? lastState.getText() : null;
    }

    /**
     * The enum wins: with snmpStatus set its text is returned, and only when snmpStatus is null
     * does the stored snmpStatusText come back, for example text set through setSnmpStatusText on
     * an instance that never received an enum.
     */
    public String getSnmpStatusText() {
        if (null != this.snmpStatus) {
            return this.snmpStatus.getText();
        }
        return this.snmpStatusText;
    }

    /**
     * Unlike setLastState, null clears only the enum and leaves snmpStatusText as it was, so after
     * setSnmpStatus(s) then setSnmpStatus(null), getSnmpStatusText still returns the text of s.
     */
    public void setSnmpStatus(DeviceSnmpStatus deviceSnmpStatus) {
        this.snmpStatus = deviceSnmpStatus;
        if (deviceSnmpStatus != null) {
            this.snmpStatusText = deviceSnmpStatus.getText();
        }
    }

    /**
     * Turns every hyphen into a slash, so "a-b-c" is stored as "a/b/c"; null is stored as null and
     * a role without hyphens is stored unchanged, and no setter path keeps hyphens.
     */
    public void setDeviceRole(String deviceRole) {
        if (deviceRole != null) {
            if (deviceRole.contains("-")) {
                deviceRole = deviceRole.replace("-", "/");
            }
        }
        this.deviceRole = deviceRole;
    }

    /**
     * Equality rests on ip alone: two devices differing in every other field but sharing an ip are
     * equal, and so are two with a null ip; hashCode must keep using the same set of fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain DeviceDTO
        // even with the same ip, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceDTO deviceDTO = (DeviceDTO) o;
        // Objects.equals handles null on either side: both null gives true and one null gives
        // false, with no NullPointerException.
        return Objects.equals(ip, deviceDTO.ip);
    }

    /**
     * Hashes only ip to stay consistent with equals; a null ip yields a fixed hash rather than
     * throwing.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ip);
    }

    public String getId() {
        return id;
    }

    public Integer getIsUpload() {
        return isUpload;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public Boolean getIsDeletedBool() {
        return isDeletedBool;
    }

    public Integer getIsSync() {
        return isSync;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    public String getAgreeImprove() {
        return agreeImprove;
    }

    @Override
    public String getComPort() {
        return comPort;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * The value returned here is also the sole key for equals and hashCode.
     */
    @Override
    public String getIp() {
        return ip;
    }

    public List<String> getIpv4Scope1() {
        return ipv4Scope1;
    }

    public List<String> getIpv4Scope2() {
        return ipv4Scope2;
    }

    public List<String> getIpv4Scope3() {
        return ipv4Scope3;
    }

    public String getIsNetNode() {
        return isNetNode;
    }

    public DeviceState getLastState() {
        return lastState;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getProjectCode() {
        return projectCode;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getStateRemark() {
        return stateRemark;
    }

    @Override
    public String getSuperPassword() {
        return superPassword;
    }

    @Override
    public String getSuperUsername() {
        return superUsername;
    }

    public DeviceType getType() {
        return type;
    }

    public String getTypeText() {
        return typeText;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public UserType getUserType() {
        return userType;
    }

    public String getVendorId() {
        return vendorId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public Boolean getIsRepeat() {
        return isRepeat;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public Long getVersion() {
        return version;
    }

    public String getMachineAgentId() {
        return machineAgentId;
    }

    public String getMachineRoom() {
        return machineRoom;
    }

    public String getCabinet() {
        return cabinet;
    }

    public String getLocationU() {
        return locationU;
    }

    public String getGuaranteeStatus() {
        return guaranteeStatus;
    }

    public Date getShipment() {
        return shipment;
    }

    public Date getGuaranteeStart() {
        return guaranteeStart;
    }

    public Date getGuaranteeEnd() {
        return guaranteeEnd;
    }

    @Override
    public String getRestfulProtocol() {
        return restfulProtocol;
    }

    /**
     * Raw enum, which can be null while getSnmpStatusText still returns text set earlier.
     */
    public DeviceSnmpStatus getSnmpStatus() {
        return snmpStatus;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }

    public String getEnableMode() {
        return enableMode;
    }

    @Override
    public String getBaudRate() {
        return baudRate;
    }

    /**
     * Boxed, so callers that unbox it must allow for null after setChecked(null).
     */
    public Boolean getChecked() {
        return checked;
    }

    public String getKeywords() {
        return keywords;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Returns the role as normalised by setDeviceRole, with hyphens already replaced by slashes.
     */
    public String getDeviceRole() {
        return deviceRole;
    }

    public String getDeviceRoleName() {
        return deviceRoleName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsUpload(Integer isUpload) {
        this.isUpload = isUpload;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setIsDeletedBool(Boolean isDeletedBool) {
        this.isDeletedBool = isDeletedBool;
    }

    public void setIsSync(Integer isSync) {
        this.isSync = isSync;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setAgreeImprove(String agreeImprove) {
        this.agreeImprove = agreeImprove;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Changing ip changes equals and hashCode, so an instance already held in a HashSet or as a
     * HashMap key is no longer found there; remove it before changing ip and reinsert it after.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIpv4Scope1(List<String> ipv4Scope1) {
        this.ipv4Scope1 = ipv4Scope1;
    }

    public void setIpv4Scope2(List<String> ipv4Scope2) {
        this.ipv4Scope2 = ipv4Scope2;
    }

    public void setIpv4Scope3(List<String> ipv4Scope3) {
        this.ipv4Scope3 = ipv4Scope3;
    }

    public void setIsNetNode(String isNetNode) {
        this.isNetNode = isNetNode;
    }

    /**
     * Writes only the cached string; getLastStateStr ignores it and keeps deriving from lastState.
     */
    public void setLastStateStr(String lastStateStr) {
        this.lastStateStr = lastStateStr;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setStateRemark(String stateRemark) {
        this.stateRemark = stateRemark;
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword = superPassword;
    }

    public void setSuperUsername(String superUsername) {
        this.superUsername = superUsername;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setVersionDate(Date versionDate) {
        this.versionDate = versionDate;
    }

    public void setIsRepeat(Boolean isRepeat) {
        this.isRepeat = isRepeat;
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setMachineAgentId(String machineAgentId) {
        this.machineAgentId = machineAgentId;
    }

    public void setMachineRoom(String machineRoom) {
        this.machineRoom = machineRoom;
    }

    public void setCabinet(String cabinet) {
        this.cabinet = cabinet;
    }

    public void setLocationU(String locationU) {
        this.locationU = locationU;
    }

    public void setGuaranteeStatus(String guaranteeStatus) {
        this.guaranteeStatus = guaranteeStatus;
    }

    public void setShipment(Date shipment) {
        this.shipment = shipment;
    }

    public void setGuaranteeStart(Date guaranteeStart) {
        this.guaranteeStart = guaranteeStart;
    }

    public void setGuaranteeEnd(Date guaranteeEnd) {
        this.guaranteeEnd = guaranteeEnd;
    }

    public void setRestfulProtocol(String restfulProtocol) {
        this.restfulProtocol = restfulProtocol;
    }

    /**
     * This text is returned only while snmpStatus is null, and a later setSnmpStatus with a
     * non-null value overwrites it.
     */
    public void setSnmpStatusText(String snmpStatusText) {
        this.snmpStatusText = snmpStatusText;
    }

    public void setReadCommunity(String readCommunity) {
        this.readCommunity = readCommunity;
    }

    public void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    public void setEnableMode(String enableMode) {
        this.enableMode = enableMode;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * Accepts null, which replaces the false default.
     */
    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Stored as given; unlike setDeviceRole, no hyphen replacement happens here.
     */
    public void setDeviceRoleName(String deviceRoleName) {
        this.deviceRoleName = deviceRoleName;
    }

    /**
     * Built from getters, so lastStateStr and snmpStatusText show their derived values and
     * deviceRole shows its slash form, while every other field prints as held.
     */
    @Override
    public String toString() {
        return "DeviceDTO(id=" + this.getId() + ", isUpload=" + this.getIsUpload() + ", isDeleted=" + this.getIsDeleted() + ", isDeletedBool=" + this.getIsDeletedBool() + ", isSync=" + this.getIsSync() + ", port=" + this.getPort() + ", agreeImprove=" + this.getAgreeImprove() + ", comPort=" + this.getComPort() + ", customerId=" + this.getCustomerId() + ", customerName=" + this.getCustomerName() + ", encoding=" + this.getEncoding() + ", groupId=" + this.getGroupId() + ", groupName=" + this.getGroupName() + ", hardwareVersion=" + this.getHardwareVersion() + ", ip=" + this.getIp() + ", ipv4Scope1=" + this.getIpv4Scope1() + ", ipv4Scope2=" + this.getIpv4Scope2() + ", ipv4Scope3=" + this.getIpv4Scope3() + ", isNetNode=" + this.getIsNetNode() + ", lastState=" + this.getLastState() + ", lastStateStr=" + this.getLastStateStr() + ", model=" + this.getModel() + ", name=" + this.getName() + ", password=" + this.getPassword() + ", pluginId=" + this.getPluginId() + ", projectCode=" + this.getProjectCode() + ", protocol=" + this.getProtocol() + ", serialNumber=" + this.getSerialNumber() + ", softwareVersion=" + this.getSoftwareVersion() + ", platform=" + this.getPlatform() + ", stateRemark=" + this.getStateRemark() + ", superPassword=" + this.getSuperPassword() + ", superUsername=" + this.getSuperUsername() + ", type=" + this.getType() + ", typeText=" + this.getTypeText() + ", username=" + this.getUsername() + ", userId=" + this.getUserId() + ", userType=" + this.getUserType() + ", vendorId=" + this.getVendorId() + ", createdDate=" + this.getCreatedDate() + ", versionDate=" + this.getVersionDate() + ", isRepeat=" + this.getIsRepeat() + ", patchVersion=" + this.getPatchVersion() + ", version=" + this.getVersion() + ", machineAgentId=" + this.getMachineAgentId() + ", machineRoom=" + this.getMachineRoom() + ", cabinet=" + this.getCabinet() + ", locationU=" + this.getLocationU() + ", guaranteeStatus=" + this.getGuaranteeStatus() + ", shipment=" + this.getShipment() + ", guaranteeStart=" + this.getGuaranteeStart() + ", guaranteeEnd=" + this.getGuaranteeEnd() + ", restfulProtocol=" + this.getRestfulProtocol() + ", snmpStatus=" + this.getSnmpStatus() + ", snmpStatusText=" + this.getSnmpStatusText() + ", readCommunity=" + this.getReadCommunity() + ", writeCommunity=" + this.getWriteCommunity() + ", enableMode=" + this.getEnableMode() + ", baudRate=" + this.getBaudRate() + ", checked=" + this.getChecked() + ", keywords=" + this.getKeywords() + ", databaseName=" + this.getDatabaseName() + ", deviceRole=" + this.getDeviceRole() + ", deviceRoleName=" + this.getDeviceRoleName() + ")";
    }
}
