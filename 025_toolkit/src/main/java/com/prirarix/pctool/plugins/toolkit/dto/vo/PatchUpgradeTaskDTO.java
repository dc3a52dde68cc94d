package com.prirarix.pctool.plugins.toolkit.dto.vo;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.plugins.device.entity.IUriDevice;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TranslateProtocol;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 补丁升级任务：页面提交的升级选项（补丁文件目录与名称、传输协议与本机地址），按设备展开后再带上
 * 设备的连接信息；id 为 UPGRADE_TASK_RESULT 的行 id，pId 为任务包 id。
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class PatchUpgradeTaskDTO extends BaseTaskInfo implements IUriDevice {

    private UpgradeTaskPackageType type;

    private String taskName;

    private Date packageCreateDate;

    private String vrfParam;

    private String deviceId;

    private String deviceIp;

    private String deviceName;

    private String deviceModel;

    private String serialNumber;

    private String softwareVersion;

    private String protocol;

    private Integer port;

    private String userName;

    private String password;

    private String superUserName;

    private String superPassword;

    private String encoding;

    private String customerId;

    private String customerName;

    private String groupId;

    private String groupName;

    /**
     * 补丁文件所在目录（FTP/TFTP 服务的根目录）
     */
    private String patchFilePath;

    private String patchFileName;

    private String patchMd5;

    private String releaseNoteMd5;

    private String taskBeforePatchVersion;

    /**
     * 设备从本机下载补丁所用的本机地址
     */
    private String translateIp;

    private TranslateProtocol translateProtocol;

    @Override
    public String getIp() {
        return deviceIp;
    }

    @Override
    public String getUsername() {
        return userName;
    }

    @Override
    public String getSuperUsername() {
        return superUserName;
    }

    @Override
    public String getRestfulProtocol() {
        return null;
    }

    @Override
    public String getDatabaseName() {
        return null;
    }

    @Override
    public String getComPort() {
        return null;
    }

    @Override
    public String getBaudRate() {
        return null;
    }
}
