/*
 * Defines the six columns of the check-item description table in the checked-item detail sheet.
 * Each constant has a localized header, a zero-based index and a width.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

/**
 * 检查项明细-检查项说明-表头
 */
public enum CheckedItemDescHeader {
  /**
   * The indexes run from 0 to 5 in declaration order. The two long text columns, DESCRIPTION and
   * ADVICE, get the widest width, 50, and SEVERITY_LEVEL the narrowest, 12.
   */
  CATEGORY(InspectNLSMessage.inspect_inspection_item_classification, 0, 34),
  RULE_ID(InspectNLSMessage.inspect_inspection_item_number, 1, 34),
  TITLE(InspectNLSMessage.inspect_check_item_title, 2, 36),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_severity_level, 3, 12),
  DESCRIPTION(InspectNLSMessage.inspect_risk_issue_description, 4, 50),
  ADVICE(InspectNLSMessage.inspect_suggestion, 5, 50),
  ;

  private final String alias;
  private final Integer colNum;
  private final Integer width;

  CheckedItemDescHeader(String alias, Integer colNum, Integer width) {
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
