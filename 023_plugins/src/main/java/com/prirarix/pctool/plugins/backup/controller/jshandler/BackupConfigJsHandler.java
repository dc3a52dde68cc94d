/*
 * Backs the backup-configuration web pages: methods annotated as CEF methods answer calls from the
 * pages, and an inner event-bus subscriber forwards task and package lifecycle events to the open
 * main dialog. Each forwarded event becomes a CustomEvent under the module name "backupConfig",
 * with an action such as refreshPackageRow or refreshTaskProgress. The main dialog is held through
 * setCurrentWindow and the device selector in an AtomicReference. Each is cleared when its window
 * is destroyed, so at most one of each is open. Starting a backup closes the selector (or the main
 * dialog) and posts a begin event that makes the page refresh and select the new package.
 */
package com.prirarix.pctool.plugins.backup.controller.jshandler;

import com.google.common.eventbus.Subscribe;
import com.prirarix.jfxcef.web.ChromeWebEngine;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.backup.domain.BackupConfigTask;
import com.prirarix.pctool.plugins.backup.domain.LogBuildTask;
import com.prirarix.pctool.plugins.backup.domain.TaskPackage;
import com.prirarix.pctool.plugins.backup.dto.BackupConfigDto;
import com.prirarix.pctool.plugins.backup.event.ScheduleTaskPackageEndEvent;
import com.prirarix.pctool.plugins.backup.event.TaskBeginEvent;
import com.prirarix.pctool.plugins.backup.event.TaskEndEvent;
import com.prirarix.pctool.plugins.backup.event.TaskPackageBeginEvent;
import com.prirarix.pctool.plugins.backup.event.TaskPackageEndEvent;
import com.prirarix.pctool.plugins.backup.event.TaskPackageProgressEvent;
import com.prirarix.pctool.plugins.backup.event.TaskProgressEvent;
import com.prirarix.pctool.plugins.backup.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.backup.service.BackupConfigService;
import com.prirarix.pctool.plugins.backup.service.LogCollectService;
import com.prirarix.pctool.plugins.backup.util.EntityUtils;
import com.prirarix.pctool.plugins.backup.vo.TaskResultVo;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Worker;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class BackupConfigJsHandler extends DefaultCefWindowBinder<CefDialog> implements CefJavaController {

	private static final Logger LOGGER = LoggerFactory.getLogger(BackupConfigJsHandler.class);

	public static final String PAGE =
			"http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/backup/component/backup.vue";

	public static final String SELECTOR_PAGE =
			"http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/backup/component/backup-select-devices.vue";

	public static final String COMPARE_PAGE =
			"http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/backup/compareTool/index.html";
	
	/**
	 * Holds the open device-selector dialog, or null. openDeviceSelector checks it to refuse a
	 * second selector, and requestClose checks it to decide which window to close.
	 */
	private final AtomicReference<CefDialog> currentDeviceSelectDialog = new AtomicReference<>();

	/**
	 * Module name attached to every CustomEvent sent to the page, so the page can tell these
	 * events apart.
	 */
	public static final String MODULE_NAME = "backupConfig";

	@Inject
	private DeviceDao deviceDao;
	@Inject
	private BackupConfigService backupConfigService;
	@Inject
	private CustomerService customerService;
	@Inject
	private DeviceGroupService deviceGroupService;
	@Inject
	private DeviceService deviceService;
	@Inject
	private TaskPackageHistoryService packageHistoryService;
	@Inject
	private LogCollectService logCollectService;
	@Inject
	private StatisticsService statisticsService;

	/**
	 * The subscriber is registered as soon as the handler is built, so events are forwarded to
	 * whatever window getCurrentWindow returns at the time each event arrives.
	 */
	public BackupConfigJsHandler() {
		EventBusUtils.register(new EventHandler());
	}

	/**
	 * Subscriber that turns backup task events into page events. Package end is the only case that
	 * also changes state, writes history and reports statistics.
	 */
	class EventHandler {
		@Subscribe
		public void handleTaskPackageBeginEvent(TaskPackageBeginEvent event) {
			TaskPackage taskPackage = event.getTaskPackage();
			// Sends only the package id; the page reloads the package list and selects this
			// package.
			JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshPackageAndSelectOne", taskPackage.getTaskPackageId()));
		}

		@Subscribe
		public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
			TaskPackage taskPackage = handleTaskPackageEnd(event.getTaskPackage());
			LOGGER.info("{}任务包结束事件", taskPackage.getTaskPackageId());
			TaskPackageHistory history = EntityUtils.toEntity(taskPackage);
			JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshPackageRow", history));
		}

		@Subscribe
		public void handleScheduleTaskPackageEndEvent(ScheduleTaskPackageEndEvent event) {
			// Scheduled packages skip handleTaskPackageEnd: no log build and no statistics. They
			// are stored with state TIMING_COMPLETED, the current end time and zero elapsed
			// seconds.
			TaskPackage taskPackage = event.getTaskPackage();
			// 更新任务数据库
			taskPackage.setState(TaskBundleState.TIMING_COMPLETED);
			TaskPackageHistory history = EntityUtils.toEntity(taskPackage);
			history.setEndTime(new Date());
			history.setElapsedSeconds(0L);
			packageHistoryService.saveOrUpdate(history);
			LOGGER.info("{} 定时任务包结束事件", taskPackage.getTaskPackageId());
			JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshPackageRow", history));
		}

		@Subscribe
		public void handleTaskPackageProgressEvent(TaskPackageProgressEvent event) {
			JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshPackageProgress", event));
		}

		@Subscribe
		public void handleTaskBeginEvent(TaskBeginEvent event) {
			// Task begin and task end both send a refreshTaskRow, so the page replaces the row
			// with the task's current view either way.
			TaskResultVo vo = backupConfigService.taskToTaskResultVo(event.getTask());
			JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshTaskRow", vo));
		}

		@Subscribe
		public void handleTaskProgressEvent(TaskProgressEvent event) {
			JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshTaskProgress", event));
		}

		@Subscribe
		public void handleTaskEndEvent(TaskEndEvent event) {
			TaskResultVo vo = backupConfigService.taskToTaskResultVo(event.getTask());
			JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshTaskRow", vo));
		}

		/**
		 * Decides the final state, builds the package log, saves the history row and reports
		 * statistics. An aborted count above zero wins over every other state. If nothing aborted,
		 * a CANCEL state is kept and anything else becomes COMPLETED. Example: 10 finished with 2
		 * aborted gives COMPLETED_WITH_DIRTY, and the audit text reports 10 tasks, 8 succeeded and
		 * 2 failed.
		 */
		private TaskPackage handleTaskPackageEnd(TaskPackage taskPackage) {
			if (taskPackage.getAbortedTaskCount() > 0) {
				taskPackage.setState(TaskBundleState.COMPLETED_WITH_DIRTY);
			} else if (!TaskBundleState.CANCEL.equals(taskPackage.getState())) {
				taskPackage.setState(TaskBundleState.COMPLETED);
			}
			// 组日志
			File packageDir = BackupConfigService.getTaskPackageDir(taskPackage.getTaskPackageId());
			// Builds the log from the package's own directory, found by package id. The task runs
			// inside a progress dialog.
			LogBuildTask task = new LogBuildTask(packageDir, backupConfigService, true);
			CefProgressDialog<Void> dialog = CefProgressDialog.of(true, "配置生成", task);
			// Closing the progress dialog cancels a log build that is still running, so the build
			// does not go on without its window.
			dialog.addWindowCloseEventHandler(event -> {
				if (task.isRunning()) {
					task.cancel();
				}
			});
			dialog.open(3000, null);
			
			// History is converted after the state change above, so the saved row carries the
			// final state.
			TaskPackageHistory history = EntityUtils.toEntity(taskPackage);
			packageHistoryService.saveOrUpdate(history);

			// 记录统计日志
			String auditMsg = MessageFormat.format("任务包id为：{0}，用户选择设备备份任务{1}条,成功了{2}条，失败了{3}条",
					taskPackage.getTaskPackageId(),
					taskPackage.getTaskFinishedCount(),
					taskPackage.getTaskFinishedCount() - taskPackage.getAbortedTaskCount(),
					taskPackage.getAbortedTaskCount());
			
			final String id = "pctool/com.prirarix.pctool.logcollect/backup_config_tool/add-backup_config_tool/end-task";
			statisticsService.func(id, auditMsg);
			
			return taskPackage;
		}
	}

	@CefMethod
	public void openBackupConfigDialog() {
		CefDialog dialog = getCurrentWindow();
		if (dialog != null) {
			return;
		}
		// The new dialog is bound to this handler, so page calls made from it reach the methods
		// below.
		dialog = CefDialogUtils.openDialog(null, false, Rect.of(1240, 700), "设备配置备份", PAGE, this, CefDialogUtils.PARAM_DEF_WIN_BTN);
		setCurrentWindow(dialog);
		// Clearing the window on destroy lets a later call open a new dialog instead of returning
		// early.
		dialog.addWindowDestroyEventHandler(event -> {
			setCurrentWindow(null);
		});
	}

	@CefMethod
	public List<TaskPackageHistory> listPackages() {
		// Lists both manual and scheduled backup packages together.
		return backupConfigService.listPackages(TaskPackageType.BACK_UP, TaskPackageType.BACK_UP_SCHEDULED);
	}

	@CefMethod
	public PageQuery<TaskPackageHistory> pagePackages(PageQuery<TaskPackageHistory> query) {
		// Only page number and page size are taken from the incoming query; the package types are
		// fixed here.
		return backupConfigService.pagePackages(query.getPageNumber(), query.getPageSize(),
				TaskPackageType.BACK_UP, TaskPackageType.BACK_UP_SCHEDULED);
	}

	@CefMethod
	public void deletePackages(List<String> packageIds) {
		backupConfigService.clearTaskPackage(packageIds);
	}

	@CefMethod
	public boolean hasCollectLogs(String packageId) {
		return backupConfigService.hasCollectLogs(packageId);
	}

	/**
	 * Any failure while opening the directory is shown in the current window as an error message,
	 * not thrown back to the page.
	 */
	@CefMethod
	public void openLogDir(String packageId) {
		try {
			backupConfigService.openLogDir(packageId);
		} catch (Exception e) {
			CefDialogUtils.showInnerMessage(getCurrentWindow(), "打开日志文件失败,请确认是否正常完成或者移除。", "error");
		}
	}

	@CefMethod
	public void openDeviceSelector() {
		CefDialog dialog = currentDeviceSelectDialog.get();
		if (dialog != null) {
			return;
		}
		// The selector opens with the main dialog as its parent; the reference is set right after
		// so a second call returns early.
		dialog = CefDialogUtils.openDialog(getCurrentWindow(), true, Rect.of(1232, 700), "设备配置备份", SELECTOR_PAGE, this);
		currentDeviceSelectDialog.set(dialog);
		dialog.addWindowDestroyEventHandler(event -> {
			currentDeviceSelectDialog.set(null);
		});
	}

	@CefMethod
	public List<Customer> loadCustomers() {
		return customerService.listByLoginUser();
	}

	@CefMethod
	public List<DeviceGroup> loadGroups(String customerId) {
		return deviceGroupService.selectByParentId(customerId);
	}

	/**
	 * Forgets the selector reference, so the next openDeviceSelector call opens a new selector.
	 */
	@CefMethod
	public void cancel() {
		currentDeviceSelectDialog.set(null);
	}

	@CefMethod
	public List<DeviceDTO> listDevicesWithGroupName(@CefParam("customerId") String customerId, @CefParam("groupId") String groupId) {
		// Limits devices to the logged-in user and the given customer. A blank groupId means every
		// group of that customer.
		LambdaQuery<Device> lambdaQuery = deviceDao.createLambdaQuery();
		lambdaQuery.andEq(Device::getUserId, UserUtils.getUserId());
		lambdaQuery.andEq(Device::getCustomerId, customerId);
		if (StringUtils.isNotBlank(groupId)) {
			lambdaQuery.andEq(Device::getGroupId, groupId);
		}
		// 设备库去除接口采集方式添加的设备
		lambdaQuery.andNotIn(Device::getProtocol, Arrays.asList("restful", "sqlserver"));
		// 过滤删除的设备
		lambdaQuery.andEq(Device::getIsDeleted, 0);
		List<Device> devices = lambdaQuery.select();
		return deviceService.listDeviceDTOs(devices);
	}

	/**
	 * Once the service has built the package, the callback closes a window first and then posts
	 * the begin event, which the subscriber above turns into a page refresh.
	 */
	@CefMethod
	public void startBackupConfig(@CefParam("backupConfig") BackupConfigDto configDto) {
		backupConfigService.addToTaskPackage(configDto, tp -> {
			requestClose();
			EventBusUtils.post(new TaskPackageBeginEvent(tp));
		});
	}

	@CefMethod
	public DeviceDTO getDeviceInfo(String deviceId) {
		return deviceService.getDeviceDto(deviceId);
	}

	@CefMethod
	public List<TaskResultVo> listTasks(String packageId) {
		// A blank id returns an empty list without asking the dispatcher or the store.
		if (StringUtils.isBlank(packageId)) {
			return Collections.emptyList();
		}
		// 如果该检测包正在运行中
		TaskPackage taskPackage = TaskDispatcher.INSTANCE.getTaskPackage(packageId);
		if (taskPackage != null) {
			List<BackupConfigTask> taskList = taskPackage.getTaskItems();
			return backupConfigService.taskToTaskResultVo(taskList);
		}
		return backupConfigService.showTaskDetail(packageId);
	}

	@CefMethod
	public void cancelTask(@CefParam("packageId") String packageId, @CefParam("taskId") String taskId) {
		TaskDispatcher.INSTANCE.cancelTask(packageId, taskId);
	}

	@CefMethod
	public void cancelPackage(String packageId) {
		// A null result means the dispatcher had no such package to cancel, so nothing is saved or
		// refreshed.
		TaskPackage taskPackage = TaskDispatcher.INSTANCE.cancelTaskPackage(packageId);
		if (taskPackage == null) {
			return;
		}
		// The cancelled package is written to history at once, and the page is told to reload and
		// select it.
		packageHistoryService.saveOrUpdate(EntityUtils.toEntity(taskPackage));
		JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, "refreshPackageAndSelectOne", taskPackage.getTaskPackageId()));
	}

	@CefMethod
	public void openCompareConfig(@CefParam("packageId") String packageId, @CefParam("taskId") String taskId, @CefParam("deviceId") String deviceId) {
		try {
			// The service returns a map whose "pre", "next" and "taskResult" entries are passed to
			// the compare page below.
			Map<String, Object> pair = backupConfigService.compareConfig(packageId, taskId, deviceId);
			CefDialog dialog = CefDialogUtils.openIframe(getCurrentWindow(), true, Rect.of(900, 600), "查看配置对比", COMPARE_PAGE, null);
			ChromeWebEngine engine = dialog.getEngine();
			// The script can only run after the page has loaded, so it waits for the load worker
			// to reach SUCCEEDED.
			engine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
				if (Worker.State.SUCCEEDED.equals(newValue)) {
					// Runs on a separate thread so the half-second wait does not hold the
					// listener's thread.
					ThreadUtils.run(() -> {
						// 延迟0.5s执行脚本
						ThreadUtils.sleep(500L);
						// Builds a call compareLog(pre, next, taskResult), with each argument
						// written as JSON.
						String javascript = JfxCefUtils.cat("compareLog(",
								JsonUtils.toJson(pair.get("pre")), ",",
								JsonUtils.toJson(pair.get("next")), ",",
								JsonUtils.toJson(pair.get("taskResult")), ")");
						engine.executeScript(javascript);
					});
				}
			});
		} catch (Exception e) {
			CefDialogUtils.showInnerMessage(getCurrentWindow(), "打开日志文件失败,请确认是否正常完成或者移除。", "error");
		}
	}

	@CefMethod
	public void requestClose() {
		// The selector is closed first when it is open, so from the selector this closes only the
		// selector and leaves the main dialog open.
		CefDialog dialog = currentDeviceSelectDialog.get();
		if (dialog != null) {
			dialog.requestClose();
			return;
		}
		// 关闭当前窗口
		dialog = getCurrentWindow();
		if (dialog != null) {
			dialog.requestClose();
		}
	}

}
