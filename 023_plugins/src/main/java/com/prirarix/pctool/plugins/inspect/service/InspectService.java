/*
 * Builds, schedules, restores and restarts device inspection task bundles, and reads the per-task
 * result files they leave under the user's task-package workspace. A bundle is made by
 * createBundle and filled with one online task per device by createTaskBundleTasks, which also
 * lays out the tasks/<n>/ folders. It is then recorded as one TaskPackageHistory row plus one
 * TaskResult row per task, and handed to TaskDispatcher.INSTANCE either at once or as a scheduled
 * bundle. reloadTimingPackage rebuilds scheduled bundles from their bundle-meta.bin and
 * bundle-task-meta.bin files, and createNewTaskBundleFromScheduledBundle clones a scheduled bundle
 * into a fresh DEVICE bundle each time the dispatcher fires it. restartTask resets one task's
 * result row and the package's report folder and requeues the task, rebuilding the bundle from
 * history when the dispatcher no longer holds it.
 */
package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.file.PathUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.ConfigTemplateInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.extension.inspect.entity.IdName;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOfflineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.AbstractOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.CliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.IncCliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.JdbcOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.RestfulOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspCliOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.feature.rssp.RsspRestfulOnlineTask;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.IdNameCbgRule;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleState;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.misc.InspectRuleStatistic;
import com.prirarix.pctool.plugins.inspect.misc.InspectSqlAuditUploader;
import com.prirarix.pctool.plugins.inspect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OfflineInspectConfigDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OfflineLogInfoDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.OnlineInspectConfigDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateSelectorDTO;
import com.prirarix.pctool.plugins.template.service.TemplateService;
import com.prirarix.pctool.common.util.id.IdGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡检服务,处理任务相关.
 */
@Creatable
@Singleton
public class InspectService {
	private static final Logger LOGGER = LoggerFactory.getLogger(InspectService.class);

	@Inject
	private TemplateService templateService;
	@Inject
	private TaskResultDao taskResultDao;
	@Inject
	private MachineAgentDao machineAgentDao;
	@Inject
	private TaskPackageHistoryService taskPackageHistoryService;
	@Inject
	private TaskPackageHistoryDao taskPackageHistoryDao;
	@Inject
	private StatisticsService statisticsService;
	@Inject
	private InspectEventService inspectEventService;
	@Inject
	private DeviceService deviceService;
	@Inject
	private DeviceDao deviceDao;

	/**
	 * Rebuilds each of the current user's SCHEDULED packages still in TIMING state from its files
	 * on disk and registers it with the dispatcher again; without a logged-in user id it does
	 * nothing.
	 */
	public void reloadTimingPackage() {
		UserDto user = UserUtils.get();
		if (user == null || StringUtils.isBlank(user.getUserId())) {
			return;
		}
		// Same folder layout that createTaskBundleTasks writes into:
		// workspace/<userId>/task-package/<bundleId>/.
		Path workspace = Paths.get("workspace", user.getUserId(), "task-package");
		List<String> list = taskPackageHistoryDao.createLambdaQuery()
				.andEq(TaskPackageHistory::getUserId, user.getId())
				.andEq(TaskPackageHistory::getType, TaskPackageType.SCHEDULED)
				.andEq(TaskPackageHistory::getState, TaskBundleState.TIMING)
				.select(TaskPackageHistory::getId)
				.stream()
				.map(TaskPackageHistory::getId)
				.collect(Collectors.toList());
		// Each package is loaded in its own try block, so one broken package only loses its own
		// history row and the loop goes on with the next id.
		for (String id : list) {
			Path bundleFolder = Paths.get(workspace.toString(), id);
			Path bundleMetaFile = Paths.get(bundleFolder.toString(), "bundle-meta.bin");
			Path taskMetaFile = Paths.get(bundleFolder.toString(), "bundle-task-meta.bin");
			// Both files are read through InvertByteInputStream, the same wrapper
			// getFeatureResults uses for rule-result.bin; try-with-resources closes them even when
			// the loop continues early at the empty-task check.
			try (
					InputStream inputStream = new InvertByteInputStream(Files.newInputStream(bundleMetaFile));
					BufferedReader taskMetaReader = new BufferedReader(new InputStreamReader(new InvertByteInputStream(Files.newInputStream(taskMetaFile)), StandardCharsets.UTF_8));
			) {
				// The meta JSON is parsed as TaskBundleMeta and its properties are copied onto a
				// fresh TaskBundle; the scheduled time and repeat values read further down come
				// only from this copy.
				TaskBundle taskBundle = new TaskBundle(); BeanUtilsExt.copyProperties(taskBundle, JsonUtils.toBean(IOUtils.toString(inputStream, StandardCharsets.UTF_8.name()), com.prirarix.pctool.plugins.inspect.domain.TaskBundleMeta.class));
				// The state is set to TIMING whatever the meta file held, and the bundle's state
				// and progress events are routed to inspectEventService.
				taskBundle.setState(TaskBundleState.TIMING);
				taskBundle.addStateListener(inspectEventService::handleTaskBundleStateEvent);
				taskBundle.addProgressListener(inspectEventService::handleTaskBundleProgressEvent);
				String line;
				// Maps device id to template id, one JSON object per non-blank line; if a device
				// id appears twice, the later line's template wins.
				Map<String, String> deviceTemplateIdMap = new HashMap<>();
				while ((line = taskMetaReader.readLine()) != null) {
					if (StringUtils.isBlank(line)) {
						continue;
					}
					Map<String, String> object = JsonUtils.toMap(line, String.class, String.class);
					String deviceId = object.get("deviceId");
					String templateId = object.get("templateId");
					deviceTemplateIdMap.put(deviceId, templateId);
				}
				// Only devices still in the device table come back, so a device deleted since
				// scheduling drops out; if none remain, the package is skipped below but its
				// history row is kept.
				List<Device> devices = deviceDao.createLambdaQuery().andIn(BaseEntity::getId, deviceTemplateIdMap.keySet()).select();
				List<DeviceDTO> deviceDTOS = deviceService.listDeviceDTOs(devices);
				for (DeviceDTO deviceDTO : deviceDTOS) {
					// The template id reaches createTaskBundleTasks through pluginId, which that
					// method copies into TaskInfoDTO.templateId.
					deviceDTO.setPluginId(deviceTemplateIdMap.get(deviceDTO.getId()));
				}
				List<BaseTask<?, TaskInfoDTO>> tasks = createTaskBundleTasks(user, deviceDTOS, taskBundle);
				if (tasks.isEmpty()) {
					continue;
				}
				taskBundle.setTasks(tasks);
				LocalDateTime now = LocalDateTime.now();
				LocalDateTime scheduledTime = taskBundle.getScheduledTime();
				// A null repeat keeps the repeat minutes and end time copied from the meta file.
				// Otherwise they are derived again from the enum: a repeating schedule gets an
				// open-ended MAX end and its tick minutes, and NOT_REPEAT gets no end and zero
				// minutes.
				if (taskBundle.getRepeat() != null) {
					if (taskBundle.getRepeat() != ScheduleRepeat.NOT_REPEAT) {
						taskBundle.setScheduledEndTime(LocalDateTime.MAX);
						taskBundle.setRepeatMinutes(TaskDispatcher.getTickMinutes(taskBundle.getRepeat()));
					} else {
						taskBundle.setScheduledEndTime(null);
						taskBundle.setRepeatMinutes(0L);
					}
				}
				// A repeating bundle is always registered again, but a one-shot bundle only if its
				// time is now or later. A one-shot time that passed before this reload is
				// therefore not fired, and its TIMING row is left unchanged.
				if (taskBundle.getRepeatMinutes() > 0 || !scheduledTime.isBefore(now)) {
					TaskDispatcher.INSTANCE.addScheduledBundle(taskBundle, this::createNewTaskBundleFromScheduledBundle, false);
				}
			} catch (Exception exp) {
				// Any exception while loading, such as a missing or unreadable file or bad JSON,
				// deletes the package's history row, so that package is not tried again on the
				// next reload.
				taskPackageHistoryDao.createLambdaQuery().andEq(TaskPackageHistory::getId, id).delete();
				LOGGER.error(InspectNLSMessage.inspect_scheduled_task_load_failed_delete, id, exp);
			}
		}
	}

	/**
	 * Resolves the rule results of one task; for example, package P and task 2 give
	 * <packagesDir>/P/tasks/2/rule-result.bin.
	 */
	public static List<CmdFeatureResult> getRuleResult(String packageId, String taskId) {
		Path path = Paths.get(
				InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
				packageId,
				"tasks",
				taskId,
				"rule-result.bin"
		);
		return getFeatureResults(path);
	}

	/**
	 * Parses one CmdFeatureResult JSON object per non-blank line. A missing file is logged without
	 * a stack trace and gives an empty list. Any other error, including a single bad line, also
	 * gives an empty list and drops the lines already parsed.
	 */
	public static List<CmdFeatureResult> getFeatureResults(Path path) {
		try (
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								new BufferedInputStream(
										new InvertByteInputStream(Files.newInputStream(path))
								), StandardCharsets.UTF_8
						)
				)
		) {
			List<CmdFeatureResult> results = new ArrayList<>();
			String line;
			while ((line = reader.readLine()) != null) {
				if (StringUtils.isBlank(line)) {
					continue;
				}
				results.add(JsonUtils.toBean(line, CmdFeatureResult.class));
			}
			return results;
		} catch (NoSuchFileException exp) {
			LOGGER.error(InspectNLSMessage.inspect_file_not_found, path);
		} catch (Exception exp) {
			LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed, path, exp);
		}
		return Collections.emptyList();
	}

	/**
	 * Unlike getRuleResult, this catches nothing: a failure from LogMapFactory.loadMap reaches the
	 * caller.
	 */
	public static LogMap readCollectBin(String packageId, String taskId) throws IOException {
		Path path = Paths.get(
				InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
				packageId,
				"tasks",
				taskId,
				"collect.bin"
		);
		return LogMapFactory.loadMap(path.toFile(), true);
	}

	/**
	 * 创建在线任务并添加到任务调度器,等待执行.
	 *
	 * @param config 在线任务配置
	 */
	public void createOnlineInspect(OnlineInspectConfigDTO config) throws BusinessException {
		// A missing user fails fast with BusinessException before anything is created or
		// persisted.
		UserDto user = UserUtils.get();
		if (user == null || StringUtils.isBlank(user.getUserId())) {
			throw new BusinessException(InspectNLSMessage.inspect_user_fetch_failed);
		}
		List<DeviceDTO> deviceDTOS = config.getDevices();
		// createBundle is declared for OfflineInspectConfigDTO, so the online config is accepted
		// as that type; it assigns the new id, customer, group and user fields and listeners, and
		// the online-only settings follow.
		TaskBundle taskBundle = createBundle(config, user);
		taskBundle.setSpeed(config.getSpeed());
		taskBundle.setGenerateStatisticsReport(Boolean.TRUE.equals(config.getGenerateReport()));
		taskBundle.setAutoUploadLog(config.getAutoUploadLog());
		taskBundle.setScheduledTime(config.getScheduledTime());
		taskBundle.setProjectCode(config.getProjectCode());
		taskBundle.setBusinessType(config.getBusinessType());
		// An absent end time means no end (LocalDateTime.MAX), and absent repeat minutes mean 0, a
		// single run; reloadTimingPackage uses the same convention for NOT_REPEAT.
		taskBundle.setScheduledEndTime((LocalDateTime) ObjectUtil.defaultIfNull(config.getScheduledEndTime(), LocalDateTime.MAX));
		taskBundle.setRepeatMinutes(ObjectUtil.defaultIfNull(config.getRepeatMinutes(), 0L));
		// This listener is registered in this method only; it reacts to completion states and
		// uploads the SQL audit log when the bundle holds a JDBC task.
		taskBundle.addStateListener(this::uploadSqlAuditLog);
		// Devices whose task cannot be built are logged and left out, so the list can be shorter
		// than the device list, or empty.
		List<BaseTask<?, TaskInfoDTO>> tasks = createTaskBundleTasks(user, deviceDTOS, taskBundle);
		if (tasks.isEmpty()) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_addition_failed, "error");
			return;
		}
		// Example: if three devices are selected and one URI fails to build, two tasks come back,
		// a warning is shown, and the bundle still runs with two tasks.
		if (tasks.size() != deviceDTOS.size()) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_partial_device_addition_failed, "warning");
		}
		// Result rows are written before dispatch; each insert stores the row id in the task info
		// (taskResultId), which later updates such as restartTask's reset rely on.
		for (BaseTask<?, TaskInfoDTO> task : tasks) {
			this.saveTaskResult(taskBundle, task, new HashMap<>(), null);
		}
		taskBundle.setTasks(tasks);
		TaskPackageHistory entity = taskBundle.toEntity();
		entity.setCreateTime(new Date());
		// A scheduled bundle's history row starts in TIMING, with its begin time set to the
		// scheduled time in the system zone. Each time the dispatcher fires it,
		// createNewTaskBundleFromScheduledBundle builds the runnable copy.
		if (taskBundle.getType() == TaskPackageType.SCHEDULED) {
			entity.setState(TaskBundleState.TIMING);
			entity.setBeginTime(Date.from(taskBundle.getScheduledTime().atZone(ZoneId.systemDefault()).toInstant()));
			TaskDispatcher.INSTANCE.addScheduledBundle(taskBundle, this::createNewTaskBundleFromScheduledBundle, true);
		} else {
			// Immediate bundles go straight into the dispatcher and are recorded as PROGRESS from
			// now.
			entity.setState(TaskBundleState.PROGRESS);
			entity.setBeginTime(new Date());
			TaskDispatcher.INSTANCE.addBundle(taskBundle);
		}
		// The history row is inserted after dispatch, and then the UI is told to reload its
		// package list.
		taskPackageHistoryService.insert(entity);
		JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "listPackages"));
		// The usage statistic records only the number of tasks created.
		String message = MessageFormat.format(InspectNLSMessage.inspect_new_inspection_task_created, tasks.size());
		String id = "pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task/task-size";
		statisticsService.func(id, "taskSize= " + tasks.size(), message);
	}

	/**
	 * Runs on every bundle state change but acts only on COMPLETED or COMPLETED_WITH_DIRTY, and
	 * only when at least one task is a JdbcOnlineTask. The folder is resolved with the id of the
	 * user logged in at that moment, not the bundle's stored user id.
	 */
	private void uploadSqlAuditLog(TaskBundle bundle, TaskBundleState state) {
		if (state != TaskBundleState.COMPLETED && state != TaskBundleState.COMPLETED_WITH_DIRTY) {
			return;
		}
		boolean anyMatch = bundle.getTasks()
				.stream()
				.anyMatch(JdbcOnlineTask.class::isInstance);
		if (!anyMatch) {
			return;
		}
		File workspace = Paths.get("workspace", UserUtils.getUserId(), "task-package", bundle.getId()).toFile();
		InspectSqlAuditUploader.upload(workspace);
	}

	/**
	 * Builds one online task per device, numbering tasks from 1 in device order and changing each
	 * SU-mode DeviceDTO's passwords in place. Exceptions for a single device are logged and that
	 * device is skipped, which is why callers compare list sizes. Machine agents are cached in
	 * machineAgentMap for this call only.
	 */
	private List<BaseTask<?, TaskInfoDTO>> createTaskBundleTasks(UserDto user, List<DeviceDTO> deviceDTOS, TaskBundle taskBundle) {
		String workspace = Paths.get("workspace", user.getUserId(), "task-package", taskBundle.getId()).toString();
		Map<String, MachineAgent> machineAgentMap = new HashMap<>();
		// Incremented just before the task folder is assigned, so a device that fails before that
		// point uses no number.
		int num = 0;
		List<BaseTask<?, TaskInfoDTO>> tasks = new ArrayList<>();
		for (DeviceDTO deviceDTO : deviceDTOS) {
			try {
				TaskInfoDTO info = new TaskInfoDTO();
				// 补充su模式密码
				if ("SU".equals(deviceDTO.getEnableMode())) {
					// In SU mode, a blank login password is filled from the super password, or a
					// blank super password from the login password; when both are set or both are
					// blank, nothing changes. The change is written into the caller's DeviceDTO.
					if (CharSequenceUtil.isBlank(deviceDTO.getPassword()) && CharSequenceUtil.isNotBlank(deviceDTO.getSuperPassword())) {
						deviceDTO.setPassword(deviceDTO.getSuperPassword());
					} else if (CharSequenceUtil.isNotBlank(deviceDTO.getPassword()) && CharSequenceUtil.isBlank(deviceDTO.getSuperPassword())) {
						deviceDTO.setSuperPassword(deviceDTO.getPassword());
					}
				}
				info.copyDeviceFrom(deviceDTO);
				// Building the URI can throw, and that skips this device through the catch below.
				URI uri = new URI(DeviceLoginService.buildUriAuto(deviceDTO));
				URI agentUri = null;
				// An agent URI is built only for an agent whose protocol is ssh; any other
				// protocol, or an agent id that finds no agent, leaves agentUri null.
				if (StringUtils.isNotBlank(deviceDTO.getMachineAgentId())) {
					MachineAgent agent = machineAgentMap.computeIfAbsent(deviceDTO.getMachineAgentId(), k -> machineAgentDao.getAgentById(k));
					if (agent != null &&
							"ssh".equals(agent.getProtocol())) {
						agentUri = new URI(DeviceLoginService.buildAgentUri(agent, deviceDTO.getEncoding()));
					}
				}
				// Protocol is checked before enable mode, so restful and sqlserver devices get
				// their own task types even in SU mode. Remaining SU devices get IncCliOnlineTask
				// and all others RsspCliOnlineTask, each with an InspectRuleStatistic listener
				// tagged with the matching protocol.
				AbstractOnlineTask<?, TaskInfoDTO> newTask; // 按设备协议与使能模式新建在线任务
				if ("restful".equals(deviceDTO.getProtocol())) {
					newTask = new RsspRestfulOnlineTask(info, uri, agentUri, null, true);
					InspectRuleStatistic<RestfulOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
					pointEvent.setTaskType(TemplateProtocolEnum.RESTFUL);
					((RestfulOnlineTask<TaskInfoDTO>) newTask).addInspectPointEventListener(pointEvent);
				} else if ("sqlserver".equals(deviceDTO.getProtocol())) {
					newTask = new JdbcOnlineTask(info, uri, agentUri, null, true);
					InspectRuleStatistic<JdbcOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
					pointEvent.setTaskType(TemplateProtocolEnum.JDBC);
					((JdbcOnlineTask<TaskInfoDTO>) newTask).addInspectPointEventListener(pointEvent);
				} else if ("SU".equals(deviceDTO.getEnableMode())) {
					newTask = new IncCliOnlineTask(info, uri, agentUri, null, true);
					InspectRuleStatistic<CliOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
					pointEvent.setTaskType(TemplateProtocolEnum.INC);
					((CliOnlineTask<TaskInfoDTO>) newTask).addInspectPointEventListener(pointEvent);
				} else {
					newTask = new RsspCliOnlineTask(info, uri, agentUri, null, true);
					InspectRuleStatistic<CliOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
					pointEvent.setTaskType(TemplateProtocolEnum.CLI);
					((CliOnlineTask<TaskInfoDTO>) newTask).addInspectPointEventListener(pointEvent);
				}
				// Links the task info to its bundle, both by parent id and by object, and to the
				// template chosen for this device through pluginId.
				info.setPId(taskBundle.getId());
				info.setTaskBundle(taskBundle);
				info.setTemplateId(deviceDTO.getPluginId());
				info.setDeviceProps(dev -> dev.setIp(deviceDTO.getIp()));
				// 记录任务的创建人,修改人等信息
				UserDto userDto = UserUtils.get();
				// Created-by and modified-by stay unset when no user is logged in; the created and
				// modified dates are the same instant.
				if (userDto != null) {
					info.setCreatedBy(userDto.getUserId());
					info.setModifiedBy(userDto.getUserId());
				}
				info.setCreatedDate(System.currentTimeMillis());
				info.setModifiedDate(info.getCreatedDate());
				num++;
				// Sets the task id and, for offline-type tasks, the tasks/<num> folder and log
				// file; see buildTaskFilePaths.
				this.buildTaskFilePaths(newTask, Integer.toString(num), workspace);
				// 任务事件
				newTask.addStateChangeListener(inspectEventService::handleTaskStateEvent);
				// Each task reports state and progress to inspectEventService and also to its
				// bundle's fire methods, so listeners registered on the bundle in createBundle see
				// task-level changes.
				newTask.addProgressChangeListener(inspectEventService::handleTaskProgressEvent);
				newTask.setDeviceFetchCompletedEvent(inspectEventService::handleTaskDeviceInfoUpdateEvent);
				// 任务包事件 -- 用于页面刷新
				newTask.addStateChangeListener(taskBundle::fireTaskStateEvent);
				newTask.addProgressChangeListener(taskBundle::fireTaskProgressEvent);
				// 任务点事件 -- 用于任务统计
				newTask.addInspectPointEventListener(inspectEventService);
				// Attaches a device role only when the device has a role name.
				buildCfgInfo(deviceDTO, newTask);
				// All tasks of one bundle share the bundle's log map finder.
				newTask.setLogMapFinder(taskBundle.getLogMapFinder());
				tasks.add(newTask);
			} catch (Exception e) {
				// Catching here lets one bad device drop out while the others are still built.
				LOGGER.error(InspectNLSMessage.inspect_file_inspection_error, e);
			}
		}
		return tasks;
	}

	/**
	 * A blank role name means no ConfigTemplateInfo is set at all, even when a role id is present.
	 */
	private void buildCfgInfo(DeviceDTO deviceDTO, BaseTask<?, ?> baseTask) {
		if (StringUtils.isBlank(deviceDTO.getDeviceRoleName())) {
			return;
		}
		ConfigTemplateInfo configTemplateInfo = new ConfigTemplateInfo();
		configTemplateInfo.setDeviceRoleId(deviceDTO.getDeviceRole());
		configTemplateInfo.setDeviceRoleName(deviceDTO.getDeviceRoleName());
		baseTask.setCfgTplInfo(configTemplateInfo);
	}

	/**
	 * Sets the task id and, for AbstractOfflineTask instances only, points the workspace and log
	 * file at <workspace>/tasks/<taskId>/. Other task types get only the id.
	 */
	private void buildTaskFilePaths(BaseTask<?, TaskInfoDTO> task, String taskId, String workspace) {
		File taskRootDir = new File(workspace, "tasks");
		File taskFolder = new File(taskRootDir, taskId);
		task.getInfo().setId(taskId);
		File file = new File(taskFolder, "collect.bin");
		if (task instanceof AbstractOfflineTask) {
			AbstractOfflineTask<?, TaskInfoDTO> offlineTask = ((AbstractOfflineTask<?, TaskInfoDTO>) task);
			File logFile = offlineTask.getLogFile();
			// An existing log file is replaced only when it is a collect.bin exactly two levels
			// under this tasks folder, meaning a path from an earlier numbering. For example,
			// tasks/1/collect.bin becomes tasks/7/collect.bin when the task is renumbered to 7,
			// while an imported log stored elsewhere keeps its path.
			if (logFile != null) {
				File parentFile = logFile.getParentFile();
				if (parentFile != null) {
					parentFile = parentFile.getParentFile();
				}
				// parentFile now holds the log's grandparent, and both the folder and the file
				// name must match.
				if (taskRootDir.equals(parentFile) && "collect.bin".equals(logFile.getName())) {
					offlineTask.setLogFile(file);
				}
			} else {
				offlineTask.setLogFile(file);
			}
			offlineTask.setWorkspace(taskFolder);
		}
	}


	/**
	 * 保存任务的结果记录(TaskReport)
	 *
	 * @param bundle      任务包的信息
	 * @param task        巡检任务
	 * @param config      巡检任务配置参数
	 * @param deviceRoleMap 设备角色
	 */
	public void saveTaskResult(TaskBundle bundle, BaseTask<?, TaskInfoDTO> task, Map<String, String> deviceRoleMap, OfflineInspectConfigDTO.CrtTimestampConfig config) {
		// Fields are first copied from the task info and then from the bundle; the explicit
		// setters below fix the fields they set, whatever the copies wrote.
		TaskInfoDTO info = task.getInfo();
		TaskResult taskResult = new TaskResult();
		BeanUtilsExt.copyProperties(taskResult, info);
		BeanUtilsExt.copyProperties(taskResult, bundle);
		info.copyDeviceToSelective(taskResult);
		// The id is cleared after the copies so the insert creates a new row; the id read back
		// after the insert is stored in info.taskResultId at the end.
		taskResult.setId(null);
		taskResult.setTaskId(task.getId());
		taskResult.setTaskPackageId(bundle.getId());
		taskResult.setTaskType(bundle.getType());
		// deviceRoleMap is keyed by task id plus a suffix: task 2's role is read from 2_roleId and
		// 2_roleName. An empty map, as the online callers here pass, leaves both null.
		taskResult.setDeviceRole(deviceRoleMap.get(task.getId() + "_roleId"));
		taskResult.setDeviceRoleName(deviceRoleMap.get(task.getId() + "_roleName"));
		// Without a DeviceInfo on the task info, the serial number and version columns stay unset.
		DeviceInfo deviceInfo = info.getDeviceInfo();
		if (deviceInfo != null) {
			taskResult.setSerialNumber(deviceInfo.getSerialNumber());
			taskResult.setHardwareVersion(deviceInfo.getHardwareVersion());
			taskResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
		}
		taskResult.setTaskEndState(task.getState());
		taskResult.setTaskCreatedDate(new Date());
		taskResult.setImportLogPath(info.getSourceLogPath());
		taskResult.setAppPluginId(info.getTemplateId());
		taskResult.setAppPluginVersion(info.getTemplateVersion());
		taskResult.setBusinessType(bundle.getBusinessType());
		taskResult.setProjectCode(bundle.getProjectCode());
		// Only the presence of the timestamp config is recorded, as logTimestampMark 1; its
		// contents are not stored here.
		if (config != null) {
			taskResult.setLogTimestampMark(1);
		}
		taskResultDao.insert(taskResult, true);
		info.setTaskResultId(taskResult.getId());
	}


	/**
	 * 定时巡检: 根据定时任务包生成新的定时巡检任务包.
	 * <p>
	 * - 克隆定时任务包中的在线巡检任务
     * - 生成TaskPackageHistory并记录到数据库
     * - 记录巡检任务执行情况到数据库
	 * </p>
	 *
	 * @param scheduledBundle 定时巡检周期任务包
	 */
	public TaskBundle createNewTaskBundleFromScheduledBundle(TaskBundle scheduledBundle) {
		// 任务包
	    TaskBundle taskBundle = this.cloneFromScheduledBundle(scheduledBundle);

		// 任务包基础信息
		TaskPackageHistory hs = taskBundle.toEntity();
		// The generated copy is recorded as an immediate DEVICE package in PROGRESS, with its own
		// row separate from the scheduled package's history row.
		hs.setState(TaskBundleState.PROGRESS);
		hs.setType(TaskPackageType.DEVICE);
		hs.setBeginTime(new Date());
		hs.setCreateTime(new Date());
		taskPackageHistoryService.insert(hs);

		// 任务列表
		for (BaseTask<?, TaskInfoDTO> task : taskBundle.getTasks()) {
            // Each cloned task gets its own TaskResult row, so every firing of a schedule produces
            // a new package with new rows.
            this.saveTaskResult(taskBundle, task, new HashMap<>(), null);
		}
		return taskBundle;
	}

	/**
	 * Groups template selectors by a key of normalized model, ###, and platform, so a template
	 * that matches several platforms appears under several keys. A lookup failure is logged and
	 * gives an empty map.
	 */
	public Map<String, Set<IdNameCbgRule<String>>> listTemplatesByModelsMap(
			List<DevicePlatform> models,
			boolean isAllMatch
	) {
		String splitter = "###";
		List<TemplateSelectorDTO> selectors;
		try {
			selectors = templateService.getTemplateIdByProductInfos(models, isAllMatch);
		} catch (Exception e) {
			LOGGER.error(InspectNLSMessage.inspect_template_list_fetch_failed, e);
			return Collections.emptyMap();
		}
		Map<String, Set<IdNameCbgRule<String>>> result = new HashMap<>();
		for (TemplateSelectorDTO selector : selectors) {
			IdNameCbgRule<String> template = new IdNameCbgRule<>(selector.getId(), selector.getName(), selector.getIncludeCbgRule(), selector.getTemplateGroupName(),selector.getType());
			List<DevicePlatform> platforms = selector.getMatchList();
			for (DevicePlatform platform : platforms) {
				String model = platform.getModel();
				String plat = platform.getPlatform();
				// Entries lacking a model or a platform are skipped.
				if (model == null || plat == null) {
					continue;
				}
				// 处理有多余前缀或后缀的情况，把 rg- 删掉，然后中间带有空格的也删掉
				model = model.toLowerCase().replace("rg-","").replace(" ","").replace("\u200B","");
				// Normalization example: RG-AB 12 lowercases to rg-ab 12, drops rg- to give ab 12,
				// then drops spaces and zero-width spaces to give ab12. A platform equal to the
				// localized all text, or to all in any case, goes under ab12###all; any other
				// platform goes under ab12### followed by the platform exactly as given.
				if (InspectNLSMessage.inspect_all.equals(plat) || "all".equalsIgnoreCase(plat)) {
					// LinkedHashSet keeps templates per key in first-seen order and drops repeats
					// as judged by IdNameCbgRule's equality.
					result.computeIfAbsent(model + splitter + "all", it -> new LinkedHashSet<>()).add(template);
				} else {
					String key = model + splitter + plat;
					result.computeIfAbsent(key, it -> new LinkedHashSet<>()).add(template);
				}
			}
		}
		return result;
	}

	/**
	 * 获取模板列表. 根据产品信息.
	 *
	 * @param models     安装包 产品名称
	 * @param isAllMatch 是否是全匹配
	 * @return 模板id, name 列表.
	 * @see InspectService#listTemplatesByModelsMap(List,boolean)
	 */
	public Set<IdNameCbgRule<String>> listTemplatesByModels(List<DevicePlatform> models, boolean isAllMatch) {
		List<TemplateSelectorDTO> selectors;
		try {
			selectors = templateService.getTemplateIdByProductInfos(models, isAllMatch);
		} catch (Exception e) {
			LOGGER.error(InspectNLSMessage.inspect_template_list_fetch_failed, e);
			return Collections.emptySet();
		}
		Set<IdNameCbgRule<String>> result = new LinkedHashSet<>();
		for (TemplateSelectorDTO selector : selectors) {
			result.add(new IdNameCbgRule<>(selector.getId(), selector.getName(), selector.getIncludeCbgRule(),selector.getTemplateGroupName(),selector.getType()));
		}
		return result;
	}


	/**
	 * 根据离线配置信息和任务创建者创建任务包.
	 * <p>
	 * -- 创建任务包
	 * </p>
	 *
	 * @param config 任务信息
	 * @param user   用户
	 * @return 任务信息
	 */
	public TaskBundle createBundle(OfflineInspectConfigDTO config, UserDto user) {
		// A new id comes from IdGenerator, and the user fields come from the given user rather
		// than from config.
		TaskBundle taskBundle = new TaskBundle();
		taskBundle.setId(IdGenerator.getId1());
		taskBundle.setName(config.getTaskName());
		taskBundle.setType(config.getType());
		taskBundle.setCustomerId(config.getCustomerId());
		taskBundle.setCustomerName(config.getCustomerName());
		taskBundle.setGroupId(config.getGroupId());
		taskBundle.setGroupName(config.getGroupName());
		taskBundle.setUserId(user.getUserId());
		taskBundle.setUserName(user.getUserName());
		taskBundle.setUserType(user.getUserType());
		// 事件
		taskBundle.addStateListener(inspectEventService::handleTaskBundleStateEvent);
		// handleClearDeviceAccount is registered only here; the history-restore overload below and
		// the scheduled clone do not attach it.
		taskBundle.addStateListener(this::handleClearDeviceAccount);
		taskBundle.addProgressListener(inspectEventService::handleTaskBundleProgressEvent);
		taskBundle.setBusinessType(config.getBusinessType());
		taskBundle.setProjectCode(config.getProjectCode());
		return taskBundle;
	}

	/**
	 * 删除敏感字段，用户名和密码
	 *
	 * @param bundle 任务包
	 * @param state  状态
	 */
	public void handleClearDeviceAccount(TaskBundle bundle, TaskBundleState state) {
		// Acts only on COMPLETED of a DEVICE package; COMPLETED_WITH_DIRTY and other package types
		// do nothing.
		if (state != TaskBundleState.COMPLETED) {
		    return;
        }
		if (bundle.getType() != TaskPackageType.DEVICE) {
            return;
        }
		// The cleanup runs three seconds later on ThreadUtils' scheduler instead of inside the
		// state listener.
		ThreadUtils.schedule(this::clearExpiredDBDeviceAccount, 3L, TimeUnit.SECONDS);
	}

	/**
	 * 恢复任务包使用.
	 *
	 * @param history 巡检历史任务包信息
	 * @param user    用户
	 * @return 巡检任务包
	 */
	public TaskBundle createBundle(TaskPackageHistory history, UserDto user) {
		// Reuses the history id, so the rebuilt bundle maps to the same package row and workspace
		// folder; tasks, schedule fields, business type and project code are not restored here.
		TaskBundle taskBundle = new TaskBundle();
		taskBundle.setId(history.getId());
		taskBundle.setName(history.getTaskName());
		taskBundle.setType(history.getType());
		taskBundle.setCustomerId(history.getCustomerId());
		taskBundle.setCustomerName(history.getCustomerName());
		taskBundle.setGroupId(history.getGroupId());
		taskBundle.setGroupName(history.getGroupName());
		taskBundle.setGenerateStatisticsReport(history.getGenerateStatisticsReport());
		taskBundle.setUserId(user.getUserId());
		taskBundle.setUserName(user.getUserName());
		taskBundle.setUserType(user.getUserType());
		// 事件
		taskBundle.addStateListener(inspectEventService::handleTaskBundleStateEvent);
		taskBundle.addProgressListener(inspectEventService::handleTaskBundleProgressEvent);
		return taskBundle;
	}


	/**
	 * 设备定时任务，根据定时巡检任务包创建新的任务包用于执行.
	 *
	 * @param scheduledBundle 定时巡检
	 * @return 新的巡检任务包
	 */
	public TaskBundle cloneFromScheduledBundle(TaskBundle scheduledBundle) {
		// Base info is copied first, and then the id is replaced with a new one and the type is
		// set to DEVICE, so the copy gets its own workspace folder and is never SCHEDULED.
		TaskBundle bundle = new TaskBundle();
		// 任务包的基本信息
		TaskBundle.copyBaseInfo(scheduledBundle, bundle);
		bundle.setId(IdGenerator.getId1());
		bundle.setType(TaskPackageType.DEVICE);
		bundle.setState(scheduledBundle.getState());
		// 事件
		bundle.addStateListener(inspectEventService::handleTaskBundleStateEvent);
		bundle.addProgressListener(inspectEventService::handleTaskBundleProgressEvent);
		bundle.setTasks(new ArrayList<>(scheduledBundle.getTasks().size()));

		// 克隆任务
		Path workspace = Paths.get("workspace", bundle.getUserId(), "task-package", bundle.getId());
		List<BaseTask<?, TaskInfoDTO>> tasks = scheduledBundle.getTasks();
		int num = 0;
		for (BaseTask<?, TaskInfoDTO> task : tasks) {
			num++;
			String taskId = Integer.toString(num);
			String taskFolder = Paths.get(workspace.toString(), "tasks", taskId).toString();
			Path logFile = Paths.get(taskFolder, "collect.bin");
			AbstractOnlineTask<?, TaskInfoDTO> newTask;
			// CLI tasks become RsspCliOnlineTask, RsspRestfulOnlineTask stays restful, and JDBC
			// stays JDBC. Any other type throws IllegalArgumentException and ends the whole clone
			// before createNewTaskBundleFromScheduledBundle inserts any row.
			if (task instanceof CliOnlineTask) {
				CliOnlineTask<TaskInfoDTO> tk = (CliOnlineTask<TaskInfoDTO>) task;
				newTask = new RsspCliOnlineTask(new TaskInfoDTO(), tk.getUri(), tk.getAgentUri(), logFile.toFile(), true);
				InspectRuleStatistic<CliOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
				pointEvent.setTaskType(TemplateProtocolEnum.CLI);
				((CliOnlineTask<TaskInfoDTO>) newTask).addInspectPointEventListener(pointEvent);
			} else if (task instanceof RsspRestfulOnlineTask) {
				RestfulOnlineTask<TaskInfoDTO> tk = (RestfulOnlineTask<TaskInfoDTO>) task;
				newTask = new RsspRestfulOnlineTask(new TaskInfoDTO(), tk.getUri(), tk.getAgentUri(), logFile.toFile(), true);
				InspectRuleStatistic<RestfulOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
				pointEvent.setTaskType(TemplateProtocolEnum.RESTFUL);
				((RestfulOnlineTask<TaskInfoDTO>) newTask).addInspectPointEventListener(pointEvent);
			} else if (task instanceof JdbcOnlineTask) {
				JdbcOnlineTask<TaskInfoDTO> tk = (JdbcOnlineTask<TaskInfoDTO>) task;
				newTask = new JdbcOnlineTask(new TaskInfoDTO(), tk.getUri(), tk.getAgentUri(), logFile.toFile(), true);
				InspectRuleStatistic<JdbcOnlineTask<TaskInfoDTO>> pointEvent = new InspectRuleStatistic<>();
				pointEvent.setTaskType(TemplateProtocolEnum.JDBC);
				((JdbcOnlineTask<TaskInfoDTO>) newTask).addInspectPointEventListener(pointEvent);
			} else {
				throw new IllegalArgumentException();
			}
			TaskInfoDTO info = newTask.getInfo();
			// 克隆任务的配置信息
			TaskBundle.copyBaseInfo(task, newTask);
			info.setId(taskId);
			info.setPId(bundle.getId());
			info.setTaskBundle(bundle);
			newTask.setWorkspace(new File(taskFolder));
			// The same state, progress and device-info listeners that createTaskBundleTasks
			// attaches are wired here to the new bundle.
			newTask.addStateChangeListener(inspectEventService::handleTaskStateEvent);
			newTask.addProgressChangeListener(inspectEventService::handleTaskProgressEvent);
			newTask.setDeviceFetchCompletedEvent(inspectEventService::handleTaskDeviceInfoUpdateEvent);
			newTask.addStateChangeListener(bundle::fireTaskStateEvent);
			newTask.addProgressChangeListener(bundle::fireTaskProgressEvent);
			bundle.getTasks().add(newTask);
		}
		return bundle;
	}

	/**
	 * Synchronized, so restart requests on this singleton run one at a time. Blank ids are ignored
	 * and a missing user throws. A task is restarted in place when the dispatcher still holds its
	 * bundle; otherwise it is rebuilt from the history and result rows.
	 */
	public synchronized void restartTask(final String taskId, final String bundleId) {
		if (StringUtils.isBlank(bundleId) || StringUtils.isBlank(taskId)) {
			return;
		}
		UserDto user = UserUtils.get();
		if (user == null || StringUtils.isBlank(user.getUserId())) {
			throw new BusinessException(InspectNLSMessage.inspect_user_fetch_failed);
		}
		TaskBundle bundle = TaskDispatcher.INSTANCE.getBundle(bundleId);
		try {
			if (bundle == null) {
				// 调度器中没有该任务包，从历史记录恢复并重新运行
				this.restartHistoryBundle(taskId, bundleId);
				return;
			}
			Optional<BaseTask<?, TaskInfoDTO>> first = bundle.getTasks()
					.stream()
					.filter(it -> Objects.equals(it.getId(), taskId))
					.findFirst();
			// The restart flag is set by restartHistoryBundle, so a bundle that was itself
			// restored from history can take more tasks from history; a bundle that was never
			// restored ignores unknown task ids.
			if (!first.isPresent()) {
				// 任务包中没有该任务，仅在任务包已处于重启状态时从历史记录恢复
				if (bundle.isRestart()) {
					this.restartHistoryBundle(taskId, bundleId);
				}
				return;
			}
			BaseTask<?, TaskInfoDTO> task = first.get();
			TaskInfoDTO info = task.getInfo();
			// Order matters here: the task state is reset, and the package-wide report folder and
			// the result row are cleared, before the dispatcher runs the task again.
			task.resetState();
			// 清理报告等信息
			File packagesDir = InspectPathUtilsExt.getTaskPackagesDir();
			Path reportDir = Paths.get(packagesDir.getAbsolutePath(), bundleId, "reports");
			PathUtil.del(reportDir);
			TaskResult resetResult = new TaskResult();
			resetResult.setId(info.getTaskResultId());
			// The update is selective and matches both the row id and the task id, so only state
			// and abort reason change, on that single row.
			resetResult.setTaskEndState(BaseTask.State.STANDBY);
			resetResult.setTaskAbortReason("");
			taskResultDao.createLambdaQuery()
					.andEq(TaskResult::getId, info.getTaskResultId())
					.andEq(TaskResult::getTaskId, taskId)
					.updateSelective(resetResult);
			// 交给任务调度器重新执行
			TaskDispatcher.INSTANCE.restartFailedTask(bundle, task);
		} catch (IllegalStateException e) {
			CefDialogUtils.showInnerMessage(e.getMessage(), "error");
		} catch (IOException | IORuntimeException e) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_reset_task_status_failed_file_occupied, "error");
			LOGGER.error(InspectNLSMessage.inspect_reset_task_status_failed_retry, e);
		} catch (Exception e) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_reset_task_status_failed, "error");
			LOGGER.error(InspectNLSMessage.inspect_reset_task_status_failed_retry, e);
		}
	}

	/**
	 * Restores one task from its TaskPackageHistory and TaskResult rows and queues it in the
	 * bundle, creating the bundle from history when the dispatcher holds none.
	 */
	private void restartHistoryBundle(String taskId, String bundleId) throws IOException {
		TaskPackageHistory history = taskPackageHistoryDao.getById(bundleId);
		TaskResult taskResult = taskResultDao.createLambdaQuery()
				.andEq(TaskResult::getTaskPackageId, bundleId)
				.andEq(TaskResult::getTaskId, taskId)
				.single();
		// Both rows are required; without either one, only a message is shown.
		if (history == null || taskResult == null) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_data_exception_retry, "error");
			return;
		}
		UserDto user = UserUtils.get();
		String workspace = Paths.get("workspace", user.getUserId(), "task-package", history.getId()).toString();
		// The dispatcher is asked again because restartTask also calls this method for bundles it
		// does hold, when they carry the restart flag.
		TaskBundle bundle = TaskDispatcher.INSTANCE.getBundle(bundleId);
		if (bundle == null) {
			bundle = createBundle(history, UserUtils.get());
		}
		BaseTask<?, TaskInfoDTO> task;
		// SCHEDULED and DEVICE packages restore online tasks from the device table, FILE packages
		// restore offline tasks from the imported log path, and other types are refused.
		if (history.getType() == TaskPackageType.DEVICE || history.getType() == TaskPackageType.SCHEDULED) {
			task = createRestartOnlineTask(bundle, taskResult, workspace);
		} else if (history.getType() == TaskPackageType.FILE) {
			task = createRestartOfflineTask(bundle, taskResult, user, workspace);
		} else {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_unsupported_inspection_method, "error");
			return;
		}
		// A null task means the helper has already shown its error, so nothing is updated.
		if (task == null) {
			return;
		}
		TaskInfoDTO info = task.getInfo();
		info.setId(taskId);
		info.setTaskResultId(taskResult.getId());
		// The package row goes back to PROGRESS, and the result row to STANDBY with an empty abort
		// reason, before the task is queued.
		TaskPackageHistory packageUpdate = new TaskPackageHistory();
		packageUpdate.setId(bundleId);
		packageUpdate.setState(TaskBundleState.PROGRESS);
		taskPackageHistoryDao.createLambdaQuery().andEq(TaskPackageHistory::getId, bundleId).updateSelective(packageUpdate);
		TaskResult resultUpdate = new TaskResult();
		resultUpdate.setId(taskResult.getId());
		resultUpdate.setTaskEndState(BaseTask.State.STANDBY);
		resultUpdate.setTaskAbortReason("");
		taskResultDao.createLambdaQuery()
				.andEq(TaskResult::getId, taskResult.getId())
				.andEq(TaskResult::getTaskId, taskId)
				.updateSelective(resultUpdate);
		// The task is appended to the bundle's list, which is created when the restored bundle has
		// none yet.
		List<BaseTask<?, TaskInfoDTO>> tasks = bundle.getTasks();
		if (tasks != null) {
			tasks.add(task);
		} else {
			tasks = new ArrayList<>();
			tasks.add(task);
			bundle.setTasks(tasks);
		}
		// Marks the bundle as restored, so later restartTask calls for its other tasks come back
		// here.
		bundle.setRestart(true);
		//总耗时逻辑处理
		if (bundle.getAlreadyElapsedSeconds() == null) {
			bundle.setAlreadyElapsedSeconds(history.getElapsedSeconds());
		}
		//清理报告等信息
		File packagesDir = InspectPathUtilsExt.getTaskPackagesDir();
		Path reportDir = Paths.get(packagesDir.getAbsolutePath(), bundleId, "reports");
		PathUtil.del(reportDir);
		TaskDispatcher.INSTANCE.restartFailedTask(bundle, task);
		// This only updates the object sent to the UI row refresh; the database row was changed
		// above.
		history.setState(TaskBundleState.PROGRESS);
		JfxCefUtils.dispatchEvent(new CustomEvent("inspect", "refreshPackageRow", history));
	}

	private BaseTask<?, TaskInfoDTO> createRestartOfflineTask(
			TaskBundle bundle,
			TaskResult taskResult,
			UserDto user,
			String workspace
	) {
		// The originally imported log must still exist on disk; otherwise the task cannot be
		// rebuilt, and null is returned after a message.
		String logPath = taskResult.getImportLogPath();
		if (StringUtils.isBlank(logPath) || !Files.exists(Paths.get(logPath))) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_irrecoverable_exception_reinspect, "error");
			return null;
		}
		File path = new File(logPath);
		try {
			// Rebuilds a one-log offline config from the stored result: the encoding is detected
			// from the file, the template comes from appPluginId, and the platform is derived from
			// the stored software version.
			OfflineLogInfoDTO infoDTO = new OfflineLogInfoDTO();
			infoDTO.setName(path.getName());
			infoDTO.setPath(logPath);
			infoDTO.setCharset(CrtUtils.getEncoding(path).name());
			infoDTO.setTemplate(new IdName(taskResult.getAppPluginId(), null));
			infoDTO.setDevicePlatform(new DevicePlatform(
					taskResult.getDeviceModel(),
					CrtUtils.getPlatform(taskResult.getSoftwareVersion())
			));
			OfflineInspectConfigDTO configDTO = new OfflineInspectConfigDTO();
			configDTO.setCustomerId(bundle.getCustomerId());
			configDTO.setCustomerName(bundle.getCustomerName());
			configDTO.setGroupId(bundle.getGroupId());
			configDTO.setGroupName(bundle.getGroupName());
			configDTO.setType(bundle.getType());
			configDTO.setTaskName(bundle.getName());
			configDTO.setLogs(Collections.singletonList(infoDTO));
			// Offline task creation is delegated to OfflineInspectService obtained through
			// DIUtils; an empty result is turned into an exception, so the catch shows the same
			// irrecoverable message.
			OfflineInspectService service = DIUtils.get(OfflineInspectService.class);
			List<BaseTask<?, TaskInfoDTO>> tasks = service.createTaskBundleTasks(
					user,
					bundle,
					configDTO,
					new ArrayList<>(),
					new HashMap<>()
			);
            if (tasks.isEmpty()) {
                throw new IllegalStateException();
            }
			AbstractOfflineTask<?, TaskInfoDTO> offlineTask = (AbstractOfflineTask<?, TaskInfoDTO>) tasks.get(0);
			// Points the task at the original task id's folder, then deletes its earlier rule and
			// analysis results so the run starts without them.
			this.buildTaskFilePaths(offlineTask, taskResult.getTaskId(), workspace);
			File[] files = {
					new File(offlineTask.getWorkspace(), "rule-result.bin"),
					new File(offlineTask.getWorkspace(), "analysis-error.bin")
			};
			for (File file : files) {
				Files.deleteIfExists(file.toPath());
			}
			// Device fields are restored from the stored result row.
			offlineTask.getInfo().copyDeviceFrom(taskResult);
			return offlineTask;
		} catch (Exception e) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_irrecoverable_exception_reinspect, "error");
			return null;
		}
	}

	/**
	 * Rebuilds the online task from the current device row; a deleted device, or one whose task
	 * cannot be built, returns null after a message.
	 */
	private AbstractOnlineTask<?, TaskInfoDTO> createRestartOnlineTask(
			TaskBundle bundle,
			TaskResult taskResult,
			String workspace
	) throws IOException {
		List<Device> devices = deviceDao.createLambdaQuery()
				.andEq(BaseEntity::getId, taskResult.getDeviceId())
				.select();
		List<DeviceDTO> deviceDTOS = deviceService.listDeviceDTOs(devices);
		if (deviceDTOS.isEmpty()) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_device_deleted_cannot_reinspect, "error");
			return null;
		}
		// createTaskBundleTasks numbers this single task 1, and buildTaskFilePaths below replaces
		// that with the original task id.
		List<BaseTask<?, TaskInfoDTO>> tasks = createTaskBundleTasks(UserUtils.get(), deviceDTOS, bundle);
		if (tasks.isEmpty()) {
			CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_device_template_error, "error");
			return null;
		}
		AbstractOnlineTask<?, TaskInfoDTO> onlineTask = (AbstractOnlineTask<?, TaskInfoDTO>) tasks.get(0);
		TaskInfoDTO info = onlineTask.getInfo();
		// The template is taken from the stored result rather than from the device row's pluginId.
		info.setTemplateId(taskResult.getAppPluginId());
		this.buildTaskFilePaths(onlineTask, taskResult.getTaskId(), workspace);
		// Earlier collect errors, results and the collected log are deleted; the null check covers
		// a task with no log file set.
		File[] files = {
				new File(onlineTask.getWorkspace(), "collect-error.bin"),
				new File(onlineTask.getWorkspace(), "rule-result.bin"),
				new File(onlineTask.getWorkspace(), "analysis-error.bin"),
				onlineTask.getLogFile()
		};
		for (File file : files) {
			if (file != null) {
				Files.deleteIfExists(file.toPath());
			}
		}
		return onlineTask;
	}

	/**
	 * 检查设备是否离线.
	 */
	public Device checkDeviceState(List<String> ids) {
		// Returns one device among ids that is not ONLINE and not deleted, or null when the list
		// is null or empty or no listed device matches.
		if (CollectionUtils.isEmpty(ids)) {
			return null;
		}
		return deviceDao.createLambdaQuery()
				.andIn(BaseEntity::getId, ids)
				.andNotEq(Device::getLastState, DeviceState.ONLINE)
				.andEq(Device::getIsDeleted, 0)
				.single();
	}

	/**
	 * Replaces the stored credentials of sqlserver devices that are ONLINE, not deleted and last
	 * modified more than seven days ago, and marks them OFFLINE with a remark. Devices used by any
	 * DEVICE package still in PROGRESS are excluded.
	 */
	public void clearExpiredDBDeviceAccount() {
		List<String> packIds = taskPackageHistoryDao.createLambdaQuery()
				.andEq(TaskPackageHistory::getState, TaskBundleState.PROGRESS)
				.andEq(TaskPackageHistory::getType, TaskPackageType.DEVICE)
				.select(TaskPackageHistory::getId)
				.stream()
				.map(TaskPackageHistory::getId)
				.collect(Collectors.toList());
		// The update also sets lastState to OFFLINE, so a cleared device no longer matches the
		// ONLINE filter on later runs.
		Device update = new Device();
		update.setUsername("-");
		update.setPassword("-");
		update.setModifiedBy("system");
		update.setModifiedDate(new Date());
		update.setLastState(DeviceState.OFFLINE);
		update.setStateRemark(InspectNLSMessage.inspect_xiaorui_database_connection_failed);
		// The cutoff is compared as formatted text: a device modified eight days before now is
		// cleared, while one modified six days before is not.
		LocalDateTime sevenDaysAgo = LocalDateTime.now().plusDays(-7);
		String sevenDaysAgoText = sevenDaysAgo.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		int count;
		// With no package in progress, nothing needs excluding, so the device-id exclusion is
		// built only when packages exist.
		if (packIds.isEmpty()) {
			count = deviceDao.createLambdaQuery()
					.andEq(Device::getProtocol, "sqlserver")
					.andEq(Device::getLastState, DeviceState.ONLINE)
					.andEq(Device::getIsDeleted, 0)
					.andLess(Device::getModifiedDate, sevenDaysAgoText)
					.updateSelective(update);
		} else {
			// Collects the distinct, non-empty device ids of all task results in those packages.
			Set<String> deviceIds = taskResultDao.createLambdaQuery()
					.andIn(TaskResult::getTaskPackageId, packIds)
					.andIsNotNull(TaskResult::getDeviceId)
					.andNotEq(TaskResult::getDeviceId, "")
					.select(TaskResult::getDeviceId)
					.stream()
					.map(TaskResult::getDeviceId)
					.collect(Collectors.toSet());
			count = deviceDao.createLambdaQuery()
					.andEq(Device::getProtocol, "sqlserver")
					.andEq(Device::getLastState, DeviceState.ONLINE)
					.andNotIn(BaseEntity::getId, deviceIds)
					.andEq(Device::getIsDeleted, 0)
					.andLess(Device::getModifiedDate, sevenDaysAgoText)
					.updateSelective(update);
		}
		// The device page is refreshed only when at least one row changed.
		if (count > 0) {
			JfxCefUtils.dispatchEvent(new CustomEvent()
					.setModule("device")
					.setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
					.setDetail(Collections.singletonMap("type", "deviceData")));
		}
	}


	/**
	 * Posts the search key as a form to the project-code list endpoint and parses the body as a
	 * JSON string array; a non-200 status or any other failure is logged and returns an empty
	 * list.
	 */
	public List<String> listProjectCodeFormCSM(String searchKey) {
		try {
			String url = Constants.BASE_URL + "/anno/api/ins/csm-project/list-code";
			HttpUtils.Response<String> response = PctoolCloudHttpUtils.postForm(
					url,
					Collections.singletonMap("searchKey", searchKey)
			);
			if (response.statusCode() != 200) {
				throw new BusinessException(InspectNLSMessage.inspect_fetch_maintenance_status_failed + response.statusCode());
			}
			String body = response.getBody();
			return JsonUtils.toList(body, String.class);
		} catch (Exception e) {
			LOGGER.error("listProjectCodeFormCSM", e);
			return Collections.emptyList();
		}
	}
}
