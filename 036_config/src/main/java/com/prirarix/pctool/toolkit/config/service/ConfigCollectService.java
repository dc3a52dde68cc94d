/*
 * Builds and files batch configuration-collection work for devices. addToTaskPackage turns the
 * selected devices into numbered ConfigCollectTask items, saves a history record and hands the
 * package to the TaskDispatcher singleton. Results live on disk under the user dir. Each package
 * has a folder device-config/task-package/<packageId> with tasks/<taskId> result folders and a
 * configs folder of named logs. logHandle mirrors a finished task into
 * device-config/task-device/<deviceId>/<packageId>. showTaskDetail and taskToTaskResultVo turn
 * stored XML or live tasks into TaskResultVo rows, clearTaskPackage removes the history record and
 * both folder trees, and compareLog shows a task's before and after config text side by side in an
 * embedded web page.
 */
package com.prirarix.pctool.toolkit.config.service;

import com.google.gson.annotations.Expose;
import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.toolkit.config.domain.ConfigCollectTask;
import com.prirarix.pctool.toolkit.config.domain.TaskOptions;
import com.prirarix.pctool.toolkit.config.domain.TaskPackage;
import com.prirarix.pctool.toolkit.config.misc.TaskDispatcher;
import com.prirarix.pctool.toolkit.config.misc.TaskResult;
import com.prirarix.pctool.toolkit.config.util.EntityUtils;
import com.prirarix.pctool.toolkit.config.vo.TaskPackageHistoryVo;
import com.prirarix.pctool.toolkit.config.vo.TaskResultVo;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class ConfigCollectService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigCollectService.class);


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
	 * The call order matters: createLog needs the parsed TaskResult to name the log, and
	 * taskAsSave receives that log file. When createLog returns null, taskAsSave skips all
	 * device-side copying.
	 */
	public void logHandle(File taskDir) throws JAXBException, IOException{
		File taskResultFile = new File(taskDir + "/" + "task-result.xml");

		final TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
		File logFile = createLog(taskDir, taskResult);
		taskAsSave(taskResultFile, logFile, taskResult);

	}

	private File createLog(File taskDir, TaskResult taskResult) throws JAXBException, IOException {
		File collectResultFile = new File(taskDir + "/" + "collect-result.txt");
		if (!collectResultFile.exists()) {
			return null;
		}
		// Grandparent of the task folder. When the task folder is
		// task-package/<packageId>/tasks/<taskId>, this resolves to the same configs folder that
		// getLogsDir returns for that package.
		String logsDir = taskDir.getParentFile().getParentFile() + "/configs";

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
		String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());
		// The name holds customer, device IP, device name, a yyyyMMdd-HHmm timestamp, user name
		// and task id, in that order.
		String logName = StringUtilsExt.format("R_终端({})_IP({})_设备名({})_时间({})_姓名({})_{}", taskResult.getCustomerName(),
				taskResult.getDeviceIp(), taskResult.getDeviceName(), dateDetailString,
				taskResult.getUserName(), taskResult.getTaskId());

		logName = logName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");


		File logFile = new File(logsDir + "/" + logName + ".txt");
		// An existing log with the same name is returned as is, so handling the same task again
		// does not overwrite the earlier copy.
		if (logFile.exists()) {
			return logFile;
		}
		FileUtils.copyFile(collectResultFile, logFile);

		return logFile;
	}

	/**
	 * Files task-result.xml under task and the log under config inside
	 * device-config/task-device/<deviceId>/<taskPackageId>.
	 */
	private void taskAsSave(File taskResultFile, File logFile, TaskResult taskResult) throws IOException {
		// Without collect-result.txt there is no log, and nothing is mirrored, not even
		// task-result.xml.
		if (logFile == null) {
			return;
		}
		File saveDir = getDeviceDimensionTaskDir(taskResult);
		File logDir = new File(saveDir + "/" + "config");
		File taskDir = new File(saveDir + "/" + "task");
		// forceMkdir also creates any missing parents, so after these checks both subfolders exist
		// for the two copies below.
		if (!saveDir.exists()) {
			FileUtils.forceMkdir(saveDir);
		}
		if (!logDir.exists()) {
			FileUtils.forceMkdir(logDir);
		}
		if (!taskDir.exists()) {
			FileUtils.forceMkdir(taskDir);
		}
		FileUtils.copyFileToDirectory(taskResultFile, taskDir);
		FileUtils.copyFileToDirectory(logFile, logDir);
	}

	protected void createLogsDir(String taskPackageId) {
		// Without this check, a null id would turn into a folder path ending in /null.
		if(taskPackageId == null) {
			throw new RuntimeException("taskPackageId不能为空");
		}
		logsDir = new File(getTaskPackageDir(taskPackageId) + "/configs/");
		// The result of mkdirs is ignored, so a folder that cannot be created is not reported
		// here.
		logsDir.mkdirs();
	}

	public File getTaskPackageDir(String taskPackageId) {
		File packageDir = new File(InspectPathUtilsExt.getUserDir() +  "/device-config/task-package/" + taskPackageId);
		return packageDir;
	}

	public File getLogsDir(String taskPackageId) {
		File logsDir = new File(getTaskPackageDir(taskPackageId) + "/configs/");
		return logsDir;
	}
	public void addToTaskPackage(String taskPackageName, List<String> commandList, List<DeviceVo> deviceVoList) {

		TaskPackage taskPackage = new TaskPackage(taskPackageName);
		// The dispatcher is started before any task is built, even when no device ends up
		// producing a task.
		TaskDispatcher.getInstance().start();

		// Task ids are 1-based, and index grows only after a task is added, so ids stay
		// consecutive over the devices that succeed. With three devices where the second throws,
		// the tasks get ids 1 and 2 and index ends at 3.
		int index=1;
		for(DeviceVo deviceVo : deviceVoList) {
			try {
				TaskOptions options = getTaskInfo(deviceVo);
				URI uri = new URI(deviceVo.getUri());
				ConfigCollectTask task = new ConfigCollectTask(Integer.toString(index), deviceVo.getPluginId(), options, uri, commandList);
				// When the debug preference is on, each task gets its own debug output stream.
				if (SystemPreferenceUtils.getPctoolDebug()) {
					task.setDebugOutput(new RiipDebugOutputStream());
				}
				taskPackage.addTask(task);
				index++;
				String auditMsg = MessageFormat.format("用户将客户：{0} 下IP为：{1}的设备加入批量配置任务", deviceVo.getCustomerName(), deviceVo.getIp());
				String id = "pctool/com.prirarix.pctool.toolkit.config/batch_config_tool/add-config-task/start-task";
				statService.func(id, auditMsg);
			} catch (Exception exp) {
				LOGGER.error("", exp);
			}
		}
		// Nothing is saved or dispatched when the device list was empty or every device failed.
		if (taskPackage.getTaskItems().size() > 0) {
			// The history entity is built and saved while the package state is CANCEL. Only the
			// in-memory package handed to the dispatcher is switched to PROGRESS.
			taskPackage.setState(TaskPackageState.CANCEL);
			TaskPackageHistory history = EntityUtils.toEntiry(taskPackage);
			taskPackageHistoryService.saveOrUpdate(history);
			taskPackage.setState(TaskPackageState.PROGRESS);

			TaskDispatcher.getInstance().addTaskPackage(taskPackage);
			// index-1 equals the number of tasks actually added, which is 2 in the example above.
			String auditMsg = MessageFormat.format("用户选择设备批量配置,新建配置任务{0}条", index-1);
			String id = "pctool/com.prirarix.pctool.toolkit.config/batch_config_tool/add-config-task/task-size";
			statService.func(id, "taskSize= " + (index-1), auditMsg);
		}
	}

	private TaskOptions getTaskInfo(DeviceVo deviceVo) throws URISyntaxException, Exception {
		TaskOptions options = new TaskOptions();
		options.setDeviceId(deviceVo.getId());
		options.setDeviceIp(deviceVo.getIp());
		options.setDeviceName(deviceVo.getName());
		options.setDeviceModel(deviceVo.getModel());
		// getType() must return a value here; if it fails, the exception reaches the caller's
		// catch and that device is skipped.
		options.setDeviceType(deviceVo.getType().getText());

		// The region is filled from the device group's name only when a group id is set.
		if(StringUtils.isNotBlank(deviceVo.getGroupId())){
			String groupName = groupService.selectByPrimaryKey(deviceVo.getGroupId()).getName();
			options.setDeviceRegion(groupName);
		}

		options.setDeviceSerialNumber(deviceVo.getSerialNumber());
		options.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
		options.setDeviceHardwareVersion(deviceVo.getHardwareVersion());
		options.setCustomerId(deviceVo.getCustomerId());
		options.setCustomerName(deviceVo.getCustomerName());
		User user = userService.getLoginUser();
		// With no logged-in user, the error is only logged and the user fields stay unset; the
		// task is still built.
		if(user == null) {
			LOGGER.error("用户不能为空");
		} else {
			options.setUserId(user.getUserId());
			options.setUserName(user.getUserName());
		}

		return options;
	}


	public List<TaskResultVo> showTaskDetail(TaskPackageHistoryVo history) {
		List<TaskResultVo> taskResultVoList = new ArrayList<>();
		// Returns null, not an empty list, when history is null or the package has no tasks
		// folder.
		if(history == null) {
			return null;
		}
		String taskPackageId = history.getId();
		File dir = new File(getTaskPackageDir(taskPackageId) + "/" + "tasks");
		if (!dir.exists()) {
			return null;
		}
		// Each subfolder of tasks is one task. Folders without task-result.xml are skipped, and a
		// parse or copy failure is logged for that folder so the other tasks still load.
		for(File file : dir.listFiles()) {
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
		// Orders rows by numeric task id, so 2 comes before 10 (text order would put 10 first). A
		// non-numeric id compares as equal to any other id.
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
	 * Builds rows from live task objects instead of stored XML, and the log upload state is always
	 * left blank.
	 */
	public List<TaskResultVo> taskToTaskResultVo(List<ConfigCollectTask> taskResultList) {
		List<TaskResultVo> taskResultVoList = new ArrayList<>();
		for (ConfigCollectTask task: taskResultList) {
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

	public void clearTaskPackage(List<TaskPackageHistoryVo> taskPackageHistoryVoList) throws IOException {
		for(TaskPackageHistoryVo taskPackageHistoryVo : taskPackageHistoryVoList){
			clearTaskPackage(taskPackageHistoryVo);
		}
	}
	/**
	 * Steps run in order: the history row is deleted first, then the package folder (a failed
	 * delete is only logged), then each task's device-side folder.
	 */
	public void clearTaskPackage(TaskPackageHistoryVo taskPackageHistoryVo) throws IOException {
		taskPackageHistoryService.deleteByPrimaryKey(taskPackageHistoryVo.getId());
		File taskPackageDir = getTaskPackageDir(taskPackageHistoryVo.getId());
		if(taskPackageDir.exists()){
			try {
				FileUtils.deleteDirectory(taskPackageDir);
			}catch (IOException e){
				LOGGER.error("任务包删除失败", e);
			}
		}
		for(ConfigCollectTask task : taskPackageHistoryVo.getTaskItems()){
			TaskResult taskResult = task.getLogCollectTaskResult();
			File taskDir = getDeviceDimensionTaskDir(taskResult);
			// When this package folder is the only entry left in its device folder, the whole
			// device folder is removed. For a device D holding P1 and P2, clearing P1 removes only
			// P1, and clearing P2 afterwards removes D.
			if (taskDir.exists() && taskDir.getParentFile().listFiles().length == 1) {
				FileUtils.deleteDirectory(taskDir.getParentFile());
				continue;
			}
			FileUtils.deleteDirectory(taskDir);
		}
	}
	private File getDeviceDimensionTaskDir(TaskResult taskResult){
		String taskDirPath = InspectPathUtilsExt.getUserDir() + "/device-config/task-device/" + taskResult.getDeviceId() + "/" + taskResult.getTaskPackageId();
		File taskDir = new File(taskDirPath);
		return taskDir;
	}

	public void compareLog(String packageId, String taskId) throws PctoolException {
		// Both snapshots must exist under tasks/<taskId>. If either is missing, a PctoolException
		// is thrown and no window opens.
		File configPreFile = new File(getTaskPackageDir(packageId) + "/tasks/" + taskId + "/collect-result-prev.txt");
		File configNextFile = new File(getTaskPackageDir(packageId) + "/tasks/" + taskId + "/collect-result-next.txt");
		if(configPreFile.exists() && configNextFile.exists()){
			showCompareWin(convertFileToString(configPreFile), convertFileToString(configNextFile));
		}else{
			throw new PctoolException("设备配置前后文件不存在！");
		}
	}



	private JFXAlert<Void> showCompareWin(String configPreTxt, String configNextTxt) {
		StackPane pane = new StackPane();
		pane.setPrefSize(880, 580);
		pane.setPadding(new Insets(10, 0, 0, 0));
		ChromeWebView webView = WebViewFactory.getWebView();
		ChromeWebEngine engine = webView.getEngine();
		String url = "platform:/plugin/com.prirarix.pctool.toolkit.config/web/compareTool/index.html";
		// The texts are injected only from the listener below, once the load worker reports
		// SUCCEEDED. That same step closes the loading mask shown at the end of this method.
		engine.load(url);
		pane.getChildren().add(webView);
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				if (newValue == Worker.State.SUCCEEDED) {
					// Sets the texts as the JavaScript globals pre and next in template literals,
					// then calls the page's compareLog() to compare them.
					webView.getEngine().executeScript("var pre = `" + escapeTemplateLiteral(configPreTxt) + "`;");
					webView.getEngine().executeScript("var next = `" + escapeTemplateLiteral(configNextTxt) + "`;");
					webView.getEngine().executeScript("compareLog();");
					LoadingUtils.close(pane);
				}
			}
		});
		JFXAlert<Void> dialog = DialogUtils.showWithWebView("配置对比", pane, Modality.NONE);
		dialog.setTitle("配置对比");
		LoadingUtils.show(pane);
		return dialog;
	}

	// Keeps file text literal inside a JavaScript template string
	private static String escapeTemplateLiteral(String text) {
		// Backslashes are doubled first so that the backslashes added for backticks and ${ are not
		// doubled again; for example a`b${x} becomes a\`b\${x}.
		return text.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${");
	}


	public String convertFileToString(File file){
		InputStreamReader isr = null;
		BufferedReader reader = null;
		try{
			// Reads the file as UTF-8 line by line and appends \n after every line. CRLF endings
			// therefore become LF, and a trailing newline is always added: a\r\nb yields a\nb\n.
			isr = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8.name());
			reader = new BufferedReader(isr);
			String line = null;
			StringBuilder builder = new StringBuilder();
			while((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			return builder.toString();
		}catch (Exception e){
			return "";
		} finally {
			// Errors from either close are ignored.
			try {
				if (reader != null) {
					reader.close();
				}
			}catch (IOException e){

			}

			try {
				if(isr != null) {
					isr.close();
				}
			}catch (IOException e){
			}
		}
	}
}
