package com.prirarix.pctool.basic.entity;

import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

/**
 * 网络设备（表 DEVICE）。uri 为登录信息（协议、地址、账号）编码后的连接串。
 */
@Getter
@Setter
public class Device extends BaseEntity {

    private String id = UUID.randomUUID().toString();

    private String pluginId;

    @Getter(AccessLevel.NONE)
    private String uri;

    private String name;

    private String vendorId;

    private DeviceType type = DeviceType.UNKNOWN;

    private String model;

    private String serialNumber;

    private String hardwareVersion;

    private String softwareVersion;

    private DeviceState lastState = DeviceState.UNKNOWN;

    private Date createdDate = new Date();

    private String customerId;

    private String groupId;

    private String projectCode;

    private String protocol = "telnet";

    private String ip;

    private int port = 23;

    private String encoding = "gbk";

    private String username;

    private String superUsername;

    private String password;

    private String superPassword;

    private String comPort = "";

    private Integer baudRate = Integer.valueOf(9600);

    private String stateRemark;

    /**
     * 与 DeviceVo 相同：连接串按当前的协议、地址与账号字段生成
     */
    public String getUri() throws Exception {
        return new URIUtil.Builder(protocol, ip, port).setUsername(username).setPassword(password)
                .setSuperUsername(superUsername).setSuperPassword(superPassword).setEncoding(encoding)
                .setComPort(comPort).setBaudRate(baudRate).build().toString();
    }

    /**
     * 保存连接串，并从中取出波特率（连接串之外不存波特率）
     */
    public void setUri(String uri) {
        try {
            if (StringUtils.isNotBlank(uri)) {
                baudRate = URIUtil.getBaudRate(new URI(uri));
            }
        } catch (URISyntaxException e) {
        }
        this.uri = uri;
    }
}
