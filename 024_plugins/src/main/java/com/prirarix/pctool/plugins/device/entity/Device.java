package com.prirarix.pctool.plugins.device.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.plugins.device.enums.DeviceSnmpStatus;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.enums.DeviceType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.Table;

/**
 * 设备（表 DEVICE）。字段与 {@code DeviceDTO} 的入库字段一致；enum 字段按名称存取。
 */
@Getter
@Setter
@Table(name = "DEVICE")
public class Device extends BaseEntity implements IUriDevice {
    private Integer isDeleted;
    private Integer isSync;
    private Integer isUpload;
    private String agreeImprove;
    private String customerId;
    private String groupId;
    private String userId;
    private String projectCode;

    private String name;
    private String ip;
    private Integer port;
    private String protocol;
    private String restfulProtocol;
    private String comPort;
    private String baudRate;
    private String encoding;
    private String username;
    private String password;
    private String superUsername;
    private String superPassword;
    private String enableMode;
    private String databaseName;
    private String machineAgentId;

    private String pluginId;
    private String vendorId;
    private String model;
    private String serialNumber;
    private String hardwareVersion;
    private String softwareVersion;
    private String patchVersion;
    private String patchVersionState;
    private String patchFileName;
    private String patchFileMd5;
    private String transmissionProtocol;
    private DeviceType type;
    private DeviceState lastState;
    private String stateRemark;
    private Date stateRefreshTime;
    private String isNetNode;

    private DeviceSnmpStatus snmpStatus;
    private String readCommunity;
    private String writeCommunity;

    private String deviceRole;
    private String deviceRoleName;
    private String machineRoom;
    private String cabinet;
    private String locationU;
    private String guaranteeStatus;
    private Date shipment;
    private Date guaranteeStart;
    private Date guaranteeEnd;

    private String createdBy;
    private String modifiedBy;
    private Date createdDate;
    private Date modifiedDate;
    private Date versionDate;
    private Long version;
}
