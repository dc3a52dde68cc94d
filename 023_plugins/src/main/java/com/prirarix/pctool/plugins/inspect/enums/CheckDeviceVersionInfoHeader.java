/*
 * Defines the columns of the device-version check sheet. Each constant pairs a localized header
 * text with a zero-based column index.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

/***
 *  设备版本信息页签
 *
 */
public enum CheckDeviceVersionInfoHeader {
  DEVICE_TYPE(InspectNLSMessage.inspect_device_type, 0),
  DEVICE_NAME(InspectNLSMessage.inspect_device_name_exclamation,1),
  DEVICE_MODEL(InspectNLSMessage.inspect_device_model,2),
  DEVICE_IP(InspectNLSMessage.inspect_device_ip_address,3),
  SOFTWARE_VERSION(InspectNLSMessage.inspect_software_version,4),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_severity_level,5),
  RISK_TYPE(InspectNLSMessage.inspect_risk_type,6),
  DESCRIPTION(InspectNLSMessage.inspect_risk_issue_description,7),
  ADVICE(InspectNLSMessage.inspect_suggestion,8),
  /**
   * Uses the message_link_1 text, which is a different key from the one
   * ProblemSummaryHeader.MESSAGE_LINK uses.
   */
  MESSAGE_LINK(InspectNLSMessage.inspect_message_link_1,9),
  ;


  private final String alias;
  /**
   * The indexes run from 0 to 9 in declaration order, so colNum matches ordinal(). Inserting a
   * constant in the middle means renumbering every constant after it, or the two will drift apart.
   */
  private final Integer colNum;

  CheckDeviceVersionInfoHeader(String alias, Integer colNum) {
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
