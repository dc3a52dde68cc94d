/*
 * Writes the text log for an inspection task and checks whether a task package's logs are present.
 * createLog reads the task's task-result.xml and collect-result.xml, puts the collected log text
 * first and then a header from createLogInfo built from the stored customer, the logged-in user
 * and the device fields, and saves it under a name from createLogName in the package's logs
 * folder. checkHasLog reads log-result.xml in each task directory, and getUploadData wraps a
 * completed task's result for upload. createLog, checkHasLog and getUploadData each skip a task
 * whose end state is not COMPLETED.
 */
package com.prirarix.pctool.toolkit.medical.service;

import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.inspect.dto.upload.LogResult;
import com.prirarix.pctool.inspect.dto.upload.LogUploadDataDto;
import com.prirarix.pctool.inspect.service.UploadDataService;
import com.prirarix.pctool.toolkit.medical.Activator;
import com.prirarix.pctool.toolkit.medical.domain.LogDomain;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.util.XmlUtils;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built and filled by the Eclipse e4 injector; the service fields below are set by field
 * injection, so they stay null if the class is created with new.
 */
@Creatable
public class LogService {
    /**
     * 日志.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogService.class);
    @Inject
    private UserService userService;
    @Inject
    private CustomerService customerService;
    @Inject
    private DeviceService deviceService;
    @Inject
    private UploadDataService logResultService;

    /**
     * Builds the device log from collect-result.xml followed by the customer, user and device
     * header, and writes it into the package logs folder.
     */
    public boolean createLog(String taskDirPath) throws Exception {
        // Returns false for an unfinished task, so no file is written. The state is compared by
        // its text, so a null end state would throw here.
        File taskResultFile = new File(taskDirPath + "/task-result.xml");
        TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
        if(!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        File collectResultFile = new File(taskDirPath + "/collect-result.xml");
        // The "\b" literal is the backspace character. It is replaced by a space before parsing
        // because XML 1.0 does not allow that control character in a document.
        String logText = FileUtils.readFileToString(collectResultFile).replaceAll("\b", " ");

        LogDomain logDomain = (LogDomain) XmlUtils.xmlStringToJava(logText, LogDomain.class);
        sb.append(logDomain.getLogText());
        // An unknown customer id gives null, so an empty Customer is used and the header and name
        // builders still get an object to read.
        Customer customer = customerService.selectByPrimaryKey(taskResult.getCustomerId());
        if (customer == null) {
            customer = new Customer();
        }
        User user = userService.getLoginUserOrDefault();

        String logName = createLogName(customer, taskResult, user, taskDirPath);
        String logInfo = createLogInfo(customer, taskResult, user);
        sb.append(logInfo);
        // The log text comes before the header. createLogFile skips the write when a file with
        // this name already exists, so running again for the same task keeps the first log.
        createLogFile(sb.toString(), logName);
        File logResultFile = new File(taskDirPath + "/log-result.xml");
        if (logResultFile.exists()) {
            return true;
        } else {
            return true;
        }
    }

    public boolean checkHasLog(String taskPackageId){
    	File packageDir = MedicalPathUtils.getTasksPackageDir(taskPackageId);
		File tasksDir = MedicalPathUtils.getTasksDir(taskPackageId);
		// Counts completed tasks whose client log file is named and present on disk.
		int avaliableCount = 0;
		// Walks every task directory of the package. A completed task with no log-result.xml, or
		// whose client log path is blank or missing on disk, makes the whole check false at once.
		// Tasks whose XML cannot be read are logged and skipped.
		// listFiles returns null when the tasks folder is absent, which is treated as no tasks.
		File[] taskDirs = tasksDir.listFiles();
		for(File taskDirPath : taskDirs == null ? new File[0] : taskDirs){
			try{
				File taskResultFile = new File(taskDirPath + "/task-result.xml");
				TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
				if(!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
		            continue;
		        }
				
				File logResultFile = new File(taskDirPath + "/log-result.xml");
				if(!logResultFile.exists()){
					//如果日志文件不存在，说明无法判定，返回日志文件可能没生成的状态
					return false;
				}
				LogResult logResult = LogResult.fromXmlFile(logResultFile);
				if(!StringUtils.isBlank(logResult.getClientLogPath()) 
						&& new File(logResult.getClientLogPath()).exists()){
					avaliableCount ++ ;
				}else{
					// 本地日志文件不存在，日志可能没生成
					return false;
				}
			}catch (JAXBException | IOException e) {
				LOGGER.error("读取xml错误！",e);
	        }
		}
		// Reaching here means no completed task failed the check. When none qualified, because
		// there were no completed tasks or every XML was unreadable, the package logs folder that
		// createLogName targets is created, and true is still returned.
		if(avaliableCount == 0){
			try {
				// forceMkdir also creates missing parent folders and does nothing if the folder
				// already exists.
				FileUtils.forceMkdir(new File(packageDir + "//logs"));
			} catch (IOException e) {
				//不做抛出处理
				LOGGER.error("",e);
				
			}
		}
		return true;
    }
    
    /**
     * 获取上传日志数据，如果任务未完成则返回空
     * 
     * @param taskDirPath
     * @return
     * @throws JAXBException
     */
    public LogUploadDataDto getUploadData(String taskDirPath) throws JAXBException, IOException {
        File taskResultFile = new File(taskDirPath + "/task-result.xml");
        TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
        // A null return tells the caller there is nothing to upload for this task.
        if(!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
            return null;
        }
        LogUploadDataDto logUploadData = new LogUploadDataDto();
        // Only the task result is set on the upload object.
        logUploadData.setTaskResult(taskResult);
        return logUploadData;
    }

    /**
     * Writes only when no file exists at logName. The commons-io write used here creates missing
     * parent folders and uses the platform default charset.
     */
    public void createLogFile(String log, String logName) throws IOException {
        File logfile = new File(logName);
        if (!logfile.exists()) {
            FileUtils.write(logfile, log);
        }
    }

    /**
     * Builds a semicolon-separated report: the shared header, a column line, one row for each rule
     * whose result is not OK, then a separator. The 具体信息 and 判断依据 columns are left empty, so a row
     * reads like R1;risk text;type text;description;advice;;;5.
     */
    private String createInspectionResult(Customer customer, TaskResult taskResult, User user, RuleResultSummary ruleResultSummary) {
        StringBuilder sb = new StringBuilder();
        String logInfo = createLogInfo(customer, taskResult, user);
        sb.append(logInfo);
        sb.append("【规则编号】;【风险级别】;【风险类别】;【问题描述】;【处理建议】;【具体信息】;【判断依据】;【扣除分数】\r\n");
        for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
            if (!ruleResult.getRuleResultType().equals(RuleResultType.OK)) {
                // 【规则编号】;【风险级别】;【风险类别】;【问题描述】;【处理建议】;【具体信息】;【判断依据】;【扣除分数】
                sb.append(ruleResult.getRuleId() + ";" + ruleResult.getRuleResultType().getText() + ";" + ruleResult.getRuleType().getText() + ";"
                        + ruleResult.getDescription() + ";" + ruleResult.getSuggestion() + ";" + ";" + ";" + ruleResult.getScoreDeduction() + "\r\n");
            }
        }
        sb.append("---------------------------------------------------------------------------------------------------\r\n");
        return sb.toString();
    }

    public String createLogInfo(Customer customer, TaskResult taskResult, User user) {
        StringBuilder sb = new StringBuilder();
        // The version of the bundle the Activator was started with, printed as PCTOOL软件版本.
        String pctoolVersion = Activator.getContext().getBundle().getVersion().toString();
        // Every line ends in CRLF. String concatenation prints a null field as the word null.
        sb.append("\r\npctool append patrol result\r\n");
        sb.append("---------------------------------------------------------------------------------------------------\r\n");
        sb.append("客户名称：" + customer.getName() + "\r\n");
        sb.append("客户类型：" + customer.getType() + "\r\n");
        sb.append("客户联系人：" + customer.getContactPerson() + "\r\n");
        sb.append("联系人电话：" + customer.getContactPersonPhone() + "\r\n");
        sb.append("联系人角色：" + customer.getContactPersonRole() + "\r\n");
        sb.append("省市：" + customer.getProvince() + "\r\n");
        sb.append("姓名：" + user.getUserName() + "\r\n");
        sb.append("用户名：" + user.getAccount() + "\r\n");
        sb.append("手机号：" + user.getMobilephone() + "\r\n");
        sb.append("邮箱：" + user.getEmail() + "\r\n");
        sb.append("设备名称：" + taskResult.getDeviceName() + "\r\n" );
        sb.append("IP地址：" + taskResult.getDeviceIp() + "\r\n");
        sb.append("设备类型：" + taskResult.getDeviceType() + "\r\n");
        sb.append("设备型号：" + taskResult.getDeviceModel() + "\r\n");
        sb.append("序列号：" + taskResult.getSerialNumber() + "\r\n");
        sb.append("硬件版本：" + taskResult.getHardwareVersion() + "\r\n");
        sb.append("软件版本：" + taskResult.getSoftwareVersion() + "\r\n");
        sb.append("规则模板：" + taskResult.getAppPluginId() + "\r\n");
        sb.append("所属区域：" + taskResult.getDeviceRegion() + "\r\n");
        sb.append("PCTOOL软件版本：" + pctoolVersion + "\r\n");
        // PC硬件码 is written with no value, and the source line is always 设备.
        sb.append("PC硬件码：" + "\r\n");
        sb.append("产生来源：" + "设备" + "\r\n");
        sb.append("问题项数：" + taskResult.getRuleResultProblemItemsCount() + "\r\n");
        sb.append("风险项数：" + taskResult.getRuleResultRiskItemsCount() + "\r\n");
        sb.append("待确认项数：" + taskResult.getRuleResultToBeComfiredItemsCount() + "\r\n");
        sb.append("正常项数：" + taskResult.getRuleResultOkItemsCount() + "\r\n");

        sb.append("得分：" + taskResult.getRuleResultScore() + "\r\n");

        // A new SimpleDateFormat is made on each call because the class is not thread-safe. A null
        // creation date throws here.
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
        String dfString = df.format(taskResult.getTaskCreatedDate());
        sb.append("执行时间：" + dfString + "\r\n");
        sb.append("---------------------------------------------------------------------------------------------------\r\n");

        return sb.toString();
    }

    public String createLogName(Customer customer, TaskResult taskResult, User user, String taskDirPath) {
        // The task directory sits two levels below the package folder, so its grandparent plus
        // "/logs" is the package's logs folder, the same folder checkHasLog creates.
        String logsPath = new File(taskDirPath).getParentFile().getParentFile() + "/logs";// logs位于package文件夹下
        // Minute precision with no colons: year, month and day, a dash, then hour and minute,
        // which keeps the time part legal in a file name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
        String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());

        // Nine values fill the nine {} placeholders in order. A null mobile number becomes an
        // empty string instead of the word null.
        String logName = StringUtilsExt.format("R_终端({})_IP({})_设备名({})_时间({})_分数({})_省区({})_姓名({})_电话({})_{}", customer.getName(),
                taskResult.getDeviceIp(), taskResult.getDeviceName(), dateDetailString, taskResult.getRuleResultScore(), customer.getProvince(),
                user.getUserName(), user.getMobilephone() == null ? "" : user.getMobilephone(), taskResult.getTaskId());
        // Replaces / \ : * ? " < > | with underscores, since Windows forbids these characters in
        // file names, so a device name a/b becomes a_b. This runs before logsPath is joined, so
        // the real path separators are kept.
        logName = logName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
        logName = logsPath + "/" + logName + ".txt";
        return logName;
    }

}
