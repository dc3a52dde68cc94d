/*
 * Tests the connectivity of one device as a Runnable. When built with a consumer, run only packs
 * the device and agent into a map under the keys device and agent and passes that map on. When
 * built with an executor, run calls connectionTest, which tries each valid driver in order until
 * one connection yields a device with a plugin id. connectionTest posts a SingleTestFinishedEvent
 * in its finally block, so it reports back on success, on failure, with an empty driver list and
 * when it stops early on a shut-down executor.
 */
package com.prirarix.pctool.plugins.device.service.task;

import com.google.common.collect.Maps;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.plugins.device.common.util.PluginLoaderUtils;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.service.ConnectService;
import com.prirarix.pctool.plugins.device.service.event.SingleTestFinishedEvent;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接测试任务.
 *
 * @param <T>  设备信息
 * @param <K>  机器人信息
 */
public class ConnectTestTask<T, K> implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectTestTask.class);
    private final T device;
    private final K agent;
    private Consumer<Map<String, Object>> consumer;
    private ExecutorService executorService;
    /**
     * Each task has its own connection service, which it closes when it stops early on a shut-down
     * pool.
     */
    private final ConnectService connectService = new ConnectService();

    public ConnectTestTask(Consumer<Map<String, Object>> consumer, T device, K agent) {
        this.device = device;
        this.agent = agent;
        this.consumer = consumer;
    }

    public ConnectTestTask(T device, K agent, ExecutorService executorService) {
        this.device = device;
        this.agent = agent;
        this.executorService = executorService;
    }

    @Override
    public void run() {

        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("device", device);
        param.put("agent", agent);

        // A non-null consumer replaces the built-in test entirely, so on that path this class
        // posts no finished event.
        if (consumer != null) {
            consumer.accept(param);
        } else {
            connectionTest(param);
        }
    }

    public void connectionTest(Map<String, Object> param) {
        Device testedDevice = (Device)param.get("device");
        MachineAgent machineAgent = null;

        // The map's agent is used only when the device names a non-blank agent id; otherwise the
        // test runs with a null agent.
        if (StringUtils.isNotBlank(testedDevice.getMachineAgentId())) {
            machineAgent = (MachineAgent)param.get("agent");
        }
        try {
            LOGGER.info("start connect test the device ：{}", testedDevice.getIp());
            List<Driver> driverList = connectService.getValidDriverList();
            for (Driver driver : driverList) {
                // Checked before each driver attempt, so a shut-down pool stops the loop between
                // drivers; when there is no executor the check is skipped.
                if (executorService != null && executorService.isShutdown()) {
                    LOGGER.info("connect pool is closed");
                    connectService.close();
                    break;
                }
                Boolean autoSmart = connectDeviceAuto(testedDevice, machineAgent, driver);

                // 匹配成功则退出
                if (autoSmart) {
                    break;
                }
            }
        } catch (Exception e) {
            // Reached only by exceptions raised outside the per-driver attempts, such as while
            // loading the driver list, because connectDeviceAuto catches its own.
            testedDevice.setLastState(DeviceState.OFFLINE);
            LOGGER.error("An unknown exception occurred during the connectivity test, device:{}", testedDevice, e);
        } finally {
            LOGGER.info("Completed connectivity test for device: {}", testedDevice.getIp());
            EventBusUtils.post(new SingleTestFinishedEvent<>(testedDevice));
        }
    }

    /**
     * Picks the plugin id for the driver from the device's protocol, then treats a connection as a
     * match only when the returned device has a non-blank plugin id. Any exception marks the
     * device offline, sets the exception message as its remark and returns false so the next
     * driver is tried; the remark left at the end is the one from the last failing driver.
     */
    private boolean connectDeviceAuto(Device device, MachineAgent machineAgent, Driver driver) {
        String serverId;
        if ("restful".equals(device.getProtocol())) {
            serverId = PluginLoaderUtils.getPluginLoaderExt().getRestfulPluginByDriver(driver.getId());
        } else {
            serverId = PluginLoaderUtils.getPluginLoaderExt().getPluginByDriver(driver.getId());
        }

        try {
            Device d = connectService.connect(serverId, device, machineAgent, null);
            if (StringUtils.isNotBlank(d.getPluginId())) {
                LOGGER.info("auto match success,pluginId:{}, driverId:{}", serverId, driver.getId());
                return true;
            } else {
                return false;
            }

        } catch (BusinessException e1) {
            LOGGER.error("Model not supported: IP:{}" + "Template used: {}", device.getIp(), serverId, e1);
            device.setLastState(DeviceState.OFFLINE);
            device.setStateRemark(e1.getMessage());
            return false;
        } catch (Exception e) {
            LOGGER.error("Automatic matching test results: IP:{}" + " Template used:{}", device.getIp(), serverId, e);
            device.setLastState(DeviceState.OFFLINE);
            device.setStateRemark(e.getMessage());
            return false;
        }
    }
}
