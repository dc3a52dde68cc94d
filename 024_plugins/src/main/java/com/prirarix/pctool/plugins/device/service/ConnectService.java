package com.prirarix.pctool.plugins.device.service;

import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.device.common.constants.DeviceConstants;
import com.prirarix.pctool.plugins.device.common.util.PluginLoaderUtils;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceInfoExt;
import com.prirarix.pctool.plugins.device.pojo.bo.PluginLoaderExt;

import java.net.URI;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用巡检插件（.plug）的驱动连接设备：登录、读取设备信息，并按型号与版本匹配插件
 */
public class ConnectService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectService.class);

    private static final String VENDOR = "prirarix";

    /**
     * 当前的设备会话，close 时注销
     */
    private volatile CollectService collectService;

    /**
     * 连接设备，按型号与版本匹配插件
     */
    public Device connect(String pluginId, Device device, MachineAgent agent, StringReceivedListener stringReceivedListener)
            throws Exception {
        return connect(pluginId, device, agent, stringReceivedListener, true);
    }

    /**
     * 连接设备
     *
     * @param pluginId               插件id
     * @param device                 设备，连接结果写回它
     * @param agent                  跳板机，可为 null
     * @param stringReceivedListener 设备回显，可为 null
     * @param strict                 true：按设备型号与版本重新匹配插件，匹配不到即失败；false：沿用 pluginId
     * @return 设备
     */
    public Device connect(String pluginId, Device device, MachineAgent agent, StringReceivedListener stringReceivedListener,
                          boolean strict) throws Exception {
        boolean restful = DeviceConstants.RESTFUL.equals(device.getProtocol());
        PluginLoaderExt loader = PluginLoaderUtils.getPluginLoaderExt();
        Driver driver = restful ? loader.getRestfulDriver(pluginId) : loader.getDriver(pluginId);
        if (driver == null) {
            throw new BusinessException(DeviceNLSMessage.device_inspector_no_match_template);
        }
        String collectHeaderScript = restful ? loader.getRestfulCollectHeaderScript(pluginId) : loader.getCollectHeaderScript(pluginId);
        URI uri = new URI(DeviceLoginService.buildUriAuto(device));
        try {
            boolean isLogined;
            if (agent != null) {
                collectService = new CollectService(new URI(DeviceLoginService.buildAgentUri(agent, device.getEncoding())));
                prepare(collectHeaderScript, stringReceivedListener);
                isLogined = collectService.loginOnAgent(uri, driver.getScript());
            } else {
                collectService = new CollectService(uri);
                prepare(collectHeaderScript, stringReceivedListener);
                isLogined = collectService.login(driver.getScript());
            }
            if (!isLogined) {
                throw new BusinessException(DeviceNLSMessage.device_login_failed);
            }
            DeviceInfoExt deviceInfo = collectService.getDeviceInfo(restful ? DeviceConstants.RESTFUL : uri.getScheme(),
                    driver.getScript());
            String matchPlugin = pluginId;
            if (strict) {
                matchPlugin = loader.findPlugin(deviceInfo.getModel(), deviceInfo.getHardwareVersion(),
                        deviceInfo.getSoftwareVersion(), restful);
                if (matchPlugin == null) {
                    throw new BusinessException(DeviceNLSMessage.device_unsupport_model + ":" + deviceInfo.getModel());
                }
            }
            device.setName(deviceInfo.getName());
            device.setModel(deviceInfo.getModel());
            device.setHardwareVersion(deviceInfo.getHardwareVersion());
            device.setSoftwareVersion(deviceInfo.getSoftwareVersion());
            device.setSerialNumber(deviceInfo.getSerialNumber());
            device.setVendorId(deviceInfo.getVendorId());
            device.setPatchVersion(deviceInfo.getPatchVersion());
            Plugin plugin = restful ? loader.getRestfulPlugin(matchPlugin) : loader.getPlugin(matchPlugin);
            device.setType(plugin == null ? DeviceType.get(deviceInfo.getType())
                    : DeviceType.get(plugin.getSupportedDeviceType().getValue()));
            device.setPluginId(matchPlugin);
            device.setLastState(DeviceState.ONLINE);
            device.setStateRemark("");
            return device;
        } finally {
            close();
        }
    }

    private void prepare(String collectHeaderScript, StringReceivedListener stringReceivedListener) {
        if (collectHeaderScript != null) {
            collectService.loadHeaderScript(collectHeaderScript);
        }
        if (stringReceivedListener != null) {
            collectService.addStringReceivedListener(stringReceivedListener);
        }
    }

    /**
     * 支持设备的厂商插件的驱动，每个驱动一次，按驱动名排序
     */
    public List<Driver> getValidDriverList() {
        PluginLoaderExt loader = PluginLoaderUtils.getPluginLoaderExt();
        return validDrivers(loader.getPluginList(), id -> loader.getDriver(id));
    }

    /**
     * 同 {@link #getValidDriverList()}，取 RESTful 插件
     */
    public List<Driver> getValidRestfulDriverList() {
        PluginLoaderExt loader = PluginLoaderUtils.getPluginLoaderExt();
        return validDrivers(loader.getRestfulPluginList(), id -> loader.getRestfulDriver(id));
    }

    private static List<Driver> validDrivers(List<Plugin> plugins, java.util.function.Function<String, Driver> driverOf) {
        Map<String, Driver> drivers = new LinkedHashMap<>();
        plugins.stream()
                .filter(plugin -> !plugin.getSupportedDevices().isEmpty() && VENDOR.equals(plugin.getSupportedVendor()))
                .map(plugin -> driverOf.apply(plugin.getId()))
                .filter(Objects::nonNull)
                .forEach(driver -> drivers.putIfAbsent(driver.getId(), driver));
        return drivers.values().stream()
                .sorted(Comparator.comparing(Driver::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
                .collect(Collectors.toList());
    }

    /**
     * 注销当前会话；没有会话时什么也不做
     */
    public void close() {
        CollectService service = collectService;
        collectService = null;
        if (service != null) {
            try {
                service.tryTimeoutBreak();
                service.logout();
            } catch (Exception e) {
                LOGGER.error("close connection error", e);
            }
        }
    }
}
