/*
 * Runs a batch of device connection tests on a fixed-size pool and tallies their outcomes from
 * events. Tasks are queued with addConnectionTest and submitted by start. Each finished test
 * arrives as a SingleTestFinishedEvent at the anonymous subscriber, which updates the shared
 * atomic counters and posts an AllTestsFinishedEvent when every queued task has reported or the
 * pool is shut down. batchTest blocks by polling those counters, and shutdown or cancel
 * unregisters the subscriber and stops the pool.
 */
package com.prirarix.pctool.basic.service.connection;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.service.DataRoamingService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.connection.event.AllTestsFinishedEvent;
import com.prirarix.pctool.basic.service.connection.event.SingleTestFinishedEvent;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.fxml.FXMLLoader;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectTestManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectTestManager.class);

	/**
	 * Key under which the subscriber is registered in addListener; shutdown must pass the same key
	 * to unregister it.
	 */
	private static final String EVENT_ID = "com.prirarix.pctool.basic.batchConnectTestfinishHandle";

	private ExecutorService threadPool;

	/**
	 * Its size is the total that count has to reach before the batch counts as finished, both in
	 * the subscriber and in the polling loop of batchTest.
	 */
	private List<ConnectTestTask> connectionTests = new ArrayList<>();

	/**
	 * Counts every finish event handled; states other than ONLINE and OFFLINE are counted only
	 * here, so count can exceed onlineCount plus offlineCount.
	 */
	private AtomicInteger count = new AtomicInteger(0);

	private AtomicInteger offlineCount = new AtomicInteger(0);

	private AtomicInteger onlineCount = new AtomicInteger(0);

	private Object batchConnectTestfinishHandle;

	/**
	 * initData must run before addListener because it clears the handle field that addListener
	 * then fills.
	 */
	public ConnectTestManager() {
		createThreadPool();
		initData();
		addListener();
	}

	private void addListener() {
		// This method has no @AllowConcurrentEvents, so Guava delivers events to it one at a time.
		// With three queued tasks, the third event makes count 3, which equals the list size, and
		// the summary event is posted.
		batchConnectTestfinishHandle = new Object() {
			@Subscribe
			public void handleTaskPackageEndEvent(final SingleTestFinishedEvent event) {
				count.incrementAndGet();
				if (event.getDevice().getLastState().equals(DeviceState.OFFLINE)) {
					offlineCount.incrementAndGet();
				} else if (event.getDevice().getLastState().equals(DeviceState.ONLINE)) {
					onlineCount.incrementAndGet();
				}
				if (threadPool.isShutdown() || connectionTests.size() == count.get()) {
					EventBusUtils.getEventBus().post(
							new AllTestsFinishedEvent(count.get(), onlineCount.get(), offlineCount.get()));
				}
				// After tallying, the handler pauses for the configured number of seconds, which
				// holds back the next delivery to this subscriber; an interrupt only ends the
				// pause early.
				try {
					int period = SystemPreferenceUtils.getTestConcurrentPeriod();
					TimeUnit.SECONDS.sleep(period);
				} catch (InterruptedException e) {
				}
				LOGGER.info("单台设备{}测试完成，状态为：{}", event.getDevice().getIp(), event.getDevice().getLastState().name());
			}
		};
		EventBusUtils.register(EVENT_ID, batchConnectTestfinishHandle);
	}

	private void initData() {
		count.set(0);
		offlineCount.set(0);
		onlineCount.set(0);
		batchConnectTestfinishHandle = null;
	}

	/** 创建线程池 */
	private void createThreadPool() {
		// The pool size comes from the concurrent-count preference, so at most that many tests run
		// at the same time.
		int concurrentNumbers = SystemPreferenceUtils.getTestConcurrentCount();
		threadPool = new ScheduledThreadPoolExecutor(concurrentNumbers, new ThreadFactoryBuilder()
				.setNameFormat("connect-test-pool-%d").build());
	}

	public void addConnectionTest(final ConnectTestTask connectionTest) {
		connectionTests.add(connectionTest);
	}

	public void start() {
		try {
			for (ConnectTestTask connectionTest : connectionTests) {
				threadPool.execute(connectionTest);
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * 批量测试：为每台设备排队一个测试并启动，阻塞到全部测试完成或被取消，然后关闭线程池、同步数据并记录统计。
	 * 测试结果经 SingleTestFinishedEvent/AllTestsFinishedEvent 通知页面。
	 */
	public void batchTest(List<DeviceVo> deviceVoList, FXMLLoader loader, IEclipseContext context)
			throws InterruptedException {
		DeviceService deviceService = ContextInjectionFactory.make(DeviceService.class, context);
		new ConnectService(deviceService).connectionTestDispatcher(deviceService, deviceVoList, this);
		try {
			// Polls every 500 ms until all queued tasks have reported or cancel has shut the pool
			// down. The finally block unregisters the subscriber and stops the pool even when the
			// sleep is interrupted.
			while (count.get() < connectionTests.size() && !threadPool.isShutdown()) {
				TimeUnit.MILLISECONDS.sleep(500);
			}
		} finally {
			shutdown();
		}
		// The data sync and the audit record run only when the wait ends normally; an interrupt
		// propagates after shutdown has run.
		ContextInjectionFactory.make(DataRoamingService.class, context).syncWithThread(true);
		String auditMsg = MessageFormat.format("用户测试了{0}台设备的连通性", deviceVoList.size());
		ContextInjectionFactory.make(StatService.class, context)
				.func("pctool/com.prirarix.pctool.basic/device-manager/connect-test", auditMsg);
	}

	/**
	 * 在线（测试成功）的设备数
	 */
	public int getSuccess() {
		return onlineCount.get();
	}

	/**
	 * 离线（测试失败）的设备数
	 */
	public int getFailed() {
		return offlineCount.get();
	}

	public void cancel() {
		// The static flag on ConnectService is set first; shutdown then makes isShutdown true,
		// which ends the polling loop in batchTest.
		ConnectService.isCancel = true;
		shutdown();
	}

	public void shutdown() {
		EventBusUtils.unregister(EVENT_ID, batchConnectTestfinishHandle);
		// shutdownNow interrupts running tests and drops queued ones without waiting. Dropped
		// tasks never report, which is why the loop in batchTest also checks isShutdown.
		threadPool.shutdownNow();
		PluginLoaderUtils.cleanup();
	}

	/**
	 * Meant to follow cancel or shutdown, because awaitTermination returns before its timeout only
	 * after the pool has been shut down and its tasks are done.
	 */
	public void waitCanceled() {
		try {
			// 阻塞，直到线程池里所有任务结束
			threadPool.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LOGGER.error("", e);
		}// 至多等待10秒
	}

}
