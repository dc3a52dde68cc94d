/*
 * Maps fault-type texts to numeric codes 1 to 13 in declaration order. All texts except one come
 * from InspectNLSMessage; EOX uses the literal "EOX". The get method reverses the mapping from
 * text to code.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.Objects;

public enum FeatureFaultTypeEnumExt {
  HARDWARE_WARNING(1, InspectNLSMessage.inspect_hardware_warning_vulnerability),
  SOFTWARE_WARNING(2, InspectNLSMessage.inspect_software_warning_vulnerability),
  RESOURCE_UTILIZATION(3, InspectNLSMessage.inspect_resource_utilization),
  SOFTWARE_RUNNING_STATE(4, InspectNLSMessage.inspect_hardware_operational_status),
  HARDWARE_RUNNING_STATE(5, InspectNLSMessage.inspect_software_running_status),
  RELIABILITY_CHECK(6, InspectNLSMessage.inspect_reliability_inspection),
  CONFIG_CHECK(7, InspectNLSMessage.inspect_configuration_check),
  ENVIRONMENT_CHECK(8, InspectNLSMessage.inspect_environment_check),
  SECURITY_COMPLIANCE(9, InspectNLSMessage.inspect_security_compliance),
  PRODUCT_LIMIT(10, InspectNLSMessage.inspect_product_limitation),
  NETWORK_HEALTH(11, InspectNLSMessage.inspect_network_health),
  /**
   * The text is the fixed literal, so it is the same in every language. A lookup for this constant
   * must pass exactly "EOX".
   */
  EOX(12, "EOX"),
  COMPATIBILITY_CHECK(13, InspectNLSMessage.inspect_compatibility_check),
  ;


  private final Integer value;
  private final String text;

  FeatureFaultTypeEnumExt(Integer value, String text) {
    this.value = value;
    this.text = text;
  }

  public Integer getValue() {
    return value;
  }

  public String getText() {
    return text;
  }

  /**
   * Scans all constants in declaration order and compares their text with the input using
   * Objects.equals, so matching is exact and case-sensitive. The first match returns its code.
   * With no match, including null input, it returns 14, one above the largest defined code, 13.
   * For example, "EOX" gives 12 and an unrecognized string gives 14.
   */
  public static Integer get(String value) {
    for (FeatureFaultTypeEnumExt type : FeatureFaultTypeEnumExt.values()) {
      if (Objects.equals(type.getText(), value)) {
        return type.getValue();
      }
    }
    return 14;
  }

}
