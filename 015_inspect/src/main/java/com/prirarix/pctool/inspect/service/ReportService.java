/*
 * Turns inspection results stored as task-result.xml and rule-result.xml files into Word reports
 * by filling FreeMarker templates. Each report method parses the XML with TaskResult.fromXmlFile
 * and RuleResultSummary.fromXmlFile, builds a map of values and lists keyed by the names the
 * template looks up, and only then opens the output file and runs template.process.
 * gernerateReport covers one device. gernerateSummaryReport walks the entries of a directory and
 * nests one map per device under overall totals. The two ByH3C methods instead merge results
 * across devices by rule name. generateFileName builds a matching file name from the task data and
 * the logged-in user's email.
 */
package com.prirarix.pctool.inspect.service;

import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.inspect.dto.report.H3cRule;
import com.prirarix.pctool.inspect.dto.report.H3cRuleResult;
import com.prirarix.pctool.inspect.dto.report.H3cRuleResultInfo;
import com.prirarix.pctool.inspect.dto.report.ReportItemVo;
import com.prirarix.pctool.inspect.util.FreemarkerTemplateUtil;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.crt.template.plugin.domain.enums.RuleType;

import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class ReportService  {

    /**
     * Each report method logs a failure here with an empty message and the stack trace, then
     * rethrows it to its caller.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

    /**
     * Supplies the logged-in user whose email becomes part of the generated file name; the report
     * methods do not touch it.
     */
    @Inject
    private UserService userService;

    private String taskPackageId;

    /**
     * Pattern for the inspection time inside file names: year, month and day separated by dots,
     * then a dash, then hour, minute, second and milliseconds separated by dots. The result holds
     * no colon or slash, so it passes unchanged through the character replacement in
     * generateFileName. The instance is shared by every call on this object.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");

    /**
     * Builds the report file name from the parsed task. The parts are customer, device name,
     * device IP, a fixed report-type label, the login email, the formatted task creation time and
     * the task ID, each in parentheses except the ID, and the name ends in .doc. The task XML is
     * parsed here on its own, so a parse error reaches the caller as the declared Exception
     * without being logged.
     */
    public String generateFileName(File taskResultXml) throws Exception {
        TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml);
        // Requires a logged-in user; if getLoginUser returns null, this line throws
        // NullPointerException.
        String email = userService.getLoginUser().getEmail();
        String customerName = taskResult.getCustomerName();// 客户名称

        // 客户_设备_IP_报告类型_邮件_巡检时间_任务ID
        String fileName = String.format("客户(%s)_设备(%s)_IP(%s)_网络优化报告_邮件(%s)_巡检时间(%s)_%s" + ".doc", customerName,
                taskResult.getDeviceName(), taskResult.getDeviceIp(), email,
                dateFormat.format(taskResult.getTaskCreatedDate()), taskResult.getTaskId());
        // 替换掉特殊字符（替换为“_”）
        fileName = fileName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
        return fileName;
    }

    /**
     * 根据xml文件生成doc文件
     * @param taskResultXml 任务xml文件
     * @param ruleResultXml 规则xml文件
     * @param docFile 生成的word文件
     * @throws Exception
     */
    public void gernerateReport(File taskResultXml, File ruleResultXml, File docFile) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // Declared outside the try so the finally block can close it. It stays null until every
        // input has been parsed, so a failure while reading XML leaves docFile untouched.
        Writer out = null;
        try {
            // 获取模板
            Template template = FreemarkerTemplateUtil.getTemplate("report-template.ftl");

            // 解析xml文件
            TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml); // task_result
            // Both XML files are parsed before anything is written; an unreadable or malformed
            // file throws here and is logged and rethrown by the catch below.
            RuleResultSummary ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultXml); // rule_result

            // 设置基础数据
            map.put("deviceType", taskResult.getDeviceType());
            // Text that comes from the device or rule data goes through escapeXml, which turns
            // characters such as &, < and quotes into entities before the template inserts them.
            // deviceType, the score and the counts are put in as they are.
            map.put("deviceName", StringEscapeUtils.escapeXml(taskResult.getDeviceName()));
            // The report date in Chinese year-month-day form, built from the task creation time
            // and stored under the key year even though it holds the full date. A new formatter is
            // made per call, apart from the shared dateFormat field.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
            map.put("year", sdf.format(taskResult.getTaskCreatedDate()));

            // 设置巡检结果列表
            List<ReportItemVo> normalList = new ArrayList<>();
            // There is one list per result type; each rule lands in at most one of them according
            // to its RuleResultType, and the template receives them as normalList, riskList,
            // questionList and confirmList.
            List<ReportItemVo> riskList = new ArrayList<>();
            List<ReportItemVo> questionList = new ArrayList<>();
            List<ReportItemVo> confirmList = new ArrayList<>();

            // 遍历生成
            for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                // A fresh ReportItemVo per rule result. It is filled before the type is checked,
                // so a result whose type is none of the four handled below is built and then
                // dropped from every list.
                ReportItemVo item = new ReportItemVo();
                item.setRuleCode(StringEscapeUtils.escapeXml(ruleResult.getRuleId()));
                item.setName(StringEscapeUtils.escapeXml(ruleResult.getRuleName()));
                // getRuleType().getText() supplies the display text of the rule type; a result
                // without a rule type throws NullPointerException here, which aborts the whole
                // report.
                item.setType(StringEscapeUtils.escapeXml(ruleResult.getRuleType().getText()));
                // The score deduction is copied unescaped as the item's risk score.
                item.setRiskScore(ruleResult.getScoreDeduction());
                // The suggestion is trimmed first so that whitespace around it in the XML does not
                // reach the document, and then escaped; a null suggestion throws
                // NullPointerException and stops the report.
                item.setSuggest(StringEscapeUtils.escapeXml(ruleResult.getSuggestion().trim()));

                /** 规则结果类型 OK/RISK/PROBLEM/TO_BE_CONFIRMED */
                if (ruleResult.getRuleResultType() == RuleResultType.OK) {
                    normalList.add(item);
                } else if (ruleResult.getRuleResultType() == RuleResultType.RISK) {
                    riskList.add(item);
                } else if (ruleResult.getRuleResultType() == RuleResultType.PROBLEM) {
                    questionList.add(item);
                } else if (ruleResult.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                    confirmList.add(item);
                }
            }
            // 统计设备分数
            map.put("score", ruleResultSummary.getScore());
            // 统计规则
            map.put("ruleTotal", ruleResultSummary.getAllItemsCount()); // 设备总巡检规则数
            // ruleTotal and these counts come from the summary's own getters, not from the sizes
            // of the four lists above, so the numbers and the lists are computed separately.
            map.put("normalNumber", ruleResultSummary.getOkItemsCount()); // 正常
            map.put("riskNumber", ruleResultSummary.getRiskItemsCount()); // 风险
            map.put("questionNumber", ruleResultSummary.getProblemItemsCount()); // 问题
            map.put("confirmNumber", ruleResultSummary.getToBeComfiredItemsCount()); // 需要确认

            map.put("normalList", normalList);
            map.put("riskList", riskList);
            map.put("questionList", questionList);
            map.put("confirmList", confirmList);

            // The writer is opened only after the map is complete. Append is false, so an existing
            // docFile is truncated, and the text is encoded as UTF-8 whatever the platform default
            // is.
            out = new OutputStreamWriter(new FileOutputStream(docFile,false), "UTF-8");

            // Renders the template into the file; if rendering fails part way, the file keeps
            // whatever was written before the error.
            template.process(map, out);
        } catch (Exception e) {
            // The error is logged and rethrown to the caller.
            LOGGER.error("", e);
            throw e;
        } finally {
            // Closing the writer flushes the buffered output; without it, the end of the report
            // would not reach the file. out is still null when the failure happened before the
            // writer was opened.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 根据多个巡检任务生成汇总报告
     * @param taskResultXml 任务xml文件
     * @param ruleResultXml 规则xml文件
     * @param docFile 生成的word文件
     * @throws Exception
     */
    public void gernerateSummaryReport(File tasksDir, String taskResultXml, String ruleResultXml, File docFile) throws Exception {
        // Builds one summary for all task folders directly under tasksDir. Each folder with both
        // XML files yields a map with the same keys and escaping as gernerateReport, collected in
        // dataList, while these counters add up the score and the per-type rule counts across
        // those folders.
        int sumScore = 0; // 设备总分数
        int ruleTotalSum = 0; // 设备巡检规则数
        int normalNumberSum = 0; // 正常
        int questionNumberSum = 0; // 问题
        int riskNumberSum = 0; // 风险
        int confirmNumberSum = 0; // 需要确认

        // Holds one map per counted device, in the order listFiles returns the folders, which the
        // File API does not promise to be sorted.
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        // Top-level model for summary-report-template.ftl; the per-device maps are nested under
        // dataList, and the totals sit beside it.
        Map<String, Object> summaryDataMap = new HashMap<String, Object>();
        // Counts only folders that have both XML files; it is the divisor of the average score.
        int deviceCount = 0;

        Writer out = null;
        try {
            // 获取巡检报告模板
            Template template = FreemarkerTemplateUtil.getTemplate("summary-report-template.ftl");
            
            // 根据本次巡检的任务数进行循环遍历，生成（指定目录下）
            File[] files = tasksDir.listFiles();
            // tasksDir must be an existing directory: listFiles returns null otherwise, and this
            // loop throws NullPointerException. Plain files in the directory are visited too, but
            // the XML paths built from them do not exist, so they are skipped.
            for (File taskDir : files) {// 每次循环一个任务
                // Each task folder must hold both task-result.xml and rule-result.xml, or it
                // is skipped.
                File taskResultFile = new File(taskDir + "/task-result.xml");
                File ruleResultFile = new File(taskDir + "/rule-result.xml");
                if(taskResultFile.exists() && ruleResultFile.exists()){
                    deviceCount++;
                    
                    // A new map per device, so each entry in dataList keeps its own values.
                    Map<String, Object> map = new HashMap<String, Object>();
                    
                    // 解析xml文件
                    TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile); // task_result
                    // A malformed XML file in any one folder throws here and aborts the whole
                    // summary; nothing is written to docFile in that case.
                    RuleResultSummary ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile); // rule_result
    
                    // 设置基础数据
                    map.put("deviceType", taskResult.getDeviceType());
                    map.put("deviceName", StringEscapeUtils.escapeXml(taskResult.getDeviceName()));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                    map.put("year", sdf.format(taskResult.getTaskCreatedDate()));
    
                    // 设置巡检结果列表
                    List<ReportItemVo> normalList = new ArrayList<>();
                    List<ReportItemVo> riskList = new ArrayList<>();
                    List<ReportItemVo> questionList = new ArrayList<>();
                    List<ReportItemVo> confirmList = new ArrayList<>();
    
                    // 遍历生成
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        ReportItemVo item = new ReportItemVo();
                        item.setRuleCode(StringEscapeUtils.escapeXml(ruleResult.getRuleId()));
                        item.setName(StringEscapeUtils.escapeXml(ruleResult.getRuleName()));
                        item.setType(StringEscapeUtils.escapeXml(ruleResult.getRuleType().getText()));
                        item.setRiskScore(ruleResult.getScoreDeduction());
                        // Items are built the same way as in gernerateReport: the suggestion is
                        // trimmed and escaped, and a null suggestion or rule type stops the
                        // summary.
                        item.setSuggest(StringEscapeUtils.escapeXml(ruleResult.getSuggestion().trim()));
    
                        /** 规则结果类型 OK/RISK/PROBLEM/TO_BE_CONFIRMED */
                        if (ruleResult.getRuleResultType() == RuleResultType.OK) {
                            normalList.add(item);
                        } else if (ruleResult.getRuleResultType() == RuleResultType.RISK) {
                            riskList.add(item);
                        } else if (ruleResult.getRuleResultType() == RuleResultType.PROBLEM) {
                            questionList.add(item);
                        } else if (ruleResult.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                            confirmList.add(item);
                        }
                    }
                    // 统计设备分数
                    map.put("score", ruleResultSummary.getScore());
                    // 统计规则
                    map.put("ruleTotal", ruleResultSummary.getAllItemsCount()); // 设备总巡检规则数
                    map.put("normalNumber", ruleResultSummary.getOkItemsCount()); // 正常
                    map.put("riskNumber", ruleResultSummary.getRiskItemsCount()); // 风险
                    map.put("questionNumber", ruleResultSummary.getProblemItemsCount()); // 问题
                    map.put("confirmNumber", ruleResultSummary.getToBeComfiredItemsCount()); // 需要确认
    
                    map.put("normalList", normalList);
                    map.put("riskList", riskList);
                    map.put("questionList", questionList);
                    map.put("confirmList", confirmList);
                    
                    // 汇总数值
                    sumScore += ruleResultSummary.getScore();
                    // Only the score and the four per-type counts are summed. The per-device
                    // ruleTotal from getAllItemsCount is shown for each device but is not added to
                    // any total.
                    normalNumberSum += ruleResultSummary.getOkItemsCount(); // 正常
                    questionNumberSum += ruleResultSummary.getProblemItemsCount(); // 问题
                    riskNumberSum += ruleResultSummary.getRiskItemsCount(); // 风险
                    confirmNumberSum += ruleResultSummary.getToBeComfiredItemsCount(); // 需要确认
                    // The device map is added only after all its values are set; a folder whose
                    // parsing failed never reaches this point, because the exception leaves the
                    // loop.
                    dataList.add(map);
                }
            }
            // The overall rule count is the sum of the four type totals rather than a sum of
            // getAllItemsCount values. For example, devices with 10+2+1+0 and 8+3+0+1 give 13 + 12
            // = 25.
            ruleTotalSum = normalNumberSum + questionNumberSum + riskNumberSum + confirmNumberSum; // 设备巡检规则数
            // Integer average: scores 90, 85 and 80 give 255 / 3 = 85, while 90 and 85 give 175 /
            // 2 = 87 with the fraction dropped. With no counted device the divisor becomes 1,
            // which avoids ArithmeticException, and the average is 0.
            summaryDataMap.put("scoreAvg", sumScore / ((deviceCount == 0) ? 1 : deviceCount)); // 设备平均分数
            summaryDataMap.put("ruleTotalSum", ruleTotalSum); // 设备巡检规则数
            summaryDataMap.put("normalNumberSum", normalNumberSum); // 正常
            summaryDataMap.put("questionNumberSum", questionNumberSum); // 问题
            summaryDataMap.put("riskNumberSum", riskNumberSum); // 风险
            summaryDataMap.put("confirmNumberSum", confirmNumberSum); // 需要确认
            // dataList may be empty when no folder had both files; the template still receives
            // zero totals.
            summaryDataMap.put("dataList", dataList);

            // As in the single report, the file is opened only after every folder has been parsed,
            // and an existing file is overwritten.
            out = new OutputStreamWriter(new FileOutputStream(docFile,false), "UTF-8");
            template.process(summaryDataMap, out);

        } catch (Exception e) {
            LOGGER.error("", e);
            // As in the single-device report, failures are rethrown to the caller after logging.
            throw e;
        } finally {
            // Closes and flushes the writer after both success and failure; out is still null when
            // parsing failed.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * H3C汇总报告
     * @param tasksDir 任务集合目录
     * @param taskResultXml 任务xml文件
     * @param ruleResultXml 规则xml文件
     * @param docFile 生成word对象文件
     * @throws Exception
     */
    public void gernerateSummaryReportByH3C(File tasksDir, String taskResultXml, String ruleResultXml, File docFile) throws Exception {
        // Merges the results of the task folders under tasksDir into one summary. It produces
        // device counts per product model, and five lists counting how often each rule name was OK
        // in the SOFTWARE_STATUS, HARDWARE_STATUS, RUNNING_STATUS, DEBUG and RELIABILITY types. It
        // also builds a list that groups all other results by rule name, with one entry per
        // occurrence. All state lives in the local collections below, filled folder by folder.
        Writer out = null;
        try {
            // 获取巡检报告模板
            Template template = FreemarkerTemplateUtil.getTemplate("summary-report-template-H3C.ftl");
            // Model for summary-report-template-H3C.ftl. It is filled after the loop, except
            // productmodelMap, which is put in as soon as a device is read.
            Map<String, Object> summaryDataMap = new HashMap<String, Object>();
            // Maps each device model to the number of counted devices with that model, using
            // containsKey and then get plus one. For example, models A, B, A give A=2 and B=1.
            Map<String, Integer> productmodelMap = new HashMap<String, Integer>();

            // Each H3cRule pairs a rule name with the number of OK results seen for it across
            // devices; the list keeps names in the order they were first seen.
            List<H3cRule> softwareStatusRules = new ArrayList<H3cRule>(); // 软件版本
            List<H3cRule> hardwareStatusRules = new ArrayList<H3cRule>(); // 设备状态
            List<H3cRule> runningStatusRules = new ArrayList<H3cRule>(); // 协议检查
            List<H3cRule> debugRules = new ArrayList<H3cRule>(); // 设备调试
            List<H3cRule> reliabilityRules = new ArrayList<H3cRule>(); //硬件稳定性预测

            // One H3cRuleResult per rule name that had any result outside the five OK-counted
            // categories, each holding one H3cRuleResultInfo per occurrence.
            List<H3cRuleResult> H3CruleList = new ArrayList<H3cRuleResult>();
            int deviceCount = 0;

            // 根据本次巡检的任务数进行循环遍历，生成（指定目录下）
            File[] files = tasksDir.listFiles();
            for (File taskDir : files) {// 每次循环一个任务
                deviceCount++;
                File taskResultFile = new File(taskDir + "/task-result.xml");
                File ruleResultFile = new File(taskDir + "/rule-result.xml");
                // Folders missing either file add nothing to the statistics below, yet they are
                // still included in deviceCounts, which counts directory entries.
                if(taskResultFile.exists() && ruleResultFile.exists()){
                    // 解析xml文件
                    TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile); // task_result
                    RuleResultSummary ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile); // rule_result

                    // 统计报告数据
                    if (productmodelMap.containsKey(taskResult.getDeviceModel())) { // 产品型号
                        // The count is read, incremented and stored back as a new Integer. A null
                        // device model is accepted as a HashMap key and counted like any other
                        // model.
                        productmodelMap.put(taskResult.getDeviceModel(),
                                new Integer(productmodelMap.get(taskResult.getDeviceModel()) + 1));
                    } else {
                        productmodelMap.put(taskResult.getDeviceModel(), 1);
                    }
                    // Putting the map again for each device is harmless because it is the same
                    // object; if no folder has both files, the key productmodelMap is never set.
                    summaryDataMap.put("productmodelMap", productmodelMap);

                    // 软件版本检查
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        // Each of the five passes below walks all result items of this device and
                        // keeps only the OK results of one rule type. Together with the grouping
                        // pass, the result list is read six times per device.
                        boolean newRuleName = true;
                        if ((ruleResult.getRuleType() == RuleType.SOFTWARE_STATUS)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            // The isEmpty branch only handles the very first name directly; the
                            // lookup below would add a new entry the same way when no name
                            // matches.
                            if (softwareStatusRules.isEmpty()) {
                                softwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                // A linear search by rule name with equals, where a match
                                // increments the count. For example, if three devices report a
                                // rule named Fan state as OK, the list ends with one entry for it
                                // with count 3; a device reporting the same OK rule twice counts
                                // twice.
                                for (H3cRule h3cRule : softwareStatusRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                    }
                                }
                                // newRuleName stays true only when no existing entry had this
                                // name, so each name appears once in the list.
                                if (newRuleName) {
                                    softwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 设备状态检查
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true; // 某一条规则项初始标记 { normal = true }
                        // Same counting as the software pass, for HARDWARE_STATUS results into
                        // hardwareStatusRules.
                        if ((ruleResult.getRuleType() == RuleType.HARDWARE_STATUS)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (hardwareStatusRules.isEmpty()) { // 第一个设备直接追加
                                hardwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else { // 之后追加先查找是否存在? : 存在->更新数值, 不存在->追加
                                for (H3cRule h3cRule : hardwareStatusRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) { // 存在相同的规则项
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false; // 规则重复:不追加,仅仅更新数值 { normal = false }
                                    }
                                }
                                if (newRuleName) {
                                    hardwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 运行状态(协议检查)
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true;
                        // Same counting, for RUNNING_STATUS results into runningStatusRules.
                        if ((ruleResult.getRuleType() == RuleType.RUNNING_STATUS)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (runningStatusRules.isEmpty()) {
                                runningStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                for (H3cRule h3cRule : runningStatusRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                        }
                                }
                                if (newRuleName) {
                                    runningStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 协议状态(设备调试)
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true;
                        // Same counting, for DEBUG results into debugRules.
                        if ((ruleResult.getRuleType() == RuleType.DEBUG)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (debugRules.isEmpty()) {
                                debugRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                for (H3cRule h3cRule : debugRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                        }
                                }
                                if (newRuleName) {
                                    debugRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 硬件稳定性预测(可靠性)
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true;
                        // Same counting, for RELIABILITY results into reliabilityRules.
                        if ((ruleResult.getRuleType() == RuleType.RELIABILITY)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (reliabilityRules.isEmpty()) {
                                reliabilityRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                for (H3cRule h3cRule : reliabilityRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                        }
                                }
                                if (newRuleName) {
                                    reliabilityRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 汇总规则结果
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        // 已计入上述分类统计的正常规则项不再汇总
                        if ((ruleResult.getRuleResultType() == RuleResultType.OK)
                                && (ruleResult.getRuleType() == RuleType.SOFTWARE_STATUS
                                        || ruleResult.getRuleType() == RuleType.HARDWARE_STATUS
                                        || ruleResult.getRuleType() == RuleType.RUNNING_STATUS
                                        || ruleResult.getRuleType() == RuleType.DEBUG
                                        || ruleResult.getRuleType() == RuleType.RELIABILITY)) {
                            // OK results of the five counted types skip the grouping because they
                            // are already tallied above. OK results of any other rule type, and
                            // every non-OK result, are grouped below.
                            continue;
                        }
                        boolean newRuleName = true;
                        // Looks for an existing group with the same rule name and appends this
                        // device's model, escaped name, IP, software version and result type to
                        // it.
                        for (H3cRuleResult H3CruleResult : H3CruleList) {
                            if (H3CruleResult.getRuleName().equals(ruleResult.getRuleName())) {
                                H3CruleResult.getRuleResultInfos()
                                        .add(new H3cRuleResultInfo(taskResult.getDeviceModel(),
                                                StringEscapeUtils.escapeXml(taskResult.getDeviceName()),
                                                taskResult.getDeviceIp(), taskResult.getSoftwareVersion(),
                                                ruleResult.getRuleResultType()));
                                newRuleName = false;
                            }
                        }
                        // A new rule name starts a group whose description and suggestion come
                        // from this first occurrence; later devices with the same name add only
                        // their device info. For example, a rule at RISK on one device and PROBLEM
                        // on another yields one group with two infos. Description and suggestion
                        // are passed unescaped, unlike the device name.
                        if (newRuleName) {
                            H3CruleList.add(new H3cRuleResult(ruleResult.getRuleName(), ruleResult.getDescription(),
                                    ruleResult.getSuggestion(),
                                    new H3cRuleResultInfo(taskResult.getDeviceModel(),
                                            StringEscapeUtils.escapeXml(taskResult.getDeviceName()),
                                            taskResult.getDeviceIp(), taskResult.getSoftwareVersion(),
                                            ruleResult.getRuleResultType())));
                        }
                    }
                }
            }

            // The five rule lists are handed over as ruleList1 to ruleList5, in the order
            // software, hardware, running, debug, reliability, and the template receives them by
            // these numbered keys.
            summaryDataMap.put("H3CruleResult", H3CruleList);
            summaryDataMap.put("ruleList1", softwareStatusRules);
            summaryDataMap.put("ruleList2", hardwareStatusRules);
            summaryDataMap.put("ruleList3", runningStatusRules);
            summaryDataMap.put("ruleList4", debugRules);
            summaryDataMap.put("ruleList5", reliabilityRules);
            // Calls listFiles again and counts every entry under tasksDir, including folders that
            // lacked a result file and plain files.
            summaryDataMap.put("deviceCounts", tasksDir.listFiles().length);

            // The document is written only after every folder is merged; an existing docFile is
            // truncated, and the text is UTF-8.
            out = new OutputStreamWriter(new FileOutputStream(docFile,false), "UTF-8");
            template.process(summaryDataMap, out);
        } catch (Exception es) {
            LOGGER.error("", es);
            throw es;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    } 
    
    /**
     * H3C角色巡检汇总报告
     * @param tasksDirs 任务目录集合
     * @param taskResultXml 任务xml文件
     * @param ruleResultXml 规则xml文件
     * @param docFile 生成word对象文件
     * @throws Exception
     */
    public void gernerateRoleSummaryReportByH3C(List<String> tasksDirs, String taskResultXml, String ruleResultXml, File docFile) throws Exception {
    	
        // Performs the same merge as gernerateSummaryReportByH3C, with the same template and keys,
        // but over an explicit list of task folder paths instead of the entries of one directory.
        // The caller therefore picks which tasks take part and in which order.
        Writer out = null;
        try {
            // 获取巡检报告模板
            Template template = FreemarkerTemplateUtil.getTemplate("summary-report-template-H3C.ftl");
            Map<String, Object> summaryDataMap = new HashMap<String, Object>();
            Map<String, Integer> productmodelMap = new HashMap<String, Integer>();

            List<H3cRule> softwareStatusRules = new ArrayList<H3cRule>(); // 软件版本
            List<H3cRule> hardwareStatusRules = new ArrayList<H3cRule>(); // 设备状态
            List<H3cRule> runningStatusRules = new ArrayList<H3cRule>(); // 协议检查
            List<H3cRule> debugRules = new ArrayList<H3cRule>(); // 设备调试
            List<H3cRule> reliabilityRules = new ArrayList<H3cRule>(); //硬件稳定性预测

            List<H3cRuleResult> H3CruleList = new ArrayList<H3cRuleResult>();
            int deviceCount = 0;

            // 根据本次巡检的任务目录进行循环遍历
            for (String taskDir : tasksDirs) {// 每次循环一个任务
                deviceCount++;
                // Each entry must be a folder path without a trailing separator.
                File taskResultFile = new File(taskDir + "/task-result.xml");
                File ruleResultFile = new File(taskDir + "/rule-result.xml");
                // Paths whose folder lacks either XML file are skipped silently, yet they still
                // count toward deviceCounts.
                if(taskResultFile.exists() && ruleResultFile.exists()){
                    // 解析xml文件
                    TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile); // task_result
                    RuleResultSummary ruleResultSummary = RuleResultSummary.fromXmlFile(ruleResultFile); // rule_result

                    // 统计报告数据
                    if (productmodelMap.containsKey(taskResult.getDeviceModel())) { // 产品型号
                        productmodelMap.put(taskResult.getDeviceModel(),
                                new Integer(productmodelMap.get(taskResult.getDeviceModel()) + 1));
                    } else {
                        productmodelMap.put(taskResult.getDeviceModel(), 1);
                    }
                    // As in the directory-based method, the shared productmodelMap is put once per
                    // counted device; the key is absent when no path had both files.
                    summaryDataMap.put("productmodelMap", productmodelMap);

                    // 软件版本检查
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        // The five OK-counting passes and the grouping pass below work as in
                        // gernerateSummaryReportByH3C, with results accumulating across every path
                        // in list order.
                        boolean newRuleName = true;
                        if ((ruleResult.getRuleType() == RuleType.SOFTWARE_STATUS)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (softwareStatusRules.isEmpty()) {
                                softwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                for (H3cRule h3cRule : softwareStatusRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                    }
                                }
                                if (newRuleName) {
                                    softwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 设备状态检查
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true; // 某一条规则项初始标记 { normal = true }
                        if ((ruleResult.getRuleType() == RuleType.HARDWARE_STATUS)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (hardwareStatusRules.isEmpty()) { // 第一个设备直接追加
                                hardwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else { // 之后追加先查找是否存在? : 存在->更新数值, 不存在->追加
                                for (H3cRule h3cRule : hardwareStatusRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) { // 存在相同的规则项
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false; // 规则重复:不追加,仅仅更新数值 { normal = false }
                                    }
                                }
                                if (newRuleName) {
                                    hardwareStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 运行状态(协议检查)
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true;
                        if ((ruleResult.getRuleType() == RuleType.RUNNING_STATUS)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (runningStatusRules.isEmpty()) {
                                runningStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                for (H3cRule h3cRule : runningStatusRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                        }
                                }
                                if (newRuleName) {
                                    runningStatusRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 协议状态(设备调试)
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true;
                        if ((ruleResult.getRuleType() == RuleType.DEBUG)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (debugRules.isEmpty()) {
                                debugRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                for (H3cRule h3cRule : debugRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                        }
                                }
                                if (newRuleName) {
                                    debugRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 硬件稳定性预测(可靠性)
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        boolean newRuleName = true;
                        if ((ruleResult.getRuleType() == RuleType.RELIABILITY)
                                && (ruleResult.getRuleResultType() == RuleResultType.OK)) {
                            if (reliabilityRules.isEmpty()) {
                                reliabilityRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                            } else {
                                for (H3cRule h3cRule : reliabilityRules) {
                                    if (h3cRule.getRuleName().equals(ruleResult.getRuleName())) {
                                            h3cRule.setCount(h3cRule.getCount() + 1);
                                            newRuleName = false;
                                        }
                                }
                                if (newRuleName) {
                                    reliabilityRules.add(new H3cRule(ruleResult.getRuleName(), 1));
                                }
                            }
                        }
                    }

                    // 汇总规则结果
                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        // 已计入上述分类统计的正常规则项不再汇总
                        if ((ruleResult.getRuleResultType() == RuleResultType.OK)
                                && (ruleResult.getRuleType() == RuleType.SOFTWARE_STATUS
                                        || ruleResult.getRuleType() == RuleType.HARDWARE_STATUS
                                        || ruleResult.getRuleType() == RuleType.RUNNING_STATUS
                                        || ruleResult.getRuleType() == RuleType.DEBUG
                                        || ruleResult.getRuleType() == RuleType.RELIABILITY)) {
                            continue;
                        }
                        boolean newRuleName = true;
                        for (H3cRuleResult H3CruleResult : H3CruleList) {
                            // Groups by rule name across all listed tasks; the infos within a
                            // group follow the order of tasksDirs.
                            if (H3CruleResult.getRuleName().equals(ruleResult.getRuleName())) {
                                H3CruleResult.getRuleResultInfos()
                                        .add(new H3cRuleResultInfo(taskResult.getDeviceModel(),
                                                StringEscapeUtils.escapeXml(taskResult.getDeviceName()),
                                                taskResult.getDeviceIp(), taskResult.getSoftwareVersion(),
                                                ruleResult.getRuleResultType()));
                                newRuleName = false;
                            }
                        }
                        if (newRuleName) {
                            H3CruleList.add(new H3cRuleResult(ruleResult.getRuleName(), ruleResult.getDescription(),
                                    ruleResult.getSuggestion(),
                                    new H3cRuleResultInfo(taskResult.getDeviceModel(),
                                            StringEscapeUtils.escapeXml(taskResult.getDeviceName()),
                                            taskResult.getDeviceIp(), taskResult.getSoftwareVersion(),
                                            ruleResult.getRuleResultType())));
                        }
                    }
                }
            }

            summaryDataMap.put("H3CruleResult", H3CruleList);
            summaryDataMap.put("ruleList1", softwareStatusRules);
            summaryDataMap.put("ruleList2", hardwareStatusRules);
            summaryDataMap.put("ruleList3", runningStatusRules);
            summaryDataMap.put("ruleList4", debugRules);
            summaryDataMap.put("ruleList5", reliabilityRules);
            // deviceCounts is the number of paths given, including any that were skipped. A
            // duplicated path is counted twice, and its results are merged twice.
            summaryDataMap.put("deviceCounts", tasksDirs.size());

            // Written only after all paths are processed; an empty list still produces a document
            // with empty lists and a deviceCounts of 0.
            out = new OutputStreamWriter(new FileOutputStream(docFile,false), "UTF-8");
            template.process(summaryDataMap, out);
        } catch (Exception es) {
            LOGGER.error("", es);
            throw es;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

}
