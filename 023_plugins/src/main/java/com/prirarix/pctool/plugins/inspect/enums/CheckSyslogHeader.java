/*
 * Describes the columns of the Syslog check table. Each constant carries a localized header text,
 * a zero-based column index and a column width.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

/**
 * Syslog 检查表格的表头
 */

public enum CheckSyslogHeader {
  /**
   * The indexes run from 0 to 6 in declaration order. The widths are 12 for the serial column, 40
   * for the four text columns, 16 for the device count and 60 for the device list.
   */
  SERIAL(InspectNLSMessage.inspect_serial_number, 0, 12), KEYWORD_MATCH(InspectNLSMessage.inspect_keyword_matching, 1, 40), ERROR_REASON(InspectNLSMessage.inspect_error_reason, 2, 40), ADVICE(InspectNLSMessage.inspect_suggestion_for_investigation, 3, 40), LOG_EXAMPLE(InspectNLSMessage.inspect_log_complete_example, 4, 40), DEVICE_NUM(InspectNLSMessage.inspect_risk_issue_device_count, 5, 16), DEVICE(InspectNLSMessage.inspect_risk_devices, 6, 60);
  /**
   * These three values are fixed ints and are not computed from any constant's colNum. Reordering
   * or adding columns leaves them unchanged, so they must be checked by hand.
   */
  public static final int DESCRIPTION_COL_NUM = 3;
  public static final int DESCRIPTION_START_COL = 2;
  public static final int DESCRIPTION_STOP_COL = 5;
  private final String alias;
  private final Integer colNum;
  /**
   * The width is passed through as given. Nothing here scales or checks it.
   */
  private final Integer width;

  CheckSyslogHeader(String alias, Integer colNum, Integer width) {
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
