/*
 * Describes the per-device version information sheet. Each constant holds a localized header, a
 * column index and a width. The indexes are not contiguous: the first eight run from 0 to 7, then
 * the next ones are 14, 16, 17 and 18. So colNum cannot be replaced by ordinal(), and indexes 8 to
 * 13 and 15 are not assigned by this enum.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum DeviceVersionInfoHeader {
  DEVICE_TYPE(InspectNLSMessage.inspect_device_type, 0,16),
  DEVICE_NAME(InspectNLSMessage.inspect_device_name_exclamation,1,30),
  DEVICE_MODEL(InspectNLSMessage.inspect_device_model,2,30),
  HARDWARE_VERSION(InspectNLSMessage.inspect_hardware_version,3,16),
  SOFTWARE_VERSION(InspectNLSMessage.inspect_software_version,4,50),
  PATCH_VERSION(InspectNLSMessage.inspect_patch_version,5,16),
  DEVICE_IP(InspectNLSMessage.inspect_device_ip_address,6,20),
  SERIAL_NUMBER(InspectNLSMessage.inspect_serial_num,7,20),
  /**
   * From this constant on, colNum jumps ahead of ordinal(). DEVICE_START_TIME has ordinal 8 but
   * colNum 14.
   */
  DEVICE_START_TIME(InspectNLSMessage.inspect_device_boot_time,14,30),
  TEMPLATE_NAME(InspectNLSMessage.inspect_inspection_template_name,16,40),
  INSPECT_SCORE(InspectNLSMessage.inspect_inspection_score,17,12),
  COLLECT_TIME(InspectNLSMessage.inspect_collection_time,18,30);

  private final String alias;
  private final Integer colNum;
  /**
   * The width runs from 12 for INSPECT_SCORE up to 50 for SOFTWARE_VERSION.
   */
  private final Integer width;

  DeviceVersionInfoHeader(String alias, Integer colNum,Integer width) {
    this.alias = alias;
    this.colNum = colNum;
    this.width = width;
  }

  public String getAlias() {
    return alias;
  }

  public Integer getColNum() {
    return colNum;
  }
  public Integer getWidth() {
    return width;
  }
}
