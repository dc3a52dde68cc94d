/*
 * Probes one address found during a network search, tries each valid driver in turn to log in, and
 * stores the device if it is new. The outcome is kept in searchState and reported once per run
 * through a SingleDeviceSearchTestFinisherEvent, which DeviceSearchTestManager counts. The
 * manager's static cancel flag is checked before each driver attempt.
 */
package com.prirarix.pctool.basic.service.connection;

import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.exception.PasswordIncorrectException;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.connection.event.SingleDeviceSearchTestFinisherEvent;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;

import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备搜索任务
 */
public class DeviceSearchTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSearchTask.class);

	public enum SearchState {
		ADD, EXIST, NOT_CONNECT, NOT_LOGIN, CANCEL
	}

	private SearchState searchState;

	private Device device;

	private DeviceService deviceService;

	private ConnectService connectService;

	public DeviceSearchTask(final Device device, final DeviceService deviceService) {
		this.device = device;
		this.deviceService = deviceService;
		connectService = new ConnectService(deviceService);
	}

	@Override
	public void run() {
		String message = "";
		try {
			// Only an exception here leads to NOT_CONNECT. That path posts its own event and
			// returns before the later try block, so its finally block does not post a second
			// event.
			InetAddress.getByName(device.getIp()).isReachable(1000);
		} catch (Exception e) {
			searchState = SearchState.NOT_CONNECT;
			EventBusUtils.getEventBus().post(new SingleDeviceSearchTestFinisherEvent("设备无法连接", searchState));
			return;
		}
		try {
			// NOT_LOGIN is the default outcome. It stays when the driver list is empty, when every
			// driver throws a generic exception, or when the search is cancelled, and the finally
			// block reports it.
			searchState = SearchState.NOT_LOGIN;
			final List<Driver> driverList = connectService.getValidDriverList();
			// 依次尝试各驱动，直到登录成功或出现登录错误
			for (Driver driver : driverList) {
				try {
					if (DeviceSearchTestManager.isCancel()) {
						return;
					}
					final String pluginId = PluginLoaderUtils.getPluginLoaderExt().getPluginByDriver(driver.getId());
					device = connectService.connect(pluginId, device, null, true);
					final boolean isExist = deviceService.deviceIsExist(device);
					if (isExist) {
						searchState = SearchState.EXIST;
						return;
					}
					deviceService.saveOrUpdate(device);

					searchState = SearchState.ADD;
					return;
				} catch (PctoolException | PasswordIncorrectException e) {
					message = e.getMessage();
					return;
				} catch (Exception e) {
				}
			}
			return;
		} catch (Exception exp) {
			LOGGER.error("", exp);
		} finally {
			EventBusUtils.getEventBus().post(new SingleDeviceSearchTestFinisherEvent(message, searchState));
		}
	}

	public SearchState getSearchState() {
		return searchState;
	}

	public void setSearchState(final SearchState searchState) {
		this.searchState = searchState;
	}

}
