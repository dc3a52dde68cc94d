/*
 * Runs a connectivity test over the checked devices as a JavaFX Task and turns completion events
 * into progress and message updates. call registers an event-bus subscriber, hands the devices to
 * the page's connect service, then polls every 500 ms until the task is cancelled, an all-finished
 * event arrives or the count reaches the total. Afterwards it starts a data sync and records a
 * stat, and the finally block unregisters the subscriber. The subscriber writes completeCount and
 * isComplete, which the polling loop reads. Each final-state callback shuts down the test manager.
 */
package com.prirarix.pctool.basic.ui.page;

import com.google.common.eventbus.Subscribe;
import com.prirarix.pctool.basic.service.connection.ConnectTestManager;
import com.prirarix.pctool.basic.service.connection.event.AllTestsFinishedEvent;
import com.prirarix.pctool.basic.service.connection.event.SingleTestFinishedEvent;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.EventBusUtils;

import java.text.MessageFormat;
import java.util.List;

import javafx.concurrent.Task;

/**
 * @description 连通性测试 并显示进度条
 */
class ConnectTestTask extends Task<Void> {
	/** 连通性测试进度事件总线名 */
	private static final String CONNECT_TEST_PROGRESS = "com.prirarix.pctool.basic.connectTestProgress";
	/** 已完成的任务数 */
	int completeCount = 0;
	/** 任务总数 */
	int total;
	/** 是否完成 */
	volatile boolean isComplete;
	/** 页面控制器 */
	final DeviceManagerPage page;
	/** 勾选设备列表 */
	private final List checkedList;
	private final ConnectTestManager connectionTestManager;

	ConnectTestTask(DeviceManagerPage page, List checkedList, ConnectTestManager connectionTestManager) {
		this.page = page;
		this.checkedList = checkedList;
		this.connectionTestManager = connectionTestManager;
		// total is fixed here; with an empty list the loop exits at the first poll because 0
		// equals 0.
		this.total = checkedList.size();
	}

	@Override
	protected Void call() throws Exception {
		// Registered before dispatching so early completion events are not missed.
		EventBusUtils.register(CONNECT_TEST_PROGRESS, connectTestProgress);
		page.connectService.connectionTestDispatcher(page.deviceService, checkedList, connectionTestManager);
		try {
			updateProgress(0, total);
			updateTitle("设备搜索");
			updateMessage("正在测试中...");

			while (true) {
				Thread.sleep(500);
				if (isCancelled() || isComplete) {
					this.updateMessage("取消中...");
					break;
				}
				// E.g. total 3: after the third single-test event the counter reads 3 and the next
				// poll leaves the loop.
				if (completeCount == total) {
					break;
				}
			}
			page.dataRoamingService.syncWithThread(true);
			// 统计
			String auditMsg = MessageFormat.format("用户测试了{0}台设备的连通性", total);
			page.statService.func("pctool/com.prirarix.pctool.basic/device-manager/connect-test", auditMsg);
		} finally {
			EventBusUtils.unregister(CONNECT_TEST_PROGRESS, this.connectTestProgress);
		}
		return null;
	}

	@Override
	protected void succeeded() {
		super.succeeded();
		connectionTestManager.shutdown();
		this.updateMessage("连通性测试完成!");
	}

	@Override
	protected void cancelled() {
		super.cancelled();
		connectionTestManager.shutdown();
		this.updateMessage("取消中...");
	}

	@Override
	protected void failed() {
		super.failed();
		connectionTestManager.shutdown();
		this.updateMessage("连通性测试失败!");
		DialogUtils.info("连通性测试失败");
	}

	/** 连通性测试进度监听 */
	private Object connectTestProgress = new Object() {
		// Guava's event bus picks the handler by parameter type, so both methods can share a name.
		@Subscribe
		public void handleTaskPackageEndEvent(SingleTestFinishedEvent event) {
			updateMessage(new StringBuilder("已测试数/总任务数        ").append(++completeCount).append("/").append(total).toString());
			updateProgress(completeCount, total);
		}

		@Subscribe
		public void handleTaskPackageEndEvent(AllTestsFinishedEvent event) {
			isComplete = true;
		}
	};
}
