/*
 * Reads finished inspection results from XML files under the task packages directory and turns
 * them into display objects. It also builds task options for each device from the device record,
 * the group service and the logged-in user. addToTaskPackage uses those options to create one
 * online task per device, saves the package to history and hands it to the TaskDispatcher
 * singleton. showTaskDetail lists every task-result.xml of one package. showRuleResult reads the
 * rule-result.xml of one task and orders its rules by a fixed type ranking. taskToTaskResultVo
 * gives live tasks the same view type.
 */
package com.prirarix.pctool.inspect.service;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.inspect.domain.AbstractTask;
import com.prirarix.pctool.inspect.domain.OnlineTask;
import com.prirarix.pctool.inspect.domain.TaskOptions;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.domain.TaskPackageSpeed;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.inspect.dto.RuleResultVo;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.inspect.dto.TaskPackageHistoryVo;
import com.prirarix.pctool.inspect.dto.TaskResultVo;
import com.prirarix.pctool.inspect.dto.upload.LogResult;
import com.prirarix.pctool.inspect.dto.upload.LogUploadDataDto;
import com.prirarix.pctool.inspect.util.EntityUtils;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡检相关服务类
 * 
 */
@Creatable
public class InspectService {
	private static final Logger LOGGER = LoggerFactory.getLogger(InspectService.class);

	@Inject
	private UserService userService;
	@Inject
    private	DeviceGroupService groupService;
	@Inject
	private TaskPackageHistoryService taskPackageHistoryService;
	@Inject
	private StatService statService;
	
	/**
	 * 获取规则类型对应的整型值
	 * @param ruleResultType
	 * @return
	 */
	private int getSortIndex(RuleResultType ruleResultType) {
		// Lower ranks sort first, so the order is PROBLEM (1), RISK (2), TO_BE_CONFIRMED (3), then
		// every other type (4).
		switch (ruleResultType) {
		case RISK:
			return 2;
		case PROBLEM:
			return 1;
		case TO_BE_CONFIRMED:
			return 3;
		default:
			return 4;
		}
	}

	/**
	 * 获取任务规则运行结果
	 * @param taskResultVo
	 *            任务结果展示对象
	 * @return 返回结果详情
	 */
	public List<RuleResultVo> showRuleResult(TaskResultVo taskResultVo) {
		// A task with no end state yields null rather than an empty list, so callers must check
		// for null.
		if (taskResultVo == null || StringUtils.isBlank(taskResultVo.getTaskEndState())) {
			return null;
		}
		// The path has the form taskPackagesDir/packageId/tasks/taskId/rule-result.xml, the same
		// folder layout that showTaskDetail walks.
		File ruleResultFile = new File(InspectPathUtilsExt.getTaskPackagesDir() + "/"
				+ taskResultVo.getTaskPackageId() + "/tasks/" + taskResultVo.getTaskId() + "/rule-result.xml");
		try {
			// 解析rule-result.xml文件
			RuleResultSummary ruleResult = RuleResultSummary.fromXmlFile(ruleResultFile);
			// Subtracting ranks cannot overflow because they lie between 1 and 4. The stream sort
			// is stable, so rules of the same type keep their file order. For example, RISK,
			// other, PROBLEM becomes PROBLEM, RISK, other.
			List<RuleResult> ruleResultList = ruleResult.getResultItems().stream().sorted(
					(r1, r2) -> getSortIndex(r1.getRuleResultType()) - getSortIndex(r2.getRuleResultType()))
					.collect(Collectors.toList());
			return toRuleResultVo(ruleResultList);
		} catch (IOException exp) {
			// Only IOException is caught here; after it is logged the method returns null.
			LOGGER.error("查看rule-result.xml失败", exp);
		}
		return null;
	}

	/**
	 * 将巡检结果对象转化为巡检结果展示对象
	 * @param ruleResultList
	 *            巡检结果
	 * @return 巡检结果展示列表
	 */
	private List<RuleResultVo> toRuleResultVo(List<RuleResult> ruleResultList) {
		// An empty input gives an empty list, never null.
		List<RuleResultVo> ruleResultVoList = new ArrayList<RuleResultVo>();
		ruleResultList.forEach(p -> {
			RuleResultVo ruleResultVo = new RuleResultVo();
			// Each view object is filled from one RuleResult before it is added, so the output
			// keeps the sorted order.
			BeanUtilsExt.copyProperties(ruleResultVo, p);
			ruleResultVoList.add(ruleResultVo);
		});
		return ruleResultVoList;

	}

	/**
	 * 显示一次巡检任务包详情，即显示包含的所有的任务项
	 * @param history
	 *            任务包历史记录实体类
	 * @return 返回结果详情
	 */
	public List<TaskResultVo> showTaskDetail(TaskPackageHistoryVo history) {
		List<TaskResultVo> taskResultVoList = new ArrayList<TaskResultVo>();
		// The list above is discarded here; a null history returns null.
		if (history == null) {
			return null;
		}
		String taskPackageId = history.getId();

		File dir = new File(InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId + "/tasks");
		// A package with no tasks folder returns null, not an empty list.
		if (!dir.exists()) {
			return null;
		}

		// Each entry is treated as one task folder. Entries without a task-result.xml are skipped
		// silently.
		for (File file : dir.listFiles()) {
			try {
				File taskResultFile = new File(file + "/task-result.xml");
				if (taskResultFile.exists()) {
					TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
					TaskResultVo taskResultVo = new TaskResultVo();
					BeanUtilsExt.copyProperties(taskResultVo, taskResult);
					taskResultVoList.add(taskResultVo);
				}
			} catch (Exception exp) {
				LOGGER.error("加载rule-result.xml失败", exp);
			}
		}

		taskResultVoList.sort(new Comparator<TaskResultVo>() {
			@Override
			public int compare(TaskResultVo o1, TaskResultVo o2) {
				try {
					// Task IDs are compared as numbers, so "2" sorts before "10", which plain
					// string order would reverse. A non-numeric ID compares as equal to
					// everything.
					return Integer.parseInt(o1.getTaskId()) - Integer.parseInt(o2.getTaskId());
				} catch (Exception exp) {
					return 0;
				}
			}
		});
		return taskResultVoList;
	}

	/**
	 * 获取任务选项信息
	 * @return 任务选项信息
	 * @throws Exception 
	 * @throws URISyntaxException 
	 */
	public TaskOptions getTaskInfo(DeviceVo deviceVo) throws URISyntaxException, Exception {
		TaskOptions options = new TaskOptions();
		options.setDeviceId(deviceVo.getId());
		options.setDeviceIp(deviceVo.getIp());
		options.setDeviceName(deviceVo.getName());
		options.setDeviceModel(deviceVo.getModel());
		// The device type must be non-null, because its text is read directly.
		options.setDeviceType(deviceVo.getType().getText());
        // The region is filled only when the device has a group ID; the name comes from the group
        // found by that key.
        if(StringUtils.isNotBlank(deviceVo.getGroupId())) {
	        String groupName = groupService.selectByPrimaryKey(deviceVo.getGroupId()).getName();
	        options.setDeviceRegion(groupName);
        }
		options.setDeviceSerialNumber(deviceVo.getSerialNumber());
		options.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
		options.setDeviceHardwareVersion(deviceVo.getHardwareVersion());
		options.setCustomerId(deviceVo.getCustomerId());
		options.setCustomerName(deviceVo.getCustomerName());
		User user = userService.getLoginUser();
		// A missing login user is only logged, and the options are returned without user fields.
		if (user == null) {
			LOGGER.error("用户不能为空");
		} else {
		options.setUserId(user.getUserId());
			options.setUserName(user.getUserName());
		}
		return options;
	}

	/**
	 * 新增任务包
	 * @param taskPackageConfigDto
	 *            新任务包配置对象
	 * @param deviceVoList
	 *            设备列表
	 */
	public void addToTaskPackage(TaskPackageConfigDto taskPackageConfigDto, List<DeviceVo> deviceVoList) {
		TaskPackage taskPackage = new TaskPackage(taskPackageConfigDto);
		TaskPackageSpeed taskPackageSpeed = taskPackageConfigDto.getSpeed();
		// 启动巡检任务调度器
		TaskDispatcher.getInstance().startByConfig(taskPackageSpeed.getSpeed());

		// The index is the 1-based task ID and grows only after a task is added, so failed devices
		// leave no gaps. If devices A and C succeed and B fails, they get IDs "1" and "2".
		int index = 1;
		for (DeviceVo deviceVo : deviceVoList) {
			try {
				TaskOptions options = getTaskInfo(deviceVo);
				URI uri = new URI(deviceVo.getUri());
				OnlineTask task = new OnlineTask(Integer.toString(index), deviceVo.getPluginId(), options, uri);
				// A debug output stream is attached only when the debug preference is on.
				if (SystemPreferenceUtils.getPctoolDebug()) {
					task.setDebugOutput(new RiipDebugOutputStream());
				}

				// The audit record below is written only after the task has been added to the
				// package.
				taskPackage.addTask(task);
				index++;
				String auditMsg = MessageFormat.format("用户将客户：{0} 下IP为：{1}的设备加入巡检任务", deviceVo.getCustomerName(),
						deviceVo.getIp());
				String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/online-task/start-task";
				statService.func(id, auditMsg);
			} catch (Exception exp) {
				LOGGER.error("", exp);
			}
		}
		// When no task was added, nothing is saved, dispatched or counted.
		if (taskPackage.getTaskItems().size() > 0) {
			// The history row is written while the state is CANCEL. The in-memory package is then
			// set to PROGRESS just before dispatch, so at this point the stored state and the
			// running state differ.
			taskPackage.setState(TaskPackageState.CANCEL);
			TaskPackageHistory entity = EntityUtils.toEntiry(taskPackage);
			taskPackageHistoryService.saveOrUpdate(entity);
			taskPackage.setState(TaskPackageState.PROGRESS);
			TaskDispatcher.getInstance().addTaskPackage(taskPackage);
			
			// index minus 1 equals the number of tasks added; for example, three added tasks leave
			// index at 4.
			String auditMsg = MessageFormat.format("用户选择设备巡检新建巡检任务{0}条", (index - 1));
			String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/online-task/task-size";
			statService.func(id, "taskSize= " + (index - 1), auditMsg);
		}
	}

	/**
	 * 获取待上传的巡检数据
	 * @param taskDirPath
	 *            任务目录路径
	 */
	@SuppressWarnings("unused")
	private LogUploadDataDto getUploadData(String taskDirPath) throws JAXBException, IOException {
		File taskResultFile = new File(taskDirPath + "/task-result.xml");
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
		// Only a task whose end state text equals COMPLETED gets upload data; any other state
		// returns null.
		if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
			return null;
		}
		LogUploadDataDto logUploadData = new LogUploadDataDto();
		// 获取巡检结果
		File ruleResultFile = new File(taskDirPath + "/rule-result.xml");
		RuleResultSummary ruleResultSummary = new RuleResultSummary();
		// The empty summary made above is replaced by the one read from the file. The log result
		// below is handled the same way, and all three files come from the same task folder.
		ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile);
		// 获取巡检日志数据
		File logResultFile = new File(taskDirPath + "/log-result.xml");
		LogResult logResult = new LogResult();
		logResult = LogResult.fromXmlFile(logResultFile);
		// 巡检数据
		logUploadData.setInspectData(logResult);
		// 巡检结果
		logUploadData.setRuleResultSummary(ruleResultSummary);
		// 任务结果
		logUploadData.setTaskResult(taskResult);
		return logUploadData;
	}

	/**
	 * 将task对象转化为TaskResultVo
	 * @param taskList
	 *            巡检任务集合
	 * @return TaskResultVo集合
	 */
	public List<TaskResultVo> taskToTaskResultVo(List<AbstractTask> taskList) {
		// The view objects are built from in-memory tasks rather than from the XML files. The
		// upload state is set to an empty string, and the end state is the task's current state.
		List<TaskResultVo> taskResultVoList = new ArrayList<>();
		for (AbstractTask task : taskList) {
			TaskResultVo taskResultVo = new TaskResultVo();
			taskResultVo.setTaskId(task.getTaskId());
			taskResultVo.setTaskEndState(task.getState().getText());
			taskResultVo.setDeviceName(task.getTaskOptions().getDeviceName());
			taskResultVo.setDeviceType(task.getTaskOptions().getDeviceType());
			taskResultVo.setDeviceModel(task.getTaskOptions().getDeviceModel());
			taskResultVo.setDeviceIp(task.getTaskOptions().getDeviceIp());
			taskResultVo.setDeviceRegion(task.getTaskOptions().getDeviceRegion());
			taskResultVo.setSerialNumber(task.getTaskOptions().getDeviceSerialNumber());
			taskResultVo.setTaskPackageId(task.getTaskPackageId());
			taskResultVo.setLogUploadState("");
			taskResultVo.setTaskAbortReason(task.getAbortReason());
			taskResultVoList.add(taskResultVo);
		}
		return taskResultVoList;
	}
}
