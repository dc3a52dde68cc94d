/*
 * Describes the ten columns of the configuration exception summary. Each constant holds a
 * localized header, a zero-based index and a width. Its constants, indexes, widths and description
 * constants are identical to DeviceExceptionSummaryHeader's, but the two are separate types, so an
 * edit to one does not reach the other.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum ConfigExceptionSummaryHeader {
  /**
   * The indexes run from 0 to 9 in declaration order. The widths range from 12 for SERIAL up to 60
   * for the DEVICE list.
   */
  SERIAL(InspectNLSMessage.inspect_serial_number, 0,12),
  CATEGORY(InspectNLSMessage.inspect_inspection_item_classification, 1,34),
  TITLE(InspectNLSMessage.inspect_inspection_item_title, 2,40),
  SEVERITY_LEVEL(InspectNLSMessage.inspect_risk_level,3,16),
  RISK_TYPE(InspectNLSMessage.inspect_risk_category,4,16),
  DESCRIPTION(InspectNLSMessage.inspect_risk_issue_description,5,50),
  SIGNAL_DECK_POINT(InspectNLSMessage.inspect_single_device_deduction,6,50),
  EXPLAIN(InspectNLSMessage.inspect_exception_description,7,50),
  DEVICE_NUM(InspectNLSMessage.inspect_inspection_abnormal_device_count,8,30),
  DEVICE(InspectNLSMessage.inspect_inspection_abnormal_devices,9,60),

  ;

  /**
   * These are plain fixed ints, independent of the constants' colNum values. The DESCRIPTION
   * constant itself sits at index 5, so these values are not derived from it.
   */
  public static final int DESCRIPTION_COL_NUM = 3;
  public static final int DESCRIPTION_START_COL = 2;
  public static final int DESCRIPTION_STOP_COL = 5;
  private final String alias;
  private final Integer colNum;
  private final Integer width;

  ConfigExceptionSummaryHeader(String alias, Integer colNum, Integer width) {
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
