package com.prirarix.pctool.basic.exception;

/**
 * 设备型号不在插件支持列表中
 */
public class DeviceNotSupportException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotSupportException(String message) {
        super(message);
    }
}
