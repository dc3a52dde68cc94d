/*
 * Describes the ten columns of the problem-item summary sheet. The columns cover the check item's
 * category, number, title, severity, type, description and advice, then the result, the failed
 * device count and the per-device deduction. Each constant holds a localized header, a zero-based
 * index and a width.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum ProblemItemSummaryHeader {
  /**
   * The indexes run from 0 to 9 in declaration order, so colNum equals ordinal().
   */
  CATEGORY(InspectNLSMessage.inspect_inspection_item_classification,0,34),
  RULE_ID(InspectNLSMessage.inspect_inspection_item_number,1,34),
  TITLE(InspectNLSMessage.inspect_check_item_title,2,40),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_severity_level,3,16),
  RISK_TYPE(InspectNLSMessage.inspect_risk_type,4,16),
  DESCRIPTION(InspectNLSMessage.inspect_risk_issue_description,5,50),
  ADVICE(InspectNLSMessage.inspect_suggestion,6,50),
  CHECKED_RESULT(InspectNLSMessage.inspect_inspection_results,7,16),
  /**
   * FAILED_DEV_NUM and DEDUCTED_SCORE are both 25 wide, narrower than the 50 given to the
   * description and advice texts.
   */
  FAILED_DEV_NUM(InspectNLSMessage.inspect_failed_device_count,8,25),
  DEDUCTED_SCORE(InspectNLSMessage.inspect_single_device_deduction,9,25),
  ;
  private final String alias;
  private final Integer colNum;
  private final Integer width;
  ProblemItemSummaryHeader(String alias, Integer colNum,Integer width) {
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
