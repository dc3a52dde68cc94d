/*
 * Holds the four localized headers of the problem-item summary on the home sheet. It has no column
 * index or width, so declaration order is the only ordering it gives.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum ProblemItemSummaryHomeHeader {
  CATEGORY(InspectNLSMessage.inspect_inspection_item_major_category),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_issue_risk_severity_level),
  RISK_COUNT(InspectNLSMessage.inspect_issue_risk_count),
  HIT_DEVICE_COUNT(InspectNLSMessage.inspect_hit_device_count),
  ;
  /**
   * The value is fixed from InspectNLSMessage when the enum is first initialized.
   */
  private final String alias;

  ProblemItemSummaryHomeHeader(String alias) {
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }
}
