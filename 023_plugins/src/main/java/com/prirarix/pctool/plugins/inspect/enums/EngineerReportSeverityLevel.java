/*
 * Maps localized severity texts to numeric levels from 1 for the highest to 4 for the lowest, and
 * implements IEnum's getText and getValue.
 */
package com.prirarix.pctool.plugins.inspect.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.Objects;

public enum EngineerReportSeverityLevel implements IEnum {

  HIGHEST(InspectNLSMessage.inspect_highest, 1),
  INTERMEDIATE(InspectNLSMessage.inspect_medium, 2),
  SLIGHT(InspectNLSMessage.inspect_minor, 3),
  LOWEST(InspectNLSMessage.inspect_minimum, 4)

  ;

  private final String text;

  private final Integer value;

  EngineerReportSeverityLevel(String text, Integer value) {
    this.text = text;
    this.value = value;
  }

  /**
   * Does a linear scan comparing each constant's text with Objects.equals, so the match is exact
   * and case-sensitive. The first equal text wins. Any text that matches no constant, including
   * null, yields 5, one past LOWEST's 4. For example, the HIGHEST text gives 1 and an unknown
   * string gives 5.
   */
  public static Integer get(String value) {
    for (EngineerReportSeverityLevel type : EngineerReportSeverityLevel.values()) {
      if(Objects.equals(type.getText(),value)){
        return type.getValue();
      }
    }
    return 5;
  }

  @Override
  public Integer getValue() {
    return value;
  }

  @Override
  public String getText() {
    return text;
  }
}
