/*
 * Device connection states numbered 1 to 6, each with a localized text, resolved from either the
 * number or the text by linear search. Unknown input throws NoSuchElementException instead of
 * mapping to UNKNOWN.
 */
package com.prirarix.pctool.plugins.device.enums;

import com.prirarix.pctool.common.enums.IEnum;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * @description 设备状态枚举
 **/
public enum DeviceState implements IEnum {
    /**
     * The first match wins. Each constant has its own value, so get(4) returns
     * TESTING and get(5) returns NO_COMPLETION.
     */
    ONLINE(1,DeviceNLSMessage.device_online),
    OFFLINE(2,DeviceNLSMessage.device_offline),
    UNKNOWN(3,DeviceNLSMessage.device_unknown),
    TESTING(4,DeviceNLSMessage.device_testing),
    NO_COMPLETION( 5, DeviceNLSMessage.device_account_password_not_complete),
    NOT_SUPPORT(6,DeviceNLSMessage.device_unsupport_model);
    private final Integer value;
    private final String text;

    DeviceState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }
    /**
     * Objects.equals compares boxed values by content, so an Integer object of 3 created anywhere
     * still finds UNKNOWN. null matches no constant and throws.
     */
    public static DeviceState get(Integer value){
        for (DeviceState p : values()){
            if(Objects.equals(p.getValue(), value)){
                return p;
            }
        }
        throw new NoSuchElementException("No value present");
    }
    /**
     * The argument must equal the same DeviceNLSMessage string the constant holds; for example,
     * passing the online text returns ONLINE.
     */
    public static DeviceState get(String text){
        for (DeviceState p : values()){
            if(p.getText().equals(text)){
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
        return this.value;
    }
}
