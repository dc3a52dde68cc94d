package com.prirarix.pctool.basic.service.connection.event;

import com.prirarix.pctool.basic.entity.Device;

/**
 * 单台设备连通性测试完成，device 带测试后的状态
 */
public class SingleTestFinishedEvent {

    private final Device device;

    public SingleTestFinishedEvent(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
