/*
 * Builds inspection reports from per-device task results and their rule results.
 * generateMainReport and generateReport both call getData, which sorts each device's rule results
 * into normal, risk, problem and to-be-confirmed buckets keyed by task ID. From those buckets it
 * derives model counts, rule totals, problem lists by device and by rule, and a flat rule list,
 * then renders them through a FreeMarker template written as UTF-8 to the target file. Separate
 * static helpers name report files, create per-customer directories and export a CSV task list. A
 * static cancel flag, written through setCancel, is read by generateMainReport just before it
 * renders.
 */
package com.prirarix.pctool.plugins.inspect.service;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.plugins.device.common.util.FreemarkerUtil;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.enums.ReportExportOption;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ReportItemVo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ReportRulesVo;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.crt.template.plugin.domain.enums.SeverityLevel;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.TreeSet;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * 巡检报告生成服务
 */
public class ReportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);
    static final boolean DEBUG = Boolean.getBoolean("debug");
    static final Integer DEBUG_NUM = System.getProperty("pctool.report.service.num") != null ?
            Integer.parseInt(System.getProperty("pctool.report.service.num")) : 10000;

    /**
     * Keys under which boolean section switches and per-device values are put into the template
     * data map; the templates look the values up by these exact names.
     */
    public static final String STR_SHOW_DEVICE_OVERVIEW = "showDeviceOverview";
    public static final String STR_SHOW_OVERVIEW = "showOverview";
    public static final String STR_SHOW_ONE_DEVICE_RULE_OVERVIEW_LIST = "showOneDeviceRuleOverviewList";
    public static final String STR_SHOW_SUCCESS_ITEMS = "showSuccessItems";
    public static final String STR_SHOW_RULE_OVERVIEW = "showRuleOverview";
    public static final String STR_DEVICE_NAME = "deviceName";
    public static final String STR_MODEL = "model";
    public static final String STR_IS_REFINE = "isRefine";
    public static final String STR_WARRANTY_START_DATE = "warrantyStartDate";
    public static final String STR_WARRANTY_TYPE = "warrantyType";
    public static final String STR_WARRANTY_END_DATE = "warrantyEndDate";
    public static final String STR_RJ_MAINTAIN_SERVICE = "rjMaintainService";
    public static final String STR_ORDER_NUMBER = "orderNumber";
    public static final int REPORT_MAX_SIZE = Integer.getInteger("rssp.inspect.main-report.max-device", 3000);
    public static final int REPORT_MAX_SIZE_V2 = Integer.getInteger("rssp.inspect.main-report-v2.max-device", 10000);

    public static final String MSG_REPORT_CREATE_FAILED = InspectNLSMessage.inspect_device_version_info_sheet_generation_failed;

    /**
     * Static, so one flag is shared by every caller in the JVM; generateMainReport reads it
     * through isCancel only once, after the data is built and before rendering, so a cancel set
     * after that check does not stop the write.
     */
    static boolean cancel = false;
    static boolean messageEchoComplete = false;
    static boolean singleExcelComplete = false;

    /**
     * 清除命令 \r
     */
    static Function<String, String> cleanCmd = cmd -> {
        // Null and empty commands are returned unchanged.
        if (StrUtil.isEmpty(cmd)) {
            return cmd;
        }
        // Only a single trailing carriage return is removed, so "show ver\r\r" becomes "show
        // ver\r"; a \r anywhere else stays.
        if (cmd.endsWith("\r")) {
            cmd = cmd.substring(0, cmd.length() - 1);
        }
        return cmd;
    };

    /**
     * 返回 ConfigTemplateItem 的一级命令
     */
    static Function<CmdFeatureResult.ConfigTemplateItem, String> level1Cmd = item -> {
        // A parent command, when present, counts as the first-level command; otherwise the item's
        // own command is used, and either one is passed through cleanCmd.
        String cmd = item.getParentCmd() != null ? item.getParentCmd() : item.getCmd();
        return cleanCmd.apply(cmd);
    };

    /**
     * 构造方法
     */
    private ReportService() {
    }


    /**
     * 生成设备体系结构检查报告
     *
     * @param taskPackage
     * @param customer
     * @param taskResults
     * @param ruleResultSummaries
     */
    public static void generateMainReport(TaskPackageHistory taskPackage, Customer customer,
                                          List<TaskResult> taskResults, List<List<CmdFeatureResult>> ruleResultSummaries,
                                          File docFile, List<String> options) throws TemplateException, IOException {
        // mainReport is true here, so the rule-grouped problem list comes from getBadRulesByRule,
        // which includes per-device severity details and the isRefine flag.
        Map<String, Object> data = getData(taskPackage, customer, taskResults, ruleResultSummaries, true);

        // Each section switch is first set to true and then cleared when the matching option text
        // is missing from options, so an empty options list turns every section off, showTests
        // included.
        data.put(STR_SHOW_DEVICE_OVERVIEW, true);
        if (!options.contains(ReportExportOption.OVERVIEW.getText())) {
            data.put(STR_SHOW_DEVICE_OVERVIEW, false);
        }

        data.put(STR_SHOW_RULE_OVERVIEW, true);
        if (!options.contains(ReportExportOption.RULEOVERVIEW.getText())) {
            data.put(STR_SHOW_RULE_OVERVIEW, false);
        }

        data.put(STR_SHOW_ONE_DEVICE_RULE_OVERVIEW_LIST, true);
        if (!options.contains(ReportExportOption.DEVICERULEOVERVIEW.getText())) {
            data.put(STR_SHOW_ONE_DEVICE_RULE_OVERVIEW_LIST, false);
        }
        // The overview heading shows when at least one of the three overview sections is on; the
        // == comparison works because an autoboxed true is always the cached Boolean.TRUE.
        // Example: options holding only the rule-overview text give showRuleOverview true and
        // therefore showOverview true.
        data.put(STR_SHOW_OVERVIEW, data.get(STR_SHOW_DEVICE_OVERVIEW) == Boolean.TRUE || data.get(STR_SHOW_RULE_OVERVIEW) == Boolean.TRUE || data.get(STR_SHOW_ONE_DEVICE_RULE_OVERVIEW_LIST) == Boolean.TRUE);
        data.put("showRuleProblemItems", true);
        if (!options.contains(ReportExportOption.RULEPROBLEMS.getText())) {
            data.put("showRuleProblemItems", false);
        }
        data.put("showDeviceProblemItems", true);
        if (!options.contains(ReportExportOption.DEVICEPROBLEMS.getText())) {
            data.put("showDeviceProblemItems", false);
        }
        data.put(STR_SHOW_SUCCESS_ITEMS, true);
        if (!options.contains(ReportExportOption.SUCCESSITEMS.getText())) {
            data.put(STR_SHOW_SUCCESS_ITEMS, false);
        }
        data.put("showTests", options.contains(ReportExportOption.TESTS.getText()));

        // 已取消则不生成汇总报告
        if (isCancel()) {
            LOGGER.info(InspectNLSMessage.inspect_cancel_summary_report_generation);
            return;
        }

        Template template = FreemarkerUtil.getTemplate(ReportService.class, "/inspect-report/template", "main-report-template.ftl");
        try (
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(docFile, false), StandardCharsets.UTF_8)) {
            template.process(data, writer);
        }
    }

    /**
     * 生成单个设备的Excel报告
     */
    public static void generateReport(TaskPackageHistory taskPackage, Customer customer,
                                      TaskResult taskResult, List<CmdFeatureResult> ruleResultSummary, File docFile) throws TemplateException, IOException {
        // The single device is wrapped into one-element lists so that getData can pair taskResults
        // with ruleResultSummaries by index, as it does for many devices.
        List<TaskResult> taskResults = Lists.newArrayList(taskResult);
        List<List<CmdFeatureResult>> ruleResultSummaries = Collections.singletonList(ruleResultSummary);
        // mainReport=false selects getBadRulesByRuleSingle, which lists the affected devices
        // without per-device severity, description or a refinement flag.
        Map<String, Object> data = getData(taskPackage, customer, taskResults, ruleResultSummaries, false);

        data.put(STR_DEVICE_NAME, taskResult.getDeviceName());
        // Unlike the main report, these switches are fixed and not driven by export options; the
        // problem switch set here is showProblemItems, not the two separate problem-item keys that
        // the main report sets.
        data.put(STR_SHOW_DEVICE_OVERVIEW, false);
        data.put(STR_SHOW_RULE_OVERVIEW, false);
        data.put(STR_SHOW_ONE_DEVICE_RULE_OVERVIEW_LIST, true);
        data.put("showProblemItems", true);
        data.put(STR_SHOW_OVERVIEW, true);
        data.put(STR_SHOW_SUCCESS_ITEMS, true);
        data.put("showTests", true);

        Template template = FreemarkerUtil.getTemplate(ReportService.class, "/inspect-report/template", "item-report-template.ftl");
        try (
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(docFile, false), StandardCharsets.UTF_8)) {
            template.process(data, writer);
        }
    }

    /**
     * 主要数据
     *
     * @param taskPackage
     * @param customer
     * @param taskResults
     * @param ruleResultSummaries
     * @return
     */
    private static Map<String, Object> getData(TaskPackageHistory taskPackage, Customer customer, List<TaskResult> taskResults, List<List<CmdFeatureResult>> ruleResultSummaries, boolean mainReport) {
        // 基础信息
        Map<String, String> basicInfo = getBasicInfo(taskPackage, customer, taskResults);
        // 设备概述
        List<Map<String, String>> deviceOverview = getDeviceOverview(taskResults);

        // 设备ID-规则结论
        Map<String, ReportRulesVo> taskResult2Rules = getTaskResult2Rules(taskResults, ruleResultSummaries);
        // The aggregated counts are merged into data at top level through putAll, so keys such as
        // ruleTotalSum sit directly beside the basic-info keys.
        Map<String, Object> ruleOverview = getDevicesRuleOverview(taskResult2Rules);

        List<Map<String, Object>> oneDeviceRuleOverviewList = getOneDeviceRuleOverviewList(taskResult2Rules);
        // 按照设备查看问题项
        List<Map<String, Object>> badRulesByDevice = getBadRulesByDevice(taskResult2Rules);
        // 按照检视项列出问题设备
        List<Map<String, Object>> badRulesByRule;
        // The main and single reports differ only in how the rule-grouped problem list is built;
        // every other section is computed the same way for both.
        if (mainReport) {
            badRulesByRule = getBadRulesByRule(taskResults, taskResult2Rules);
        } else {
            badRulesByRule = getBadRulesByRuleSingle(taskResults, taskResult2Rules);
        }
        // 检视项列表
        List<Map<String, String>> ruleList = getRuleList(ruleResultSummaries);

        // 加入数据
        Map<String, Object> data = new HashMap<>(basicInfo);
        data.put("deviceOverview", deviceOverview);
        data.putAll(ruleOverview);
        data.put("oneDeviceRuleOverviewList", oneDeviceRuleOverviewList);
        data.put("badRulesByDevice", badRulesByDevice);
        data.put("badRulesByRule", badRulesByRule);
        data.put("ruleList", ruleList);
        return data;
    }

    /**
     * 操作结果
     *
     * @param packageId
     * @return
     */
    public static List<TaskResult> getTaskResults(String packageId) {
        // 获取所有任务的操作结果
        TaskResultDao taskResultDao = DIUtils.get(TaskResultDao.class);
        // Only tasks of the package that ended in the COMPLETED state are returned, ordered by
        // task ID ascending.
        List<TaskResult> results = taskResultDao.createLambdaQuery()
                .andEq(TaskResult::getTaskPackageId, packageId)
                .andEq(TaskResult::getTaskEndState, BaseTask.State.COMPLETED)
                .asc(TaskResult::getTaskId).select();

        // 清空无用列
        results.forEach(it -> {
            // These three fields are nulled on the returned objects only; nothing in this method
            // saves the change back.
            it.setSlots(null);
            it.setTaskAbortReason(null);
            it.setTaskTypeAdditionalInfo(null);
        });
        return results;
    }

    /**
     * 将故障级别文本转换为 SeverityLevel
     *
     * @param faultLevel
     * @return
     */
    public static SeverityLevel covertSeverityLevel(String faultLevel) {
        // Blank input, and any text that matches none of the localized level-two, level-three or
        // level-four labels, falls back to SeverityLevel.ONE. Matching is exact and case-sensitive
        // against the text of the current locale.
        if (StringUtils.isBlank(faultLevel)) {
            return SeverityLevel.ONE;
        }
        if (CharSequenceUtil.equals(faultLevel, InspectNLSMessage.inspect_level_two)) {
            return SeverityLevel.TWO;
        }
        if (CharSequenceUtil.equals(faultLevel, InspectNLSMessage.inspect_level_three)) {
            return SeverityLevel.THREE;
        }
        if (CharSequenceUtil.equals(faultLevel, InspectNLSMessage.inspect_level_four)) {
            return SeverityLevel.FOUR;
        }
        return SeverityLevel.ONE;
    }

    /**
     * 返回基本信息
     *
     * @param taskPackage
     * @param customer
     * @param taskResults
     * @return
     */
    private static Map<String, String> getBasicInfo(TaskPackageHistory taskPackage, Customer customer,
                                                    List<TaskResult> taskResults) {
        // The model-type preference decides how the user is shown. When it equals "2", the account
        // name is used and the customer contact phone is added; any other value, including the
        // empty default, uses the user name.
        String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", "");
        Map<String, String> map = new HashMap<>(6);
        // A null customer yields empty name and contact person instead of failing.
        map.put("customerName", customer == null ? "" : customer.getName());
        map.put("contactPerson", customer == null ? "" : customer.getContactPerson());
        // Counts every task result passed in, so a single-device report always shows 1.
        map.put("deviceCount", String.valueOf(taskResults.size()));
        if ("2".equals(modelType)) {
            // 单点设置用户名字为账号
            map.put("userName", UserUtils.get().getAccount());
            map.put("contactPersonPhone", SystemPreferenceUtils.getAsString("pctool.customerContactPhone", ""));
        } else {
            map.put("userName", UserUtils.get().getUserName());
        }
        // beginTime is left out of the map entirely when the package has no begin time.
        if (taskPackage.getBeginTime() != null) {
            map.put("beginTime", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                    .format(taskPackage.getBeginTime()));
        }
        return map;
    }

    /**
     * 设备概述
     *
     * @param taskResults
     * @return
     */
    private static List<Map<String, String>> getDeviceOverview(List<TaskResult> taskResults) {
        List<Map<String, String>> data = new ArrayList<>();
        // 设备套数
        Map<String, Long> model2count = taskResults.stream().map(TaskResult::getDeviceModel)
                .collect(Collectors.groupingBy(p -> p, Collectors.counting()));
        model2count.forEach((model, count) -> {
            Map<String, String> map = new HashMap<>(1);
            map.put(STR_MODEL, model);
            map.put("count", String.valueOf(count));
            data.add(map);
        });
        return data;
    }

    /**
     * 获取任务与规则的对应关系
     *
     * @param taskResults
     * @param ruleResultSummaries
     * @return
     */
    private static Map<String, ReportRulesVo> getTaskResult2Rules(List<TaskResult> taskResults, List<List<CmdFeatureResult>> ruleResultSummaries) {
        Map<String, ReportRulesVo> taskResult2Rules = new HashMap<>();
        // 处理每个设备的巡检结果
        for (int i = 0; i < taskResults.size(); i++) {
            TaskResult taskResult = taskResults.get(i);
            List<CmdFeatureResult> ruleResultSummary = ruleResultSummaries.get(i);

            // 初始化规则结果
            ReportRulesVo reportRulesVo = new ReportRulesVo();

            // 每个任务的正常、有风险等items
            List<ReportItemVo> normalList = new ArrayList<>();
            List<ReportItemVo> riskList = new ArrayList<>();
            List<ReportItemVo> questionList = new ArrayList<>();
            List<ReportItemVo> confirmList = new ArrayList<>();

            // 取出规则结果
            for (CmdFeatureResult ruleResult : ruleResultSummary) {
                // 设置每条规则
                ReportItemVo item = new ReportItemVo();
                // The rule ID, when present, is the rule code; otherwise the feature ID is used.
                // Later steps group and deduplicate problems by this code.
                item.setRuleCode(ruleResult.getRuleId() == null ? ruleResult.getFeatureId() : ruleResult.getRuleId());
                item.setName(InspectUtils.getFeatureName(ruleResult));
                item.setType(ruleResult.getFaultType());
                item.setRiskScore(ruleResult.getDeductedScore());
                // Null description and suggestion become empty strings, so neither adds "null"
                // text to the concatenation that getBadRulesByRule compares.
                item.setDescription(ruleResult.getDescription() == null ? "" : ruleResult.getDescription());
                item.setSuggest(ruleResult.getSuggestion() == null ? "" : ruleResult.getSuggestion());
                item.setSeverityLevel(ruleResult.getFaultLevel());
                // Each rule result is bucketed by its result value; a value that matches none of
                // OK, RISK, PROBLEM or TO_BE_CONFIRMED is counted as normal.
                if (RuleResultType.OK.getValue().equals(ruleResult.getResult())) {
                    normalList.add(item);
                } else if (RuleResultType.RISK.getValue().equals(ruleResult.getResult())) {
                    riskList.add(item);
                } else if (RuleResultType.PROBLEM.getValue().equals(ruleResult.getResult())) {
                    questionList.add(item);
                } else if (RuleResultType.TO_BE_CONFIRMED.getValue().equals(ruleResult.getResult())) {
                    confirmList.add(item);
                } else {
                    normalList.add(item);
                }
            }
            // 设置一个设备所有的检查项, 包括正常、异常、有风险等
            reportRulesVo.setTaskResult(taskResult);
            reportRulesVo.setNormalList(normalList);
            reportRulesVo.setRiskList(riskList);
            reportRulesVo.setQuestionList(questionList);
            reportRulesVo.setConfirmList(confirmList);

            // The totals come from the counts stored on the TaskResult, not from the sizes of the
            // bucket lists built above.
            reportRulesVo.setScore(taskResult.getRuleResultScore());
            reportRulesVo.setRuleTotal(taskResult.getRuleResultAllItemsCount());
            reportRulesVo.setNormalNumber(taskResult.getRuleResultOkItemsCount());
            reportRulesVo.setRiskNumber(taskResult.getRuleResultRiskItemsCount());
            reportRulesVo.setQuestionNumber(taskResult.getRuleResultProblemItemsCount());
            // Only the to-be-confirmed count is null-guarded, defaulting to 0.
            reportRulesVo.setConfirmNumber(Optional.ofNullable(taskResult.getRuleResultToBeConfirmedItemsCount()).orElse(0));

            // 放入map中，便于数据组织
            taskResult2Rules.put(taskResult.getTaskId(), reportRulesVo);
        }
        return taskResult2Rules;
    }

    /**
     * Produces one summary row per device, in the iteration order of the taskResult2Rules HashMap
     * rather than the order of taskResults.
     */
    private static List<Map<String, Object>> getOneDeviceRuleOverviewList(Map<String, ReportRulesVo> taskResult2Rules) {
        List<Map<String, Object>> res = new LinkedList<>();
        for (Map.Entry<String, ReportRulesVo> entry : taskResult2Rules.entrySet()) {
            ReportRulesVo rulesVo = entry.getValue();

            Map<String, Object> oneTaskMap = new HashMap<>(8);
            oneTaskMap.put(STR_DEVICE_NAME, rulesVo.getTaskResult().getDeviceName());
            oneTaskMap.put("score", rulesVo.getScore());
            oneTaskMap.put("ruleTotal", rulesVo.getRuleTotal());
            oneTaskMap.put("normalNumber", rulesVo.getNormalNumber());
            oneTaskMap.put("riskNumber", rulesVo.getRiskNumber());
            oneTaskMap.put("questionNumber", rulesVo.getQuestionNumber());
            oneTaskMap.put("confirmNumber", rulesVo.getConfirmNumber());
            res.add(oneTaskMap);
        }

        return res;
    }

    /**
     * Counts distinct rule codes across all devices, with problem and risk taking precedence: a
     * code that is a problem or risk on any device is never counted as normal or to-be-confirmed.
     * Example: R1 is a problem on device A and normal on device B, and R2 is normal on both;
     * questionRules is {R1}, normalRules is {R2}, so ruleTotalSum is 2.
     */
    private static Map<String, Object> getDevicesRuleOverview(Map<String, ReportRulesVo> taskResult2Rules) {
        Map<String, Object> ruleOverview = new HashMap<>(5);
        // 非重复的一般检查项目
        Set<String> questionRules = new HashSet<>();
        Set<String> riskRules = new HashSet<>();

        // The problem and risk sets must be complete before the second pass starts, because the
        // normal and confirm filters read them.
        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            questionRules.addAll(rulesVo.getQuestionList().stream()
                    .map(ReportItemVo::getRuleCode).collect(Collectors.toList()));

            riskRules.addAll(rulesVo.getRiskList().stream()
                    .map(ReportItemVo::getRuleCode).collect(Collectors.toList()));
        });

        Set<String> normalRules = new HashSet<>();
        Set<String> confirmRules = new HashSet<>();
        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            normalRules.addAll(rulesVo.getNormalList().stream()
                    .map(ReportItemVo::getRuleCode)
                    .filter(item -> !questionRules.contains(item) && !riskRules.contains(item)).collect(Collectors.toList()));
            confirmRules.addAll(rulesVo.getConfirmList().stream()
                    .map(ReportItemVo::getRuleCode)
                    .filter(item -> !questionRules.contains(item) && !riskRules.contains(item)).collect(Collectors.toList()));
        });
        ruleOverview.put("ruleTotalSum", normalRules.size() + questionRules.size() + riskRules.size() + confirmRules.size());
        ruleOverview.put("normalNumberSum", normalRules.size());
        ruleOverview.put("questionNumberSum", questionRules.size());
        ruleOverview.put("riskNumberSum", riskRules.size());
        ruleOverview.put("confirmNumberSum", confirmRules.size());
        return ruleOverview;
    }

    /**
     * Builds one entry per device listing its problem items first and then its risk items, each
     * tagged with the localized type label.
     */
    private static List<Map<String, Object>> getBadRulesByDevice(Map<String, ReportRulesVo> taskResult2Rules) {
        List<Map<String, Object>> res = new LinkedList<>();
        for (Map.Entry<String, ReportRulesVo> entry : taskResult2Rules.entrySet()) {
            ReportRulesVo rulesVo = entry.getValue();

            Map<String, Object> oneTaskMap = new HashMap<>(2);
            List<ReportItemVo> questionList = rulesVo.getQuestionList();
            List<ReportItemVo> riskList = rulesVo.getRiskList();

            List<Map<String, Object>> quesListQues = questionList.stream().map(item -> {
                Map<String, Object> lineMap = new HashMap<>(4);
                lineMap.put("type", InspectNLSMessage.inspect_issue);
                lineMap.put("name", item.getName());
                lineMap.put("suggest", item.getSuggest());
                lineMap.put("riskScore", item.getRiskScore());
                return lineMap;
            }).collect(Collectors.toList());
            List<Map<String, Object>> quesListRisk = riskList.stream().map(item -> {
                Map<String, Object> lineMap = new HashMap<>(4);
                lineMap.put("type", InspectNLSMessage.inspect_risk);
                lineMap.put("name", item.getName());
                lineMap.put("suggest", item.getSuggest());
                lineMap.put("riskScore", item.getRiskScore());
                return lineMap;
            }).collect(Collectors.toList());
            quesListQues.addAll(quesListRisk);
            TaskResult taskResult = rulesVo.getTaskResult();
            oneTaskMap.put(STR_DEVICE_NAME, taskResult.getDeviceName());
            oneTaskMap.put(STR_MODEL, taskResult.getDeviceModel());
            oneTaskMap.put("quesList", quesListQues);
            // The toc value is "_Toc" followed by nine random digits, drawn fresh for each entry
            // on each call, and serves as a per-entry identifier for the template.
            oneTaskMap.put("toc", "_Toc" + RandomStringUtils.randomNumeric(9));
            res.add(oneTaskMap);
        }
        return res;
    }


    /**
     * Groups problem and risk items by rule code and lists the affected devices under each rule,
     * marking a rule as refined when devices report it with differing details.
     */
    private static List<Map<String, Object>> getBadRulesByRule(List<TaskResult> taskResults,
                                                               Map<String, ReportRulesVo> taskResult2Rules) {
        // toMap throws IllegalStateException on a repeated task ID, so task IDs must be unique
        // here.
        Map<String, TaskResult> taskId2Obj = taskResults.stream()
                .collect(Collectors.toMap(TaskResult::getTaskId, o -> o));

        // Items are gathered device by device in HashMap order, problems before risks. The TreeSet
        // keyed on rule code keeps the first item for each code and drops later ones, so that
        // first item becomes the representative. A null rule code would make the comparator throw
        // NullPointerException.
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

        // This map is filled as a side effect of the value mapper below; the stream is sequential,
        // so the map is complete once taskId2Rule has been built.
        Map<String, List<String>> ruleCode2Tasks = new HashMap<>(ruleCode2Obj.size());
        Map<String, Map<String, ReportItemVo>> taskId2Rule = taskResult2Rules.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                    ReportRulesVo rulesVo = entry.getValue();
                    List<ReportItemVo> questionList = rulesVo.getQuestionList();
                    List<ReportItemVo> riskList = rulesVo.getRiskList();
                    // Risk items are appended to the problem list so that a single loop covers
                    // both kinds.
                    questionList.addAll(riskList);
                    Map<String, ReportItemVo> mergedMap = new HashMap<>();
                    questionList.forEach(quesItem -> {
                        // A rule code repeated within one device adds that task ID once per
                        // occurrence, while mergedMap keeps only the last item for the code.
                        List<String> relatedTaskResults = ruleCode2Tasks.getOrDefault(quesItem.getRuleCode(),
                                new ArrayList<>());
                        relatedTaskResults.add(entry.getKey());
                        ruleCode2Tasks.put(quesItem.getRuleCode(), relatedTaskResults);
                        mergedMap.put(quesItem.getRuleCode(), quesItem);
                    });
                    return mergedMap;
                }));
        List<Map<String, Object>> res = new LinkedList<>();
        // Rules follow HashMap iteration order, and the devices under a rule follow the order in
        // which they were added.
        ruleCode2Tasks.forEach((ruleCode, taskIds) -> {
            Map<String, Object> oneMap = new HashMap<>(8);
            ReportItemVo reportItemVo = ruleCode2Obj.get(ruleCode);

            String severityLevel = reportItemVo.getSeverityLevel();
            String description = reportItemVo.getDescription();
            String suggestion = reportItemVo.getSuggest();
            // Severity, description and suggestion are joined into one string, so a single equals
            // check decides whether a device's item matches the representative.
            String strToCompare1 = severityLevel + description + suggestion;

            oneMap.put("ruleCode", reportItemVo.getRuleCode());
            oneMap.put("name", reportItemVo.getName());
            oneMap.put("severityLevel", reportItemVo.getSeverityLevel());
            oneMap.put("description", description);
            oneMap.put("suggestion", suggestion);
            oneMap.put("toc", "_Toc" + RandomStringUtils.randomNumeric(9));
            // Every task ID here came from the keys of taskResult2Rules, which in turn came from
            // taskResults, so each lookup in taskId2Obj finds a device.
            List<TaskResult> tasksInOneRule = taskIds.stream().map(taskId2Obj::get).collect(Collectors.toList());
            List<Map<String, String>> tasksInRuleData = new LinkedList<>();
            for (TaskResult taskResult : tasksInOneRule) {
                Map<String, String> oneTaskMap = new HashMap<>(6);
                oneTaskMap.put("model", taskResult.getDeviceModel());
                oneTaskMap.put("name", taskResult.getDeviceName());
                oneTaskMap.put("ip", taskResult.getDeviceIp());
                oneTaskMap.put("softwareVersion", taskResult.getSoftwareVersion());

                ReportItemVo item = taskId2Rule.get(taskResult.getTaskId()).get(ruleCode);

                // Example: the representative has severity 2, description D and suggestion S,
                // giving "2DS"; a device with severity 3 and the same D and S gives "3DS", so
                // isRefine becomes true. The first differing device sets the flag, and the
                // containsKey check skips the comparison for later devices.
                String severity = item.getSeverityLevel();

                oneTaskMap.put("severity", severity);
                String desc = item.getDescription();
                String suggest = item.getSuggest();
                String strToCompare2 = severity + desc + suggest;

                // a device whose item differs from the representative one marks the rule as refined
                if (!oneMap.containsKey("isRefine") && !strToCompare1.equals(strToCompare2)) {
                    oneMap.put("isRefine", true);
                }
                // Each device's own description and suggestion are kept, so a refined rule can
                // show each device's text.
                oneTaskMap.put("riskDescription", item.getDescription());
                oneTaskMap.put("riskSuggestion", item.getSuggest());
                tasksInRuleData.add(oneTaskMap);
            }
            // A rule with no differing device gets isRefine false, so the key is present for every
            // rule.
            oneMap.putIfAbsent("isRefine", false);
            oneMap.put("devices", tasksInRuleData);
            res.add(oneMap);
        });
        return res;
    }

    /**
     * Single-device variant: it uses the same grouping by rule code but records only the device's
     * model, name, IP and software version, with no per-device severity and no refinement flag.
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
        // The map key, a task ID, is used directly as the device reference. As in
        // getBadRulesByRule, risk items are appended to the problem list first.
        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            List<ReportItemVo> questionList = rulesVo.getQuestionList();
            List<ReportItemVo> riskList = rulesVo.getRiskList();
            questionList.addAll(riskList);
            questionList.forEach(quesItem -> {
                List<String> relatedTaskResults = ruleCode2Tasks.getOrDefault(quesItem.getRuleCode(), new ArrayList<>());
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
     * Flattens every rule result of every device into rows of type and name without deduplication,
     * so a rule checked on three devices appears three times.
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
     * Fills the localized file-name pattern with customer, device name, IP, creation time down to
     * milliseconds, task ID and extension, then replaces the characters that Windows forbids in
     * file names with underscores. Example: a device name "core/sw1" ends up as "core_sw1".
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
        return fileName.replaceAll("[/:*?\"<>|\\\\]", "_");
    }

    /**
     * Creates reportDir/<customer>_<keyword>_<yyyy-MM-dd> from the task creation date in the
     * system time zone; an existing directory is reused, because createDirectories does not fail
     * when the directory is already there.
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
            // Any failure, such as a null date or an invalid path, is logged and reportDir itself
            // is returned, without checking that it exists.
            LOGGER.error(InspectNLSMessage.inspect_directory_creation_failed, keyword, exp);
            return new File(reportDir);
        }

    }

    /**
     * Writes one CSV row per task under localized headers, with the values in the same order as
     * the headers.
     */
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
            // withQuote(null) turns quoting off, so values are written as they are; the header row
            // is printed as soon as the printer is created.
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
            // The printer is flushed but not closed; closing fileOutputStream at the end of the
            // try releases the file, so this flush must come first or rows still buffered in the
            // writer are lost.
            printer.flush();
        }
    }


    public static String getExcelName (String taskId) {
        // Returns a path fragment with a leading slash, so it can be appended directly to a
        // directory path string; e.g. task ID "t1" gives "/t1.xlsx".
        return "/" + taskId + ".xlsx";

    }

    public static void setCancel(boolean cancel) {
        // Nothing in this class resets the flag, so after setCancel(true) every later
        // generateMainReport call skips rendering until setCancel(false) is called.
        ReportService.cancel = cancel;
    }

    public static boolean isCancel() {
        return cancel;
    }

}
