/*
 * Runs the network-search tasks on a pool and counts their results. All state is static, so each
 * new instance resets it. start registers a subscriber and then submits every queued task. The
 * subscriber tallies each SingleDeviceSearchTestFinisherEvent into an AllSearchFinishedEvent and
 * posts that tally when the number of handled events equals the number of tasks. Tasks read
 * isCancel to stop early.
 */
package com.prirarix.pctool.basic.service.connection;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.basic.service.connection.event.AllSearchFinishedEvent;
import com.prirarix.pctool.basic.service.connection.event.SingleDeviceSearchTestFinisherEvent;
import com.prirarix.pctool.common.util.misc.EventBusUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSearchTestManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSearchTestManager.class);

	private static int count;

	private static boolean cancle;

	private static ExecutorService threadPool;

	private static List<DeviceSearchTask> deviceSearchTests;

	private static Object singleDeviceSearchTestFinisherEventHandler;

	private static AllSearchFinishedEvent allSearchFinishedEventHandler;

	public DeviceSearchTestManager() {
		cancle = false;
		count = 0;
		deviceSearchTests = new ArrayList<>();
		// The pool has five threads per processor, so a machine with 8 processors runs up to 40
		// searches at once.
		threadPool = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 5,
				new ThreadFactoryBuilder().setNameFormat("device-search-pool-%d").build());
	}

	public void start() {
		try {
			singleDeviceSearchTestFinisherEventHandler = new SingleDeviceSearchTestFinisherEventHandler();
			// The subscriber is registered before any task is submitted, so it is in place for the
			// first finish event.
			EventBusUtils.register("com.prirarix.pctool.basic.singleDeviceSearchTestFinisherEventHandler",
					singleDeviceSearchTestFinisherEventHandler);
			allSearchFinishedEventHandler = new AllSearchFinishedEvent();
			EventBusUtils.register("allSearchFinishedEventHandler", allSearchFinishedEventHandler);
			for (DeviceSearchTask deviceSearchTest : deviceSearchTests) {
				threadPool.execute(deviceSearchTest);
			}
		} catch (Exception exp) {
			LOGGER.error("线程启动错误", exp);
		}
	}

	private class SingleDeviceSearchTestFinisherEventHandler {

		@Subscribe
		public void handleTaskPackageEndEvent(final SingleDeviceSearchTestFinisherEvent event) {
			// This method has no @AllowConcurrentEvents, so Guava delivers events to it one at a
			// time and these increments happen in sequence.
			count += 1;
			switch (event.getSearchState()) {
			case ADD:
				allSearchFinishedEventHandler.addCount++;
				break;
			case EXIST:
				allSearchFinishedEventHandler.existCount++;
				break;
			case NOT_CONNECT:
				allSearchFinishedEventHandler.notConnectCount++;
				break;
			case NOT_LOGIN:
				allSearchFinishedEventHandler.notLoginCount++;
				break;
			// Any other state, such as CANCEL, is counted with the unreachable devices.
			default:
				allSearchFinishedEventHandler.notConnectCount++;
			}

			// With 10 queued tasks, the tenth event posts the tally and unregisters this
			// subscriber.
			if (deviceSearchTests.size() == count) {
				EventBusUtils.getEventBus().post(allSearchFinishedEventHandler);
				EventBusUtils.unregister(
						"com.prirarix.pctool.basic.singleDeviceSearchTestFinisherEventHandler",
						singleDeviceSearchTestFinisherEventHandler);
			}
			LOGGER.info("网段搜索完成，状态为：{}", event.getSearchState().name());
		}

	}

	public void shutdownNow() {
		threadPool.shutdownNow();
		// shutdownNow interrupts running searches and drops queued ones. Dropped tasks never post
		// a finish event, so count stays below the total.
		cancle = true;
	}

	public int getCompleteCount() {
		return count;
	}

	public int getTotalTestCount() {
		return deviceSearchTests.size();
	}

	public void addConnectionTest(final DeviceSearchTask deviceSearchTest) {
		deviceSearchTests.add(deviceSearchTest);
	}

	public static boolean isCancel() {
		return cancle;
	}

}
