/*
 * Runs one log collection against a single device and records its outcome. run() calls init,
 * logCollectHandler and resultHandler in that order, then posts a TaskEndEvent carrying the final
 * state and abort reason. logCollectHandler builds a CollectService for the uri, loads the
 * plugin's header script, logs in with the plugin driver script, sends each command in
 * commandList, writes their joined output to collect-result.txt, and logs out on every path.
 * cancel() may be called from another thread: it only raises a flag that the command loop checks,
 * and it shares this object's monitor with the terminal state writes in logCollectHandler and
 * logCollect.
 */
package com.prirarix.pctool.logcollect.domain;

import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.logcollect.event.TaskEndEvent;
import com.prirarix.pctool.logcollect.misc.TaskResult;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.exception.RiipScriptException;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;
import com.prirarix.pctool.crt.event.StringReceivedEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.plugins.device.service.CollectService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCollectTask implements Runnable, Serializable {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(LogCollectTask.class);

	private URI uri;

	/**
	 * Created anew on each logCollectHandler call; the finally block there logs it out.
	 */
	private CollectService collectService;

	//命令集，一行显示一条指令
	@Expose
	private List<String> commandList = new ArrayList<String>();

	//日志采集结果
	private TaskResult logCollectTaskResult = new TaskResult();

	/**
	 * 所属任务包id
	 */
	@Expose
	protected String taskPackageId;

	//任务id
	@Expose
	protected String taskId;

	//任务结果目录
	@Expose
	protected File taskDir;

	/**
	 * Selects which plugin supplies the header script and the driver login script.
	 */
	@Expose
	protected String pluginId;

	//中止原因
	@Expose
	protected String abortReason = "";

	//开始时间
	@Expose
	protected Date beginTime;

	//结束时间
	@Expose
	protected Date endTime;

	/**
	 * 任务进度
	 */
	@Expose
	protected int progress = 0;

	/**
	 * 任务状态
	 */
	@Expose
	protected volatile TaskState state = TaskState.STANDBY;

	//取消标志
	@Expose
	protected volatile boolean canceled = false;

	/**
	 * 调试打印输出流
	 */
	private RiipDebugOutputStream debugOutput = null;
	
	//采集设备选项
    @Expose
    protected TaskOptions taskOptions = new TaskOptions();

	/**
	 * Copies the device, customer, user and app-version details from taskOptions into the result
	 * record at once, so taskOptions must be non-null. taskPackageId stays null here and must be
	 * set, as TaskPackage.addTask does, before run.
	 */
	public LogCollectTask(String taskId, String pluginId, TaskOptions taskOptions, URI uri, List<String> commandList) {
		this.uri = uri;
		this.taskId = taskId;
		this.pluginId = pluginId;
        this.taskOptions = taskOptions;
		logCollectTaskResult.setDeviceId(taskOptions.getDeviceId());
		logCollectTaskResult.setDeviceIp(taskOptions.getDeviceIp());
		logCollectTaskResult.setDeviceName(taskOptions.getDeviceName());
		logCollectTaskResult.setDeviceType(taskOptions.getDeviceType());
		logCollectTaskResult.setDeviceModel(taskOptions.getDeviceModel());
		logCollectTaskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
		logCollectTaskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
		logCollectTaskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());
		logCollectTaskResult.setCustomerId(taskOptions.getCustomerId());
		logCollectTaskResult.setCustomerName(taskOptions.getCustomerName());
		logCollectTaskResult.setUserId(taskOptions.getUserId());
		logCollectTaskResult.setUserName(taskOptions.getUserName());
		logCollectTaskResult.setAppVersion(taskOptions.getAppVersion());
		logCollectTaskResult.setCommandList(commandList);

		this.commandList = commandList;
	}

	/**
	 * The end event is posted after resultHandler, so listeners see endTime and state already
	 * final; if createTaskDir throws, nothing after init runs and no end event is posted.
	 */
	public void run() {
		init();
		logCollectHandler();
		resultHandler();
		EventBusUtils.getEventBus().post(new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason));
	}

	private void init() {
		state = TaskState.ACTIVE;
		beginTime = new Date();
        createTaskDir();
	}

	/**
	 * The path is <user dir>/log-collect/task-package/<package id>/tasks/<task id>, so a package
	 * id is required; the mkdirs result is ignored, and an existing directory is reused.
	 */
	protected void createTaskDir() {
		if(taskPackageId == null) {
			throw new RuntimeException("taskPackageId不能为空");
		}
		taskDir = new File(InspectPathUtilsExt.getUserDir() + "/log-collect/task-package/" + taskPackageId + "/tasks/" + taskId);
		taskDir.mkdirs();
	}

	/**
	 * Does not stop work directly: the flag is read before each command in logCollect, so a
	 * command already sent finishes first. Terminal states are left as they are; otherwise state
	 * shows CANCELLING until the loop throws and logCollectHandler sets CANCELED.
	 */
	public synchronized void cancel() {
		canceled = true;
		if (state != TaskState.COMPLETED && state != TaskState.ABORTED && state != TaskState.CANCELED) {
			state = TaskState.CANCELLING;
		}
	}

	//耗时（秒）
	public long getElapsedSeconds() {
		if(beginTime == null) {
			return 0;
		}
		// The millisecond difference is divided as long before rounding, so fractions are dropped:
		// 2,999 ms gives 2. While endTime is null the span runs to the current time.
		if(endTime == null) {
			Date now = new Date();
			return Math.round((now.getTime() - beginTime.getTime()) / 1000);
		} else {
			return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
		}
	}

	/**
	 * A CancellationException marks the task CANCELED with a fixed reason; any other exception,
	 * including a failed login or a failed result write, marks it ABORTED with the exception
	 * message as reason. endTime set here is overwritten again by resultHandler.
	 */
	public void logCollectHandler()  {
		try {
			collectService = new CollectService(uri);
			//加载头部脚本
			String collectHeaderScript = PluginLoaderUtils.getPluginLoaderExt().getCollectHeaderScript(pluginId);
			collectService.loadHeaderScript(collectHeaderScript);
			//重定向输出到调试输出流
			debugOutput();
			login();
			logCollect();
		} catch (CancellationException exp) {
			synchronized (this) { state = TaskState.CANCELED; }
			endTime = new Date();
			abortReason = "手动取消";
			//任务完成事件由run()统一发布
			LOGGER.info("{}任务完成，发送任务完成事件", taskId);
			return;
		} catch (Exception exp) {
			LOGGER.error("执行任务异常", exp);
			abortReason = exp.getMessage();
			synchronized (this) { state = TaskState.ABORTED; }
			endTime = new Date();
			//任务完成事件由run()统一发布
			LOGGER.info("{}任务完成，发送任务完成事件", taskId);
			return;
		} finally {
			// Runs on cancel and failure too, so the device session is closed whenever a
			// CollectService exists.
			if(collectService != null) {
		    	collectService.logout();
		    }
		}
	}

	private void logCollect() throws PctoolException, IOException {
		StringBuilder sb = new StringBuilder();
		String command = "";
		// A failure in one command is logged and skipped, and its output is simply absent; only
		// cancellation ends the loop early. Progress runs from 10 after login to 80 after the last
		// command: (i + 1) * 100 / size is integer division before the 0.7 factor, so with 3
		// commands the steps are 33, 56, 80.
		for(int i = 0; i < commandList.size(); i++) {
			if (canceled) {//取消
				throw new CancellationException("cancle");
			}
			try {
				command = commandList.get(i);
				// Each single quote becomes \' so the command stays inside the quoted first
				// argument of the execute call; for example say 'hi' becomes say \'hi\'.
				command = command.replaceAll("'", "\\\\'");//单引号处理
				String commandOutput = collectService.collect("execute('" + command + "', '#', 60)");
				// \b here is the backspace character, stripped from device output before it is
				// appended.
				commandOutput = commandOutput.replaceAll("\b", "");//去除退格符
				sb.append(commandOutput);
			} catch (Exception exp) {
				LOGGER.error("执行collect脚本异常,脚本为：" + command, exp);
			}
			//进度反馈
			progress = (int) Math.round(10 + (i + 1) * 100 / commandList.size() * 0.7);
		}
		// Output of all commands is concatenated without separators into one file; state becomes
		// COMPLETED only after this write succeeds, and a write error propagates and ends the task
		// as ABORTED.
		File collectResult = new File(taskDir + "//collect-result.txt");
		FileUtils.writeStringToFile(collectResult, sb.toString());
		synchronized (this) { state = TaskState.COMPLETED; }//采集完成
	}

	/**
	 * A false login result is turned into PctoolException so logCollectHandler aborts the task;
	 * initHostName is optional, since a script error from it is only logged.
	 */
	private void login() throws RiipLoginException, PctoolException {
		//读取插件驱动脚本，登录设备
		String driverScript = PluginLoaderUtils.getPluginLoaderExt().getDriver(pluginId).getScript();
		boolean isLogined = collectService.login(driverScript);
		if(!isLogined) {
			throw new PctoolException("设备登录失败，请检查连接信息");
		}
		progress = 10;
		try {
			collectService.eval("initHostName()");
		} catch (RiipScriptException e) {
			LOGGER.error("initHostName not define!", e);
		}
	}

	/**
	 * Runs after logCollectHandler whatever happened; it overwrites endTime, and only for
	 * COMPLETED, ABORTED or CANCELED does it fill the task fields of the result record and write
	 * task-result.xml. A write error is logged and the state is kept. Progress is set to 100 in
	 * every case.
	 */
	public void resultHandler() {
		//结果结束时间
		endTime = new Date();
		//获取采集结果数据
		if (state == TaskState.COMPLETED || state == TaskState.ABORTED || state == TaskState.CANCELED) {//任务已结束，记录任务结果
			logCollectTaskResult.setTaskId(taskId);
			logCollectTaskResult.setTaskPackageId(taskPackageId);
			logCollectTaskResult.setTaskCreatedDate(beginTime);
			logCollectTaskResult.setTaskEndState(state.getText());
			logCollectTaskResult.setTaskAbortReason(abortReason);
			logCollectTaskResult.setTaskElapsedSeconds(getElapsedSeconds());
			//保存采集结果
			try {
				File outputFile = new File(taskDir + "/task-result.xml");
				TaskResult.toXmlFile(logCollectTaskResult, outputFile);
			} catch (Exception exp) {
				LOGGER.error("保存日志采集任务结果失败" + exp);
			}
		}
		progress = 100;//设置进度
	}

	/**
	 * With no stream set nothing is attached, so setDebugOutput must be called before run; the
	 * listener writes each received string's bytes in the platform default charset.
	 */
	private void debugOutput() {
		if(debugOutput == null) {//未设置默认不输出
			return;
		} else {
			collectService.addStringReceivedListener(new StringReceivedListener() {
				public void handle(StringReceivedEvent event) {
					String result = event.getResult();
					try {
						debugOutput.write(result.getBytes());
					} catch (IOException e) {
						LOGGER.error("在控制台打印出采集到的文本抛出异常：", e);
					}
				}

			});
		}
	}
	/**
	 * 设置调试
	 * @param debugOutput
	 */
	public void setDebugOutput(RiipDebugOutputStream debugOutput) {
		this.debugOutput = debugOutput;
	}
	public RiipDebugOutputStream getDebugOutput() {
		return debugOutput;
	}
	
	public String getTaskId() {
		return taskId;
	}

	public File getTaskDir() {
		return taskDir;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public TaskState getState() {
		return state;
	}

	public void setState(TaskState state) {
		this.state = state;
	}

	public String getTaskPackageId() {
		return taskPackageId;
	}

	public void setTaskPackageId(String taskPackageId) {
		this.taskPackageId = taskPackageId;
	}

	/**
	 * A null reason is reported as an empty string.
	 */
	public String getAbortReason() {
		return abortReason == null ? "" : abortReason;
	}

	

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public CollectService getCollectService() {
		return collectService;
	}

	public void setCollectService(CollectService collectService) {
		this.collectService = collectService;
	}


	public List<String> getCommandList() {
		return commandList;
	}

	public void setCommandList(List<String> commandList) {
		this.commandList = commandList;
	}

	public TaskResult getLogCollectTaskResult() {
		return logCollectTaskResult;
	}

	public void setLogCollectTaskResult(TaskResult logCollectTaskResult) {
		this.logCollectTaskResult = logCollectTaskResult;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public TaskOptions getTaskOptions() {
		return taskOptions;
	}

	public void setTaskOptions(TaskOptions taskOptions) {
		this.taskOptions = taskOptions;
	}

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskDir(File taskDir) {
        this.taskDir = taskDir;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

	
	
}
