/*
 * Defines the four columns of the device-version summary on the home sheet. Each constant holds a
 * localized header and a zero-based index that equals its ordinal.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum DeviceVersionInfoHomeHeader {
  DEVICE_MODEL(InspectNLSMessage.inspect_device_model, 0),
  SOFTWARE_VERSION(InspectNLSMessage.inspect_software_version, 1),
  PATCH_VERSION(InspectNLSMessage.inspect_patch_version, 2),
  /**
   * DEVICE_COUNT is the last column, at index 3.
   */
  DEVICE_COUNT(InspectNLSMessage.inspect_device_count, 3),
  ;
  private final String alias;
  private final Integer colNum;

  DeviceVersionInfoHomeHeader(String alias, Integer colNum) {
    this.alias = alias;
    this.colNum = colNum;
  }

  public String getAlias() {
    return alias;
  }

  public Integer getColNum() {
    return colNum;
  }
}
