/*
 * Defines the four columns of a device's checked-item summary. Each constant holds a localized
 * header and a zero-based index but no width.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

/**
 * 设备的检查项信息
 */
public enum CheckedItemSummaryDetailHeader {
  /**
   * The indexes run from 0 to 3 in the order declared, so colNum equals ordinal().
   */
  RULE_ID(InspectNLSMessage.inspect_inspection_item_number, 0),
  TITLE(InspectNLSMessage.inspect_check_item_title, 1),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_severity_level,2),
  RISK_TYPE(InspectNLSMessage.inspect_risk_type,3),
  ;

  private final String alias;

  private final Integer colNum;

  CheckedItemSummaryDetailHeader(String alias, Integer colNum) {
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
