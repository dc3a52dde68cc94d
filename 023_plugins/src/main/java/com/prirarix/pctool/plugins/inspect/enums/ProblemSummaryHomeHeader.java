/*
 * Defines the three columns of the home-sheet problem summary, grouped by device model. Each
 * constant holds a localized header and a zero-based index.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum ProblemSummaryHomeHeader {
  DEVICE_MODEL(InspectNLSMessage.inspect_device_model,0),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_issue_risk_severity_level,1),
  /**
   * RISK_COUNT is the last column, at index 2. The indexes equal the ordinals.
   */
  RISK_COUNT(InspectNLSMessage.inspect_issue_risk_count,2)
  ;
  private final String alias;
  private final Integer colNum;

  ProblemSummaryHomeHeader(String alias, Integer colNum) {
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
