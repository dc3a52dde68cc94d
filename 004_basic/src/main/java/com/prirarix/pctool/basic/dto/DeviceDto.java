package com.prirarix.pctool.basic.dto;

import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.DeviceType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * 同步用的设备：设备字段加所属客户名、分组名与用户标识，按 userId + userType + 客户名 + 分组名 + ip 识别。
 * isRepeat 标记本地有多台同标识的设备，下载时以新 id 插入。
 */
@Getter
@Setter
public class DeviceDto extends DrBaseDto {

    private String customerName;

    private String groupName;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isRepeat;

    private String pluginId;

    private String uri;

    private String name;

    private String vendorId;

    private DeviceType type;

    private String model;

    private String serialNumber;

    private String hardwareVersion;

    private String softwareVersion;

    private DeviceState lastState;

    private String customerId;

    private String groupId;

    private String projectCode;

    private String protocol;

    private String ip;

    private int port;

    private String encoding;

    private String username;

    private String superUsername;

    private String password;

    private String superPassword;

    private String comPort;

    private String stateRemark;

    public boolean getIsRepeat() {
        return isRepeat;
    }

    public void setIsRepeat(boolean isRepeat) {
        this.isRepeat = isRepeat;
    }
}
