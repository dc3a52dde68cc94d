package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.text.CharSequenceUtil;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ReportItemVo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ReportRulesVo;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

    private static List<Map<String, Object>> getBadRulesByRule(List<TaskResult> taskResults,
                                                               Map<String, ReportRulesVo> taskResult2Rules) {
        // Collectors.toMap throws IllegalStateException when two results share a task id. Task ids
        // in the rule map with no matching TaskResult map to null here.
        Map<String, TaskResult> taskId2Obj = taskResults.stream()
                .collect(Collectors.toMap(TaskResult::getTaskId, o -> o));

        List<ReportItemVo> allQuestionList = new LinkedList<>();
        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            allQuestionList.addAll(rulesVo.getQuestionList());
            allQuestionList.addAll(rulesVo.getRiskList());
        });
        // one representative item per rule code
        Map<String, ReportItemVo> ruleCode2Obj = allQuestionList.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(ReportItemVo::getRuleCode))),
                        ArrayList::new)).stream()
                .collect(Collectors.toMap(ReportItemVo::getRuleCode, o -> o));

        Map<String, List<String>> ruleCode2Tasks = new HashMap<>(ruleCode2Obj.size());
        // The merge lambda also fills ruleCode2Tasks as a side effect, so ruleCode2Tasks is only
        // complete after this collect has finished. The loop below must stay after it.
        Map<String, Map<String, ReportItemVo>> taskId2Rule = taskResult2Rules.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                    ReportRulesVo rulesVo = entry.getValue();
                    List<ReportItemVo> questionList = rulesVo.getQuestionList();
                    List<ReportItemVo> riskList = rulesVo.getRiskList();
                    // This appends the risk items into the list that rulesVo returns, so the
                    // caller's question list grows. The merged list is what feeds both
                    // ruleCode2Tasks and mergedMap.
                    questionList.addAll(riskList);
                    Map<String, ReportItemVo> mergedMap = new HashMap<>();
                    questionList.forEach(quesItem -> {
                        List<String> relatedTaskResults = ruleCode2Tasks.getOrDefault(quesItem.getRuleCode(),
                                new ArrayList<>());
                        relatedTaskResults.add(entry.getKey());
                        ruleCode2Tasks.put(quesItem.getRuleCode(), relatedTaskResults);
                        mergedMap.put(quesItem.getRuleCode(), quesItem);
                    });
                    return mergedMap;
                }));
        List<Map<String, Object>> res = new LinkedList<>();
        ruleCode2Tasks.forEach((ruleCode, taskIds) -> {
            Map<String, Object> oneMap = new HashMap<>(8);
            ReportItemVo reportItemVo = ruleCode2Obj.get(ruleCode);

            String severityLevel = reportItemVo.getSeverityLevel();
            String description = reportItemVo.getDescription();
            String suggestion = reportItemVo.getSuggest();
            // Severity, description and suggestion are concatenated into a single key, which is
            // compared against each device's own item below.
            String strToCompare1 = severityLevel + description + suggestion;

            oneMap.put("ruleCode", reportItemVo.getRuleCode());
            oneMap.put("name", reportItemVo.getName());
            oneMap.put("severityLevel", reportItemVo.getSeverityLevel());
            oneMap.put("description", description);
            oneMap.put("suggestion", suggestion);
            // The anchor is nine random digits per rule, so two rules can get the same anchor by
            // chance, and the anchors change on every run.
            oneMap.put("toc", "_Toc" + RandomStringUtils.randomNumeric(9));
            List<TaskResult> tasksInOneRule = taskIds.stream().map(taskId2Obj::get).collect(Collectors.toList());
            List<Map<String, String>> tasksInRuleData = new LinkedList<>();
            for (TaskResult taskResult : tasksInOneRule) {
                Map<String, String> oneTaskMap = new HashMap<>(6);
                oneTaskMap.put("model", taskResult.getDeviceModel());
                oneTaskMap.put("name", taskResult.getDeviceName());
                oneTaskMap.put("ip", taskResult.getDeviceIp());
                oneTaskMap.put("softwareVersion", taskResult.getSoftwareVersion());

                // Every task id listed under ruleCode put an item with that code into its
                // mergedMap, so this lookup finds one.
                ReportItemVo item = taskId2Rule.get(taskResult.getTaskId()).get(ruleCode);

                String severity = item.getSeverityLevel();

                oneTaskMap.put("severity", severity);
                String desc = item.getDescription();
                String suggest = item.getSuggest();
                String strToCompare2 = severity + desc + suggest;

                // a device whose item differs from the representative one marks the rule as refined
                if (!oneMap.containsKey("isRefine") && !strToCompare1.equals(strToCompare2)) {
                    oneMap.put("isRefine", true);
                }
                oneTaskMap.put("riskDescription", item.getDescription());
                oneTaskMap.put("riskSuggestion", item.getSuggest());
                tasksInRuleData.add(oneTaskMap);
            }
            // This is set to false only when no device differed from the representative item.
            oneMap.putIfAbsent("isRefine", false);
            oneMap.put("devices", tasksInRuleData);
            res.add(oneMap);
        });
        return res;
    }

    /**
     * This builds one entry per rule code with only the representative item's texts and the plain
     * device fields. Unlike getBadRulesByRule, it records no per-device severity and no refine
     * flag.
     */
    private static List<Map<String, Object>> getBadRulesByRuleSingle(List<TaskResult> taskResults,
            Map<String, ReportRulesVo> taskResult2Rules) {
        Map<String, TaskResult> taskId2Obj = taskResults.stream()
                .collect(Collectors.toMap(TaskResult::getTaskId, o -> o));
        List<ReportItemVo> allQuestionList = new LinkedList<>();
        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            allQuestionList.addAll(rulesVo.getQuestionList());
            allQuestionList.addAll(rulesVo.getRiskList());
        });
        Map<String, ReportItemVo> ruleCode2Obj = allQuestionList.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(ReportItemVo::getRuleCode))),
                        ArrayList::new)).stream()
                .collect(Collectors.toMap(ReportItemVo::getRuleCode, o -> o));
        Map<String, List<String>> ruleCode2Tasks = new HashMap<>(ruleCode2Obj.size());
        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            List<ReportItemVo> questionList = rulesVo.getQuestionList();
            List<ReportItemVo> riskList = rulesVo.getRiskList();
            // As in getBadRulesByRule, this appends the risk items into the caller's question
            // list.
            questionList.addAll(riskList);
            questionList.forEach(quesItem -> {
                List<String> relatedTaskResults = ruleCode2Tasks.getOrDefault(quesItem.getRuleCode(), new ArrayList<>());
                // A task whose lists hold the same rule code twice is added twice, and its device
                // then appears twice under that rule.
                relatedTaskResults.add(taskResult);
                ruleCode2Tasks.put(quesItem.getRuleCode(), relatedTaskResults);
            });
        });

        List<Map<String, Object>> res = new LinkedList<>();
        ruleCode2Tasks.forEach((ruleCode, taskIds) -> {
            Map<String, Object> oneMap = new HashMap<>(7);
            ReportItemVo reportItemVo = ruleCode2Obj.get(ruleCode);
            oneMap.put("ruleCode", reportItemVo.getRuleCode());
            oneMap.put("name", reportItemVo.getName());
            oneMap.put("severityLevel", reportItemVo.getSeverityLevel());
            oneMap.put("description", reportItemVo.getDescription());
            oneMap.put("suggestion", reportItemVo.getSuggest());
            oneMap.put("toc", "_Toc" + RandomStringUtils.randomNumeric(9));
            List<TaskResult> tasksInOneRule = taskIds.stream().map(taskId2Obj::get).collect(Collectors.toList());
            List<Map<String, String>> tasksInRuleData = new LinkedList<>();
            for (TaskResult taskResult : tasksInOneRule) {
                Map<String, String> oneTaskMap = new HashMap<>(4);
                oneTaskMap.put("model", taskResult.getDeviceModel());
                oneTaskMap.put("name", taskResult.getDeviceName());
                oneTaskMap.put("ip", taskResult.getDeviceIp());
                oneTaskMap.put("softwareVersion", taskResult.getSoftwareVersion());
                tasksInRuleData.add(oneTaskMap);
            }
            oneMap.put("devices", tasksInRuleData);
            res.add(oneMap);
        });
        return res;
    }

    /**
     * This flattens the summaries into one row per feature result, keeping the order of the outer
     * list and then the inner lists.
     */
    private static List<Map<String, String>> getRuleList(List<List<CmdFeatureResult>> ruleResultSummaries) {
        List<Map<String, String>> res = new ArrayList<>();
        for (List<CmdFeatureResult> ruleResultSummary : ruleResultSummaries) {
            for (CmdFeatureResult ruleResult : ruleResultSummary) {
                Map<String, String> lineMap = new HashMap<>(2);
                lineMap.put("ruleType", ruleResult.getFaultType());
                lineMap.put("ruleName", InspectUtils.getFeatureName(ruleResult));
                res.add(lineMap);
            }
        }
        return res;
    }
    /**
     * The date pattern uses dots and dashes, so the time itself adds no characters that the
     * replace below would strip.
     */
    public static String generateFileName(TaskResult taskResult, String fileExt) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");
        String customerName = taskResult.getCustomerName();
        String fileName = String.format(
                InspectNLSMessage.inspect_customer_device_ip_inspection_time,
                customerName,
                taskResult.getDeviceName(),
                taskResult.getDeviceIp(),
                dateFormat.format(taskResult.getTaskCreatedDate()),
                taskResult.getTaskId(),
                fileExt);
        // This replaces characters that Windows forbids in file names, such as / : * ? " < > | and
        // backslash, with an underscore. Names from the customer or the device could contain them.
        return fileName.replaceAll("[/:*?\"<>|\\\\]", "_");
    }

    /**
     * The folder is named customer_keyword_yyyy-MM-dd, using the creation date in the system time
     * zone. For example, a customer "A" with keyword "inspect" on 2024-03-05 gives
     * "A_inspect_2024-03-05".
     */
    public static File generateFile(String reportDir, Date taskCreated, String customerName, String keyword) {
        try {
            String dateFormat = LocalDateTime.ofInstant(
                    taskCreated.toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String customerDir = CharSequenceUtil.format("{}_{}_{}", customerName, keyword, dateFormat);
            Path dirPath = Paths.get(reportDir, customerDir);
            Files.createDirectories(dirPath);

            return dirPath.toFile();
        } catch (Exception exp) {
            LOGGER.error(InspectNLSMessage.inspect_directory_creation_failed, keyword, exp);
            return new File(reportDir);
        }

    }

    public static void generateTasksCSV(List<TaskResult> taskResults, File csvFile) throws IOException {
        String[] headers = new String[] {
                InspectNLSMessage.inspect_number,
                InspectNLSMessage.inspect_status,
                InspectNLSMessage.inspect_device_name,
                InspectNLSMessage.inspect_type,
                InspectNLSMessage.inspect_model,
                "IP",
                InspectNLSMessage.inspect_group,
                InspectNLSMessage.inspect_inspection_score,
                InspectNLSMessage.inspect_serial_num
        };
        try (FileOutputStream fileOutputStream = new FileOutputStream(csvFile)) {
            // UTF-8 BOM so that Excel detects the encoding
            fileOutputStream.write(0xEF);
            fileOutputStream.write(0xBB);
            fileOutputStream.write(0xBF);
            fileOutputStream.flush();
            CSVPrinter printer = new CSVPrinter(
                    new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8),
                    CSVFormat.EXCEL.withQuote(null).withHeader(headers));
            for (TaskResult taskResult : taskResults) {
                printer.printRecord(
                        taskResult.getTaskId(),
                        taskResult.getTaskEndState(),
                        taskResult.getDeviceName(),
                        Objects.nonNull(taskResult.getTaskType()) ? taskResult.getTaskType().getText() : "",
                        taskResult.getDeviceModel(),
                        taskResult.getDeviceIp(),
                        taskResult.getGroupName(),
                        taskResult.getRuleResultScore(),
                        taskResult.getSerialNumber());
            }
            // The printer is never closed, only flushed. Closing the FileOutputStream in the try
            // block then finishes the file, which is why this flush has to come before the block
            // ends.
            printer.flush();
        }
    }


    public static String getExcelName (String taskId) {
        // This returns a path fragment with a leading slash, meant to be appended to a directory
        // path.
        return "/" + taskId + ".xlsx";

    }
}
