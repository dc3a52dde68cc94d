/*
 * Holds the localized labels for the basic-information block of the report's home sheet, one
 * constant per entry, in the order they are declared. Unlike most header enums in this package, it
 * carries no column index or width, so values() and the declaration order are the only ordering it
 * offers.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

public enum BasicInfoHomeHeader {
  CUSTOMER_NAME(InspectNLSMessage.inspect_customer_name_exclamation),
  INSPECT_ENGINEER(InspectNLSMessage.inspect_inspection_engineer),
  ENGINEER_CONTACT_INFO(InspectNLSMessage.inspect_inspection_engineer_contact),
  TOOL_VERSION(InspectNLSMessage.inspect_tool_version),
  INSPECT_START_TIME(InspectNLSMessage.inspect_inspection_task_start_time),
  INSPECT_TOTAL_TIME(InspectNLSMessage.inspect_inspection_total_time),
  INSPECT_DEVICE_COUNT(InspectNLSMessage.inspect_device_count_total),
  INSPECT_CHECK_COUNT(InspectNLSMessage.inspect_total_check_items),
  INSPECT_NO_CHECK_COUNT(InspectNLSMessage.inspect_inspection_failed_items),
  INSPECK_EXCEPTION_COUNT(InspectNLSMessage.inspect_inspection_abnormal_item_count),
  INSPECT_PASS_COUNT(InspectNLSMessage.inspect_inspection_passed_item_count),
  ;

  /**
   * Stores the InspectNLSMessage value read when the enum initializes. Later changes to that field
   * do not reach this constant.
   */
  private final String alias;

  BasicInfoHomeHeader(String alias) {
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }
}
