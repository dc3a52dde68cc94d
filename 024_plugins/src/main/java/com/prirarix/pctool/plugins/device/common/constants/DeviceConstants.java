/*
 * Shared string keys, protocol names and localized connection-failure messages for the device
 * plugin; the class only holds constants and cannot be instantiated.
 */
package com.prirarix.pctool.plugins.device.common.constants;

import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import java.util.Arrays;
import java.util.List;

public class DeviceConstants {
    private DeviceConstants() {

    }

    public static final String CIPHER = "[cipher]";
    public static final String CUSTOMER_ID = "customerId";
    public static final String GROUP_ID = "groupId";
    public static final String DEVICE = "device";
    public static final String CUSTOMER = "customer";
    public static final String DEVICE_DATA = "deviceData";
    public static final String STATUS = "status";
    public static final String LINK_MSG = "linkMsg";
    public static final String LINK_STATUS = "linkStatus";
    public static final String LINK_PERCENT = "linkPercent";
    public static final String PERCENT = "percent";
    public static final String RESTFUL = "restful";
    public static final String SQL_SERVER = "sqlserver";
    /**
     * Fixed-size list from Arrays.asList holding the two lowercase schemes: setting an element
     * works, but add or remove throws UnsupportedOperationException.
     */
    public static List<String> RESTFUL_PROTOCOL = Arrays.asList("http", "https");
    public static final String LAST_STATE = "lastState";
    public static final String PASSWORD = "password";
    /**
     * These three messages are copied from DeviceNLSMessage once, when this class is initialized,
     * so DeviceNLSMessage.initializeMessages (run in DeviceActivator.start) must come before the
     * first use of this class.
     */
    public static final String CONNECT_FAIL_MSG = DeviceNLSMessage.device_msg_auto_connection_failed;
    public static final String ERROR_MSG = DeviceNLSMessage.device_msg_manual_connection_failed;
    public static final String ENABLE_MODE_EN = "enable";
    public static final String ENABLE_MODE_SU = "SU";
    public static final String CONNECT_FAIL_TEMPLATE = DeviceNLSMessage.device_msg_connect_fail_template;
}
