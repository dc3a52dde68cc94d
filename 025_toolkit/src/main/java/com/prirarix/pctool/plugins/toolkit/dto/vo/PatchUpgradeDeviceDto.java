/*
 * Carries one device's inventory, connection, warranty and SNMP details together with its patch
 * state, the latest upgrade task and local patch information, for patch upgrade views. Lombok
 * generates the plain accessors. The hand-written lastState setter and lastStateStr getter keep
 * the state text tied to the lastState enum.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import com.prirarix.pctool.plugins.device.enums.DeviceSnmpStatus;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;
import lombok.Data;

import java.util.Date;

@Data
public class PatchUpgradeDeviceDto {

  private String id;
  protected Integer isUpload;
  protected Integer isDeleted;
  protected Integer isSync;

  protected Integer port;
  protected String comPort;
  protected String baudRate;
  protected String customerId;

  private String customerName;
  protected String encoding;
  private String groupName;
  protected String groupId;
  protected String hardwareVersion;

  protected String ip;

  protected String isNetNode; // 是否是网管节点

  protected DeviceState lastState; // 设备状态

  private String lastStateStr; // 设备状态

  /**
   * Reads the text from lastState on every call, so a value passed to the generated
   * setLastStateStr is never returned; null when lastState is null.
   */
  public String getLastStateStr(){
    if(null != lastState)
      return lastState.getText();
    return null;
  }

  /**
   * Stores the text alongside the enum so the lastStateStr field matches what the getter returns;
   * a null state clears both.
   */
  public void setLastState(DeviceState lastState) {
    this.lastState = lastState;
    this.lastStateStr = lastState == null ? null : lastState.getText();
  }

  protected String model;
  protected String name;
  protected String password;
  protected String pluginId;
  protected String projectCode;
  protected String protocol;
  protected String serialNumber;
  protected String softwareVersion;

  protected String stateRemark;

  protected String superPassword;

  protected String superUsername;
  protected DeviceType type; // 设备类型
  /**
   * Unlike lastStateStr, nothing here derives this from type; it holds only what a caller sets.
   */
  private String typeText; // 设备类型

  protected String uri;
  protected String username;
  protected String userId;
  protected String vendorId;
  protected Date createdDate;
  protected Date versionDate;
  protected String patchVersion;

  protected Long version;
  protected String machineAgentId;
  protected String machineRoom;
  protected String cabinet;
  protected String locationU;
  protected String guaranteeStatus;
  protected Date shipment;

  protected Date guaranteeStart;
  protected Date guaranteeEnd;
  protected String restfulProtocol;
  private DeviceSnmpStatus snmpStatus; // SNMP协议状态
  private String readCommunity; // 设备snmp的读共同体
  private String writeCommunity; // 设备snmp的写共同体
  private String deviceCity; // 设备城市
  private String customerContact; // 客户联系人
  private String customerTelephone; // 客户方固定电话
  private String enableMode;
  private Date stateRefreshTime; // 设备状态刷新时间
  private String patchVersionState; //设备补丁版本状态
  private String patchFileName; //设备补丁文件名称

  //本机补丁信息
  private String transmissionProtocol; //补丁传输协议
  private String patchFileMd5; //补丁文件Md5值

  //本地任务信息
  private UpgradeTaskPackageType taskType;
  /**
   * Also independent of taskType, with no derivation in this class; callers must fill it to match.
   */
  private String taskTypeText;
  private String taskName;
  private String taskAfterPatchVersion;
  private String taskBeforePatchVersion;
  private String taskEndState;
  private Date executeDate;
  private Date uploadPatchDate;

  //本地补丁信息
  private String releaseNoteMd5;
  private String md5Verify;
  private String platform;

}
