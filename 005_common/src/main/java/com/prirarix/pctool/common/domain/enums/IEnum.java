package com.prirarix.pctool.common.domain.enums;

/**
 * Value domains of the JavaFX generation: 001's IEnum (value, text) whose value and text can be
 * changed.
 */
public interface IEnum extends com.prirarix.pctool.common.enums.IEnum {

    void setValue(Integer value);

    void setText(String text);
}
