/*
 * Device categories 0 to 9 with localized names. JAXB binds them to XML as the strings "0" to "9".
 * Both lookups fall back to UNKNOWN instead of throwing, so unrecognized input looks the same as a
 * device stored as type 0.
 */
package com.prirarix.pctool.plugins.device.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * @Description 设备类型
 */
@XmlEnum
public enum DeviceType implements IEnum {
    @XmlEnumValue("0")
    UNKNOWN(0, DeviceNLSMessage.device_unknown),
    @XmlEnumValue("1")
    ROUTER(1,DeviceNLSMessage.device_router),
    @XmlEnumValue("2")
    SWITCHER(2,DeviceNLSMessage.device_switcher),
    @XmlEnumValue("3")
    WIRELESS(3,DeviceNLSMessage.device_wireless),
    @XmlEnumValue("4")
    GATEWAY(4,DeviceNLSMessage.device_gateway),
    @XmlEnumValue("5")
    SECURITY(5,DeviceNLSMessage.device_security),
    @XmlEnumValue("6")
    APPLICATION_DELIVERY(6,DeviceNLSMessage.device_application_delivery),
    @XmlEnumValue("7")
    DCN_SWITCHER(7,DeviceNLSMessage.device_dcn_switcher),
    @XmlEnumValue("8")
    INC(8,DeviceNLSMessage.device_inc),
    @XmlEnumValue("9")
    IDENTITY_MANAGEMENT(9,DeviceNLSMessage.device_identity_management);

    private final Integer value;
    private final String text;

    DeviceType(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * equals(null) is false, so get(null) returns UNKNOWN. For example, get(5) gives SECURITY and
     * get(12) gives UNKNOWN.
     */
    public static DeviceType get(Integer value){
        for (DeviceType p : values()){
            if(p.getValue().equals(value)){
                return p;
            }
        }
        return UNKNOWN;
    }
    /**
     * Exact text match; text that matches no constant returns UNKNOWN.
     */
    public static DeviceType get(String text){
        for (DeviceType p : values()){
            if(p.getText().equals(text)){
                return p;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Integer getValue() {
        return this.value;
    }
}
