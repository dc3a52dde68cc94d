/*
 * Enumerates device categories with an integer code and a display text, for use both through the
 * static lookups and through JAXB. In JAXB, @XmlEnum maps each constant to the string in its
 * @XmlEnumValue.
 */
package com.prirarix.pctool.basic.entity.enums;

import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DeviceType implements IEnum {
    /**
     * The XML form of each constant is its code written as a string, so UNKNOWN reads and writes
     * as "0".
     */
    @XmlEnumValue(value="0")
    UNKNOWN(0, "未知"),
    
    @XmlEnumValue(value="1")
    ROUTER(1, "路由器"),
    
    @XmlEnumValue(value="2")
    SWITCHER(2, "交换机"),
    
    @XmlEnumValue(value="3")
    WIRELESS(3, "无线"),
    
    @XmlEnumValue(value="4")
    GATEWAY(4, "网关"),
    
    @XmlEnumValue(value="5")
    SECURITY(5, "安全"),
    
    @XmlEnumValue(value="6")
    APPLICATION_DELIVERY(6, "应用软件");
            
    private Integer value;
    
    private String text;
    
    DeviceType(final Integer value, final String text) {
        this.value = value;
        this.text = text;
    }
    
    public static DeviceType get(final Integer value) {
        // Returns the first constant whose value == the argument, e.g. get(3) gives WIRELESS; an
        // unmatched code makes findFirst().get() throw NoSuchElementException.
        DeviceType type = Arrays.asList(values()).stream().filter(p -> p.getValue() == value).findFirst().get();
        return type;
    }

    public static DeviceType get(final String text) {
        DeviceType type = Arrays.asList(values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
        return type;
    }
    
    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void setText(final String text) {
        this.text = text;
    }

    @Override
    public Integer getValue() {
        return this.value;
    }

    @Override
    public void setValue(final Integer value) {
        // Only the runtime value changes. The JAXB mapping stays fixed by the @XmlEnumValue
        // annotations, so after this call the XML form and get(Integer) can disagree.
        this.value = value;
    }

}
