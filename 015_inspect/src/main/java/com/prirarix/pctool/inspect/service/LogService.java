/*
 * Turns a completed inspection task folder into a plain-text local log and records that log's path
 * in log-result.xml. It also checks whether a task package's completed tasks all have such logs,
 * and gathers the three result XMLs of a task for upload. createLog reads task-result.xml and goes
 * on only when the end state is completed. It then reads rule-result.xml, which is optional, and
 * collect-result.xml, and builds a log name under the package's logs folder. It writes the
 * collected command output followed by a header and the non-OK rule rows. Finally it creates or
 * patches log-result.xml.
 */
package com.prirarix.pctool.inspect.service;

import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.inspect.Activator;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.inspect.dto.upload.LogResult;
import com.prirarix.pctool.inspect.dto.upload.LogUploadDataDto;
import com.prirarix.pctool.inspect.util.CrtLogUtils;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地日志生成与解析服务类
 */
@Creatable
public class LogService {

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
     * 创建巡检生成的本地日志记录，并把本地日志记录路径和相关巡检信息写入log-result.xml文件中
     *
     * @param taskDirPath 任务文件夹
     * @return 日志创建是否成功（任务状态非完成则返回false）
     * @throws Exception
     */
    public boolean createLog(String taskDirPath) throws Exception {
        // 任务结果，链接xml文件路径
        File taskResultFile = new File(taskDirPath + "/task-result.xml");
        // task-result.xml is required; any exception from reading it is not caught here and
        // propagates out of createLog.
        TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
        // 任务结果，状态不为完成，则不生成日志
        if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
            // A task that did not complete returns false before any other file is read or written,
            // so no log or log-result.xml is produced for it.
            return false;
        }
        // 规则结果，链接xml文件路径
        File ruleResultFile = new File(taskDirPath + "/rule-result.xml");
        // rule-result.xml is optional; when it is absent, a newly constructed summary stands in
        // for it when the inspection section is built.
        RuleResultSummary ruleResultSummary = new RuleResultSummary();
        if (ruleResultFile.exists()) {
            ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile);
        }
        // 采集结果，链接xml文件路径
        File collectResultFile = new File(taskDirPath + "/collect-result.xml");
        // Apart from the special "splitter" key, each entry maps a collected command to its output
        // text and becomes one command block in the log.
        Map<String, String> collectResultMap = CrtLogUtils.readAsMap(collectResultFile);

        // 根据客户id获取客户对象，不存在则使用空客户对象
        Customer customer = customerService.selectByPrimaryKey(taskResult.getCustomerId());
        // A blank Customer replaces a missing one so that the log name and header can still call
        // its getters; its fields then print as whatever those getters return.
        if (customer == null) {
            customer = new Customer();
        }
        // 用户对象
        User user = userService.getLoginUser();

        // 根据信息生成日志名
        String logName = createLogName(customer, taskResult, user, taskDirPath);

        // The log body is the splitter line, then one block per command, then the header and rule
        // table from createInspectionResult.
        StringBuilder sb = new StringBuilder();
        // 日志的采集结果部分
        // 从采集结果集合中取分隔符splitter，如果没有则默认使用!--cmd分隔符
        String splitter = collectResultMap.getOrDefault("splitter", "!--cmd").trim();
        sb.append("splitter:" + splitter + "\r\n");
        // The splitter entry is removed so it is not written as a command block; the same trimmed
        // map is later passed to collectLogResult without it.
        collectResultMap.remove("splitter");
        for (Map.Entry<String, String> entry : collectResultMap.entrySet()) {
            // 拼接分隔符，采集命令
            sb.append(splitter + " " + entry.getKey());
            // 替换采集结果换行符号
            sb.append(entry.getValue().replaceAll("\n", "\r\n"));
        }
        // taskResult中的检查项信息
        String inspectionResult = createInspectionResult(customer, taskResult, user, ruleResultSummary);
        // The inspection section always comes after every command block.
        sb.append(inspectionResult);
        // 生成本地日志文件
        createLogFile(sb.toString(), logName);
        // 日志结果，链接xml文件路径
        File logResultFile = new File(taskDirPath + "/log-result.xml");
        // log-result存在，则仅在日志路径无效时更新日志路径
        if (logResultFile.exists()) {
            // When log-result.xml already exists, only clientLogPath is changed, and only if it is
            // blank or points to a missing file. Every other field, appVersion included, is kept,
            // and the method still returns true.
            LogResult logResult = LogResult.fromXmlFile(logResultFile);
            // The File is built only for a non-blank path, so a null path never reaches the
            // constructor.
            File logFile = StringUtils.isBlank(logResult.getClientLogPath()) ? null : new File(logResult.getClientLogPath());
            // The || short-circuits, so logFile.exists() is only evaluated when logFile was built
            // from a non-blank path.
            if (StringUtils.isBlank(logResult.getClientLogPath()) || !logFile.exists()) {
                logResult.setClientLogPath(logName);
                LogResult.toXmlFile(logResult, logResultFile);
            }
            return true;
        }
        // A fresh log-result is built from the task result, the collected map (splitter already
        // removed), the rule summary and the customer, then completed with the log path and app
        // version.
        LogResult logResult = logResultService.collectLogResult(taskResult, collectResultMap, ruleResultSummary, customer);

        logResult.setClientLogPath(logName);
        // appVersion
        String appVersion = Activator.getContext().getBundle().getVersion().toString();
        logResult.setAppVersion(appVersion);
        LogResult.toXmlFile(logResult, logResultFile);
        return true;
    }

    /**
     * 检查任务巡检包中已完成的任务是否都已生成本地日志
     *
     * @param taskPackageId 任务巡检包id
     * @return 存在已完成但缺少日志的任务则返回false
     */
    public boolean checkHasLog(String taskPackageId) {
        // 任务巡检包id获取任务文件夹
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId);
        // The package layout is <packages>/<id>/tasks/<taskDir>, and the logs sit beside tasks as
        // <id>/logs.
        File tasksDir = new File(packageDir + "/" + "tasks");
        // Counts completed tasks whose log-result.xml names a log file that exists.
        int avaliableCount = 0;
        // listFiles returns null when the tasks folder is absent, which is treated as no tasks.
        File[] taskDirs = tasksDir.listFiles();
        if (taskDirs == null) {
            taskDirs = new File[0];
        }
        // The loop returns false at the first completed task that has no log-result.xml or whose
        // clientLogPath is blank or missing. Tasks whose XML cannot be read are logged and
        // skipped, so they neither count nor fail the check.
        for (File taskDirPath : taskDirs) {
            try {
                File taskResultFile = new File(taskDirPath + "/task-result.xml");
                TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
                // 任务结果状态是否为完成
                if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
                    continue;
                }
                // 日志结果
                File logResultFile = new File(taskDirPath + "/log-result.xml");
                if (!logResultFile.exists()) {
                    return false;
                }
                LogResult logResult = LogResult.fromXmlFile(logResultFile);
                if (StringUtils.isBlank(logResult.getClientLogPath()) || !(new File(logResult.getClientLogPath()).exists())) {
                    return false;
                }
                avaliableCount++;
            } catch (JAXBException | IOException e) {
                LOGGER.error("读取xml错误！", e);
            }
        }
        // Zero also covers a package with no task folders or no completed tasks. In that case the
        // logs folder is created, including parents; a failure there is only logged and the result
        // is still true.
        if (avaliableCount == 0) {
            // 没有可用日志时创建logs文件夹
            try {
                FileUtils.forceMkdir(new File(packageDir + "//logs"));
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
        return true;
    }

    /**
     * Returns null for a task that did not complete, so callers must handle null. Unlike
     * createLog, this reads rule-result.xml and log-result.xml without checking that they exist
     * first.
     */
    public LogUploadDataDto getUploadData(String taskDirPath) throws JAXBException, IOException {

        // 任务结果，链接xml文件路径
        File taskResultFile = new File(taskDirPath + "/task-result.xml");
        TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
        // 任务结果，状态不为完成，则不返回上传数据
        if (!taskResult.getTaskEndState().equals(TaskState.COMPLETED.getText())) {
            return null;
        }

        LogUploadDataDto logUploadData = new LogUploadDataDto();

        // 规则结果，链接xml文件路径
        File ruleResultFile = new File(taskDirPath + "/rule-result.xml");
        RuleResultSummary ruleResultSummary = new RuleResultSummary();
        ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile);
        // 日志结果，链接xml文件路径
        File logResultFile = new File(taskDirPath + "/log-result.xml");
        LogResult logResult = new LogResult();

        logResult = LogResult.fromXmlFile(logResultFile);

        logUploadData.setInspectData(logResult);
        // 规则结果
        logUploadData.setRuleResultSummary(ruleResultSummary);
        // 任务结果
        logUploadData.setTaskResult(taskResult);
        return logUploadData;
    }

    /**
     * 创建日志文件，文件已存在则不覆盖
     *
     * @param log
     * @param logName
     * @throws IOException
     */
    public void createLogFile(String log, String logName) throws IOException {
        // An existing file is never overwritten, so a second createLog for the same name keeps the
        // first log text. FileUtils.write uses the platform default charset here.
        File logfile = new File(logName);
        if (!logfile.exists()) {
            FileUtils.write(logfile, log);
        }
    }


    /**
     * 生成检查结果日志
     *
     * @param customer         客户对象
     * @param taskResult       任务结果对象
     * @param user             用户对象
     * @param ruleResultSummary 规则结果对象
     * @return 生成的日志字符串
     */
    private String createInspectionResult(Customer customer, TaskResult taskResult, User user, RuleResultSummary ruleResultSummary) {
        StringBuilder sb = new StringBuilder();

        // 生成taskResult的头部基础信息
        String logInfo = createLogInfo(customer, taskResult, user);

        sb.append(logInfo);
        // The column line has eight semicolon-separated fields. For example, a non-OK rule R1 with
        // deduction 5 gives "R1;<level>;<category>;<description>;<suggestion>;;;5", where the two
        // empty fields are details and basis.
        sb.append("【规则编号】;【风险级别】;【风险类别】;【问题描述】;【处理建议】;【具体信息】;【判断依据】;【扣除分数】\r\n");
        for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
            // 非正常项写入日志
            if (!ruleResult.getRuleResultType().equals(RuleResultType.OK)) {
                sb.append(ruleResult.getRuleId() + ";");
                sb.append(ruleResult.getRuleResultType().getText() + ";");
                sb.append(ruleResult.getRuleType().getText() + ";");
                sb.append(ruleResult.getDescription() + ";");
                sb.append(ruleResult.getSuggestion() + ";");
                sb.append(";;");// 具体信息，判断依据
                sb.append(ruleResult.getScoreDeduction() + "\r\n");
            }
        }
        sb.append("---------------------------------------------------------------------------------------------------\r\n");
        return sb.toString();
    }

    /**
     * 生成日志中的头部基础信息
     *
     * @param customer   客户信息
     * @param taskResult 任务结果
     * @param user       用户信息
     * @return 生成的基础信息字符串
     */
    public String createLogInfo(Customer customer, TaskResult taskResult, User user) {
        StringBuilder sb = new StringBuilder();
        // Any null field is concatenated as the text "null". The PC hardware code is always left
        // empty and the source is always the device.
        String pctoolVersion = Activator.getContext().getBundle().getVersion().toString();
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
        sb.append("设备名称：" + taskResult.getDeviceName() + "\r\n");
        sb.append("IP地址：" + taskResult.getDeviceIp() + "\r\n");
        sb.append("设备类型：" + taskResult.getDeviceType() + "\r\n");
        sb.append("设备型号：" + taskResult.getDeviceModel() + "\r\n");
        sb.append("序列号：" + taskResult.getSerialNumber() + "\r\n");
        sb.append("硬件版本：" + taskResult.getHardwareVersion() + "\r\n");
        sb.append("软件版本：" + taskResult.getSoftwareVersion() + "\r\n");
        sb.append("规则模板：" + taskResult.getAppPluginId() + "\r\n");
        sb.append("所属区域：" + taskResult.getDeviceRegion() + "\r\n");
        sb.append("PCTOOL软件版本：" + pctoolVersion + "\r\n");
        sb.append("PC硬件码：\r\n");
        sb.append("产生来源：设备\r\n");
        sb.append("问题项数：" + taskResult.getRuleResultProblemItemsCount() + "\r\n");
        sb.append("风险项数：" + taskResult.getRuleResultRiskItemsCount() + "\r\n");
        sb.append("待确认项数：" + taskResult.getRuleResultToBeComfiredItemsCount() + "\r\n");
        sb.append("正常项数：" + taskResult.getRuleResultOkItemsCount() + "\r\n");
        sb.append("得分：" + taskResult.getRuleResultScore() + "\r\n");
        // The pattern puts two spaces between the date and the time and uses a 24-hour clock.
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
        String dfString = df.format(taskResult.getTaskCreatedDate());
        sb.append("执行时间：" + dfString + "\r\n");
        sb.append("---------------------------------------------------------------------------------------------------\r\n");
        return sb.toString();
    }

    /**
     * 创建日志文件名
     *
     * @param customer    客户信息
     * @param taskResult  任务结果信息
     * @param user        用户信息
     * @param taskDirPath 任务文件夹路径
     * @return 生成的日志文件名
     */
    public String createLogName(Customer customer, TaskResult taskResult, User user, String taskDirPath) {
        // 取出包路径
        String logsPath = new File(taskDirPath).getParentFile().getParentFile() + "/logs";
        // 根据相关信息生成日志名
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
        String dateDetailString = formatter.format(taskResult.getTaskCreatedDate());
        // Placeholders are filled in order. Only a null mobile phone is swapped for an empty
        // string; the other values are passed as they are. The minute-level time format contains
        // no colon.
        String logName = StringUtilsExt.format("R_终端({})_IP({})_设备名({})_时间({})_分数({})_省区({})_姓名({})_电话({})_{}",
                customer.getName(), taskResult.getDeviceIp(), taskResult.getDeviceName(), dateDetailString, taskResult.getRuleResultScore(), customer.getProvince(), user.getUserName(), (user.getMobilephone() == null ? "" : user.getMobilephone()), taskResult.getTaskId());
        // Replaces / : * ? " < > | and \ with "_", so an IP such as "fe80::1" becomes "fe80__1".
        // This runs before logsPath is prefixed, so the folder's own separators are kept.
        logName = logName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
        logName = logsPath + "/" + logName + ".txt";
        return logName;
    }
}
