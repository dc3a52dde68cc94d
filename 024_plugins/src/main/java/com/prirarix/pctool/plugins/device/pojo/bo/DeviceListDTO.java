/*
 * Plain data holder for one device list row, whose Lombok @Data supplies getters, setters, equals,
 * hashCode and toString.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import java.util.Date;

import lombok.Data;

/**
 * 自定义实体类
 * @file：DeviceListDTO
 */
@Data
public class DeviceListDTO {
  private Date deliverTime;
  private String deviceIpAdress;
  private String deviceName;
  /**
   * Boxed Integer, so it may be null; the class does not tie this code to the guaranteeStatusName
   * text.
   */
  private Integer guaranteeState;
  private String guaranteeStatusName;
  private String hardwareVersion;
  private String orderCode;
  private Integer productID;
  private String rackName;
  private String roomName;
  private String serialNumber;
  private String softwareVersion;
  private Date sysGuaranteeBeginTime;
  private Date sysGuaranteeStopTime;
  private String usiteName;
}
