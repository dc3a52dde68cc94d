package com.prirarix.pctool.crt.template.plugin.service;

import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;

import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptException;

/**
 * Reads the device information of an offline log through the plugin driver: the driver's
 * getDeviceInfoOffline() reads the collected outputs ("$") and returns the device's fields.
 */
public class OfflineDeviceInfoService extends RuleService {

    public OfflineDeviceInfoService(Map<String, String> commandResultMap) {
        super(commandResultMap);
    }

    public DeviceInfo getDeviceInfo(String driverScript) throws ScriptException, NoSuchMethodException {
        engine.eval(driverScript);
        return CrtUtils.getDeviceInfo((Bindings) ((Invocable) engine).invokeFunction("getDeviceInfoOffline"));
    }
}
