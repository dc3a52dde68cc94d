/*
 * Holds the device-role API path as a shared string constant.
 */
package com.prirarix.pctool.plugins.device.misc;

public class DeviceConstants {
    public static final String GET_DEVICE_ROLE_API = "/anno/api/ins/getDeviceRole";
}
