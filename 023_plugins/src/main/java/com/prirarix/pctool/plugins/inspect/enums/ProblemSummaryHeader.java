/*
 * Describes the fifteen columns of the detailed problem summary. Each row combines a check item's
 * category, title, severity, type, description and advice with the affected device's details and a
 * message link. Each constant holds a localized header, a zero-based index and a width.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum ProblemSummaryHeader {
  /**
   * The indexes run from 0 to 14 in declaration order. Item fields fill indexes 0 to 6, device
   * fields 7 to 13, and the link sits at 14.
   */
  SERIAL(InspectNLSMessage.inspect_serial_number, 0,12),
  CATEGORY(InspectNLSMessage.inspect_inspection_item_classification, 1,34),
  TITLE(InspectNLSMessage.inspect_inspection_item_title, 2,40),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_risk_level, 3,16),
  RISK_TYPE(InspectNLSMessage.inspect_risk_category, 4,16),
  DESCRIPTION(InspectNLSMessage.inspect_risk_issue_description, 5,50),
  ADVICE(InspectNLSMessage.inspect_suggestion,  6,50),
  DEVICE_NAME(InspectNLSMessage.inspect_device_name_exclamation,  7,30),
  DEVICE_GROUP(InspectNLSMessage.inspect_device_group, 8,20),
  DEVICE_TYPE(InspectNLSMessage.inspect_device_type, 9,16),
  DEVICE_IP(InspectNLSMessage.inspect_device_ip_address, 10,20),
  DEVICE_MODEL(InspectNLSMessage.inspect_device_model, 11,30),
  SOFTWARE_VERSION(InspectNLSMessage.inspect_software_version, 12,50),
  PATCH_VERSION(InspectNLSMessage.inspect_patch_version, 13,16),
  /**
   * Uses the plain message_link text, unlike CheckDeviceVersionInfoHeader, which uses
   * message_link_1.
   */
  MESSAGE_LINK(InspectNLSMessage.inspect_message_link, 14,20),
  ;
  private final String alias;
  private final Integer colNum;
  /**
   * Widths range from 12 for SERIAL to 50 for DESCRIPTION, ADVICE and SOFTWARE_VERSION.
   */
  private final Integer width;

  ProblemSummaryHeader(String alias, Integer colNum,Integer width) {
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
