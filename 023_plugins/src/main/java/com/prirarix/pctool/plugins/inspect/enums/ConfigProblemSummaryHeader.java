/*
 * Describes the eleven columns of the configuration problem summary. Each row pairs a rule's
 * title, description and advice with the affected device's name, group, type, address, model and
 * versions. Each constant holds a localized header, a zero-based index and a width.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum ConfigProblemSummaryHeader {
  /**
   * The indexes run from 0 to 10 in declaration order. SOFTWARE_VERSION and the three text columns
   * share the largest width, 50.
   */
  SERIAL(InspectNLSMessage.inspect_serial_number,0,12),
  RULE_TITLE(InspectNLSMessage.inspect_rule_title,1,50),
  DESCRIPTION(InspectNLSMessage.inspect_risk_issue_description,2,50),
  ADVICE(InspectNLSMessage.inspect_suggestion,3,50),
  DEVICE_NAME(InspectNLSMessage.inspect_device_name_exclamation,4,30),
  DEVICE_GROUP(InspectNLSMessage.inspect_device_group,5,20),
  DEVICE_TYPE(InspectNLSMessage.inspect_device_type,6,16),
  DEVICE_IP(InspectNLSMessage.inspect_device_ip_address,7,20),
  DEVICE_MODEL(InspectNLSMessage.inspect_device_model,8,30),
  SOFTWARE_VERSION(InspectNLSMessage.inspect_software_version,9,50),
  PATCH_VERSION(InspectNLSMessage.inspect_patch_version,10,16),
  ;

  /**
   * These are the same three fixed ints found in the exception summary headers. They are not
   * computed from this enum, whose DESCRIPTION constant is at index 2.
   */
  public static final int DESCRIPTION_COL_NUM = 3;
  public static final int DESCRIPTION_START_COL = 2;
  public static final int DESCRIPTION_STOP_COL = 5;
  private final String alias;
  private final Integer colNum;
  private final Integer width;

  ConfigProblemSummaryHeader(String alias, Integer colNum, Integer width) {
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
