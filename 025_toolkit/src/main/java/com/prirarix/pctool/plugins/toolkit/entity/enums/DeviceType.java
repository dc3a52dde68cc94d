/*
 * Classifies devices by kind, each with a numeric code and display text. JAXB annotations bind
 * each constant to its code written as a string in XML, and the two get methods turn a code or a
 * text back into a constant.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import com.prirarix.pctool.common.enums.IEnum;

import java.util.NoSuchElementException;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DeviceType implements IEnum {
    /**
     * Each XmlEnumValue string must match the constant's numeric code, so that XML binding and
     * get(Integer) resolve the same number to the same constant; codes here start at 0.
     */
    @XmlEnumValue("0")
    UNKNOWN(0, "未知"),
    @XmlEnumValue("1")
    ROUTER(1, "路由器"),
    @XmlEnumValue("2")
    SWITCHER(2,"交换机"),
    @XmlEnumValue("3")
    WIRELESS(3, "无线"),
    @XmlEnumValue("4")
    GATEWAY(4, "网关"),
    @XmlEnumValue("5")
    SECURITY(5, "安全"),
    @XmlEnumValue("6")
    APPLICATION_DELIVERY( 6, "应用软件"),
    @XmlEnumValue("7")
    DCN_SWITCHER(7,"DCN交换机");
    /**
     * Only the constructor assigns these fields, and no method here changes them afterwards.
     */
    private Integer value;

    private String text;

    DeviceType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Calls equals on the stored, never-null code, so a null argument matches nothing and throws
     * NoSuchElementException, as does any code outside 0 to 7.
     */
    public static DeviceType get(Integer value) {
        for (DeviceType p : values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    /**
     * Exact match on the display text; a null or unknown text throws.
     */
    public static DeviceType get(String text) {
        for (DeviceType p : values()) {
            if (p.getText().equals(text)) {
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
