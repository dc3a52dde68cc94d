/*
 * Tests one device as a Runnable. It announces its start with a SingleTestActivatedEvent that
 * carries the task itself, then replaces its device with the one returned by
 * ConnectService.connectionTest, which getDevice exposes.
 */
package com.prirarix.pctool.basic.service.connection;

import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.connection.event.SingleTestActivatedEvent;
import com.prirarix.pctool.common.util.misc.EventBusUtils;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接测试任务
 */
public class ConnectTestTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectTestTask.class);

	private DeviceService deviceService;

	private CountDownLatch latch;

	private Device device;

	public ConnectTestTask(final DeviceService deviceService, final Device device) {
		this.deviceService = deviceService;
		this.device = device;
	}

	@Override
	public void run() {
		EventBusUtils.getEventBus().post(new SingleTestActivatedEvent(this));
		// Each run builds a new ConnectService. The device field is overwritten with the returned
		// object, so getDevice gives the tested device only after run completes.
		device = new ConnectService(deviceService).connectionTest(device);
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(final Device device) {
		this.device = device;
	}

	@Override
	public String toString() {
		return new StringBuilder("ConnectionTest [deviceService=").append(deviceService).append(", latch=")
				.append(latch).append(", device=").append(device).append("]").toString();
	}

}
