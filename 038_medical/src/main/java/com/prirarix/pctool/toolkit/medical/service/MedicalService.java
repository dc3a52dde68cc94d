/*
 * Builds and dispatches medical roaming task packages, then turns their results on disk into logs
 * and view objects, and cleans them up. addToTaskPackage gathers device, group and login-user
 * details into TaskOptions through getTaskInfo. It wraps them in a MedicalTask, saves a history
 * record and hands the package to the TaskDispatcher singleton. logHandle reads a finished task
 * folder's task-result.xml and copies its collect-result.txt into a logs folder, under a name
 * built from that result. showTaskDetail and taskToTaskResultVo turn stored XML results or live
 * tasks into TaskResultVo lists, and clearTaskPackage removes both the history row and the package
 * folder.
 */
package com.prirarix.pctool.toolkit.medical.service;

import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.inspect.domain.TaskOptions;
import com.prirarix.pctool.toolkit.medical.domain.MedicalTask;
import com.prirarix.pctool.toolkit.medical.domain.TaskPackage;
import com.prirarix.pctool.toolkit.medical.misc.TaskDispatcher;
import com.prirarix.pctool.toolkit.medical.misc.TaskResult;
import com.prirarix.pctool.toolkit.medical.util.EntityUtils;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.vo.TaskPackageHistoryVo;
import com.prirarix.pctool.toolkit.medical.vo.TaskResultVo;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that turns device results into task packages, log files and history records for the
 * medical roaming toolkit.
 */
@Creatable
public class MedicalService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MedicalService.class);

	
	@Inject
	private DeviceGroupService groupService;
	
	@Inject
	private UserService userService;
	
	@Inject
	private TaskPackageHistoryService taskPackageHistoryService;
	
	@Inject
	private StatService statService;
	@Expose
	protected File logsDir;

	/**
	 * Expects taskDir to hold task-result.xml; parse or copy failures reach the caller as
	 * JAXBException or IOException.
	 */
	public  void logHandle(File taskDir) throws JAXBException, IOException {
		File taskResultFile = new File(taskDir + "/task-result.xml");
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
		createLog(taskDir, taskResult);
	}

	private File createLog(File taskDir, TaskResult taskResult) throws JAXBException, IOException {
		// The logs folder sits two levels above the task folder, so for a task folder a/b/c it
		// resolves to a/logs.
		String logsDir = taskDir.getParentFile().getParentFile() + "/logs";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
		String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());
		// Fills each {} in order with customer, device IP, device name, creation time to the
		// minute, user name and task id, each inside its own labelled brackets.
		String logName = StringUtilsExt.format("R_终端({})_IP({})_设备名({})_时间({})_姓名({})_{}", new Object[] { taskResult.getCustomerName(),
				taskResult.getDeviceIp(), taskResult.getDeviceName(), dateDetailString, taskResult.getUserName(),
				taskResult.getTaskId() });
		// replace characters that are not allowed in file names
		logName = logName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
		// After the replacement above, a device name such as a/b:c appears as a_b_c, so the name
		// cannot point outside logsDir.
		File logFile = new File(logsDir + "/" + logName + ".txt");
		// An existing log is returned untouched, so repeated calls for the same result never
		// recopy or overwrite it.
		if (logFile.exists()) {
			return logFile;
		}

		// The log content is a plain copy of the task's collect-result.txt.
		File collectResultFile = new File(taskDir + "/collect-result.txt");
		FileUtils.copyFile(collectResultFile, logFile);
		return logFile;
	}

	/**
	 * Rejects a null id with a RuntimeException; mkdirs also creates missing parent folders and
	 * does nothing if the folder already exists.
	 */
	protected void createLogsDir(String taskPackageId) {
		if (taskPackageId == null) {
			throw new RuntimeException("taskPackageId不能为空");
		}
		logsDir = new File(MedicalPathUtils.getTasksPackageDir(taskPackageId) + "/logs/");
		logsDir.mkdirs();
	}

	/**
	 * Builds a package holding a task for innerAc only; outerAc is just passed into the
	 * MedicalTask. The dispatcher is started before the task is built.
	 */
	public void addToTaskPackage(String taskPackageName, String customerName, Device innerAc, Device outerAc) {
		TaskPackage taskPackage = new TaskPackage(taskPackageName);
		TaskDispatcher.getInstance().start();
		// index numbers the task and ends one higher after a successful build, so index - 1 below
		// is the number of tasks added: 1 on success, 0 on failure.
		int index = 1;
			try {
				TaskOptions options = getTaskInfo(innerAc, customerName);
				URI uri = new URI(innerAc.getUri());
				MedicalTask task = new MedicalTask(Integer.toString(index), options, uri, outerAc);
				task.setDebugOutput(new RiipDebugOutputStream());
				taskPackage.addTask(task);
				index++;
				String auditMsg = MessageFormat.format("用户将客户：{0} 下IP为：{1}的设备加入医疗零漫游任务", customerName, innerAc.getIp());
				String id = "pctool/com.prirarix.pctool.toolkit.medical/add-medical-task/start-task";
				statService.func(id, auditMsg);
			} catch (Exception exp) {
				// Any failure, such as a bad URI or a failed group lookup, is only logged; the
				// package then stays empty and nothing is saved or dispatched.
				LOGGER.error("", exp);
			}
		// Only a package with at least one task is saved and dispatched.
		if (taskPackage.getTaskItems().size() > 0) {
			// The history entity is converted while the state is CANCEL, so the saved record holds
			// CANCEL while the in-memory package goes to the dispatcher as PROGRESS.
			taskPackage.setState(TaskPackageState.CANCEL);
			TaskPackageHistory history = EntityUtils.toEntiry(taskPackage);
			this.taskPackageHistoryService.saveOrUpdate(history);
			taskPackage.setState(TaskPackageState.PROGRESS);

			TaskDispatcher.getInstance().addTaskPackage(taskPackage);
			String auditMsg = MessageFormat.format("用户选择医疗零漫游新建任务{0}条", (index - 1));
			String id = "pctool/com.prirarix.pctool.toolkit.medical/add-medical-task/task-size";
			statService.func(id, "taskSize= " + (index - 1), auditMsg);
		}
	}

	/**
	 * Copies device fields and the caller's customerName into TaskOptions. The region is looked up
	 * only for a non-blank group id; a missing login user is logged and the user fields stay unset
	 * instead of failing.
	 */
	private TaskOptions getTaskInfo(Device device, String customerName) throws URISyntaxException, Exception {
		TaskOptions options = new TaskOptions();
		options.setDeviceId(device.getId());
		options.setDeviceIp(device.getIp());
		options.setDeviceName(device.getName());
		options.setDeviceModel(device.getModel());
		options.setDeviceType(device.getType().getText());
		if (StringUtils.isNotBlank(device.getGroupId())) {
			String groupName = this.groupService.selectByPrimaryKey(device.getGroupId()).getName();
			options.setDeviceRegion(groupName);
		}
		options.setDeviceSerialNumber(device.getSerialNumber());
		options.setDeviceSoftwareVersion(device.getSoftwareVersion());
		options.setDeviceHardwareVersion(device.getHardwareVersion());
		options.setCustomerId(device.getCustomerId());
		options.setCustomerName(customerName);
		User user = this.userService.getLoginUser();
		if (user == null) {
			LOGGER.error("用户不能为空");
		} else {
			options.setUserId(user.getUserId());
			options.setUserName(user.getUserName());
		}
		return options;
	}

	/**
	 * Returns null for a null history or a missing tasks folder, and an empty list when no task
	 * subfolder holds a readable task-result.xml.
	 */
	public List<TaskResultVo> showTaskDetail(TaskPackageHistoryVo history) {
		List<TaskResultVo> taskResultVoList = new ArrayList<TaskResultVo>();
		if (history == null) {
			return null;
		}
		String taskPackageId = history.getId();
		File tasksDir = MedicalPathUtils.getTasksDir(taskPackageId);

		if (!tasksDir.exists()) {
			return null;
		}
		for (File file : tasksDir.listFiles()) {
			// A task folder whose XML fails to parse or copy is logged and skipped, so one bad
			// result does not hide the others.
			try {
				File taskResultFile = new File(file + "/task-result.xml");
				if (!taskResultFile.exists()) {
					continue;
				}
				TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
				TaskResultVo taskResultVo = new TaskResultVo();
				BeanUtilsExt.copyProperties(taskResultVo, taskResult);
				taskResultVoList.add(taskResultVo);
			} catch (Exception exp) {
				LOGGER.error("加载rule-result.xml失败", exp);
			}
		}
		// Task ids are compared as integers, so 2 sorts before 10 where a string sort would put it
		// after; ids that do not parse compare as equal.
		taskResultVoList.sort(new Comparator<TaskResultVo>() {
			@Override
			public int compare(TaskResultVo o1, TaskResultVo o2) {
				try {
					return Integer.parseInt(o1.getTaskId()) - Integer.parseInt(o2.getTaskId());
				} catch (Exception exp) {
					return 0;
				}
			}
		});
		return taskResultVoList;
	}

	/**
	 * Produces one view object per task in input order, reading live task state rather than XML;
	 * the log upload state is always the empty string.
	 */
	public List<TaskResultVo> taskToTaskResultVo(List<MedicalTask> taskResultList) {
		List<TaskResultVo> taskResultVoList = new ArrayList<TaskResultVo>();
		for (MedicalTask task : taskResultList) {
			TaskResultVo taskResultVo = new TaskResultVo();
			taskResultVo.setTaskId(task.getTaskId());
			taskResultVo.setTaskEndState(task.getState().getText());
			taskResultVo.setDeviceName(task.getTaskOptions().getDeviceName());
			taskResultVo.setDeviceType(task.getTaskOptions().getDeviceType());
			taskResultVo.setDeviceModel(task.getTaskOptions().getDeviceModel());
			taskResultVo.setDeviceIp(task.getTaskOptions().getDeviceIp());
			taskResultVo.setSerialNumber(task.getTaskOptions().getDeviceSerialNumber());
			taskResultVo.setTaskPackageId(task.getTaskPackageId());
			taskResultVo.setLogUploadState("");
			taskResultVo.setTaskAbortReason(task.getAbortReason());
			taskResultVoList.add(taskResultVo);
		}
		return taskResultVoList;
	}

	/**
	 * Clears each entry in list order through the single-item overload.
	 */
	public void clearTaskPackage(List<TaskPackageHistoryVo> taskPackageHistoryVoList) throws IOException {
		for (TaskPackageHistoryVo taskPackageHistoryVo : taskPackageHistoryVoList) {
			clearTaskPackage(taskPackageHistoryVo);
		}
	}

	/**
	 * The history row is deleted before the folder; an IOException while deleting the folder is
	 * swallowed, so the row can be gone while its files remain.
	 */
	public void clearTaskPackage(TaskPackageHistoryVo taskPackageHistoryVo) throws IOException {

		this.taskPackageHistoryService.deleteByPrimaryKey(taskPackageHistoryVo.getId());
		File taskPackageDir = MedicalPathUtils.getTasksPackageDir(taskPackageHistoryVo.getId());
		if (taskPackageDir.exists()) {
			try {
				FileUtils.deleteDirectory(taskPackageDir);
			} catch (IOException exp) {
			}

		}
	}

	/**
	 * Maps the same device fields as getTaskInfo, but takes the customer name from the DeviceVo,
	 * sets no region and uses the given user, filling the user id from getId.
	 */
	private TaskOptions getTaskOption(DeviceVo deviceVo, User user) throws URISyntaxException, Exception {
		TaskOptions options = new TaskOptions();
		options.setDeviceId(deviceVo.getId());
		options.setDeviceIp(deviceVo.getIp());
		options.setDeviceName(deviceVo.getName());
		options.setDeviceModel(deviceVo.getModel());
		options.setDeviceType(deviceVo.getType().getText());
		options.setDeviceSerialNumber(deviceVo.getSerialNumber());
		options.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
		options.setDeviceHardwareVersion(deviceVo.getHardwareVersion());
		options.setCustomerId(deviceVo.getCustomerId());
		options.setCustomerName(deviceVo.getCustomerName());

		if (user == null) {
			LOGGER.error("设备巡检之获取默认用户信息失败");
		} else {
			options.setUserId(user.getId());
			options.setUserName(user.getUserName());
		}
		return options;
	}

}
