/*
 * Maps the texts for normal, risk and problem to the codes 0, 1 and 2, and provides a reverse
 * lookup from text to code.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.Objects;

public enum FeatureRiskTypeEnumExt {
  NORMAL(0, InspectNLSMessage.inspect_normal),
  RISK(1, InspectNLSMessage.inspect_risk),
  PROBLEM(2, InspectNLSMessage.inspect_issue),

  ;

  private final Integer value;
  private final String text;

  FeatureRiskTypeEnumExt(Integer value, String text) {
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
   * Scans the constants for text equal to the input under Objects.equals. When nothing matches,
   * including null, it returns 0, which is also NORMAL's code, so an unknown text cannot be told
   * apart from NORMAL by the result.
   */
  public static Integer get(String value) {
    for (FeatureRiskTypeEnumExt type : FeatureRiskTypeEnumExt.values()) {
      if (Objects.equals(type.getText(), value)) {
        return type.getValue();
      }
    }
    return 0;
  }
}
