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
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.domain.enums.SeverityLevel;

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

/**
 * 巡检报告生成服务
 */
public class ReportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);
    private static final boolean DEBUG = Boolean.getBoolean("debug");
    /**
     * Read once at class load; a non-numeric property value makes class initialization fail.
     */
    private static final Integer DEBUG_NUM = System.getProperty("pctool.report.service.num") != null ?
            Integer.parseInt(System.getProperty("pctool.report.service.num")) : 10000;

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
    /**
     * Device limits for the main report, overridable through system properties with defaults 3000
     * and 10000.
     */
    public static final int REPORT_MAX_SIZE = Integer.getInteger("rssp.inspect.main-report.max-device", 3000);
    public static final int REPORT_MAX_SIZE_V2 = Integer.getInteger("rssp.inspect.main-report-v2.max-device", 10000);

    public static final String MSG_REPORT_CREATE_FAILED = InspectNLSMessage.inspect_device_version_info_sheet_generation_failed;

    /**
     * Shared static flags, not per report, and not volatile; a cancel set for one run applies to
     * every later run until it is reset.
     */
    private static boolean cancel = false;
    private static boolean messageEchoComplete = false;
    private static boolean singleExcelComplete = false;

    /**
     * 清除命令 \r
     */
    static Function<String, String> cleanCmd = cmd -> {
        if (StrUtil.isEmpty(cmd)) {
            return cmd;
        }
        // Removes only one trailing carriage return.
        if (cmd.endsWith("\r")) {
            cmd = cmd.substring(0, cmd.length() - 1);
        }
        return cmd;
    };

    /**
     * 返回 ConfigTemplateItem 的一级命令
     */
    static Function<CmdFeatureResult.ConfigTemplateItem, String> level1Cmd = item -> {
        // Uses the parent command when present so that sub-commands group under their first-level
        // command.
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
        Map<String, Object> data = getData(taskPackage, customer, taskResults, ruleResultSummaries, true);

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
        // The overview block is shown when at least one of its three sub-sections is enabled;
        // comparison is by identity with Boolean.TRUE, which holds because only boolean literals
        // are put under these keys.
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
        List<TaskResult> taskResults = Lists.newArrayList(taskResult);
        List<List<CmdFeatureResult>> ruleResultSummaries = Collections.singletonList(ruleResultSummary);
        Map<String, Object> data = getData(taskPackage, customer, taskResults, ruleResultSummaries, false);

        data.put(STR_DEVICE_NAME, taskResult.getDeviceName());
        data.put(STR_SHOW_DEVICE_OVERVIEW, false);
        data.put(STR_SHOW_RULE_OVERVIEW, false);
        data.put(STR_SHOW_ONE_DEVICE_RULE_OVERVIEW_LIST, true);
        // The main report uses showRuleProblemItems and showDeviceProblemItems instead; this key
        // is only used by the single-device template.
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
    private static Map<String, Object> getData(TaskPackageHistory taskPackage, Customer customer, List<TaskResult> taskResults, List<List<CmdFeatureResult>> ruleResultSummaries, boolean flag) {
        // 基础信息
        Map<String, String> basicInfo = getBasicInfo(taskPackage, customer, taskResults);
        // 设备概述
        List<Map<String, String>> deviceOverview = getDeviceOverview(taskResults);

        // 设备ID-规则结论
        Map<String, ReportRulesVo> taskResult2Rules = getTaskResult2Rules(taskResults, ruleResultSummaries);
        Map<String, Object> ruleOverview = getDevicesRuleOverview(taskResult2Rules);

        List<Map<String, Object>> oneDeviceRuleOverviewList = getOneDeviceRuleOverviewList(taskResult2Rules);
        // 按照设备查看问题项
        List<Map<String, Object>> badRulesByDevice = getBadRulesByDevice(taskResult2Rules);
        // 按照检视项列出问题设备
        List<Map<String, Object>> badRulesByRule;
        // The flag selects per-rule grouping across many devices for the main report, or the
        // single-device variant for an item report.
        if (flag) {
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
        // Only tasks that finished in the COMPLETED state are returned, ordered by task id.
        List<TaskResult> results = taskResultDao.createLambdaQuery()
                .andEq(TaskResult::getTaskPackageId, packageId)
                .andEq(TaskResult::getTaskEndState, BaseTask.State.COMPLETED)
                .asc(TaskResult::getTaskId).select();

        // 清空无用列
        results.forEach(it -> {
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
        // Blank text and any text not matching level two, three or four all map to level one;
        // matching is exact and uses the localized label text.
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
        String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", "");
        Map<String, String> map = new HashMap<>(6);
        map.put("customerName", customer == null ? "" : customer.getName());
        map.put("contactPerson", customer == null ? "" : customer.getContactPerson());
        map.put("deviceCount", String.valueOf(taskResults.size()));
        // Model type "2" shows the login account as the user name and adds a contact phone from
        // preferences; other modes show the display name and no phone entry.
        if ("2".equals(modelType)) {
            // 单点设置用户名字为账号
            map.put("userName", UserUtils.get().getAccount());
            map.put("contactPersonPhone", SystemPreferenceUtils.getAsString("pctool.customerContactPhone", ""));
        } else {
            map.put("userName", UserUtils.get().getUserName());
        }
        // beginTime is left out of the map when the package has no begin time.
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
            // ruleResultSummaries must be index-aligned with taskResults and at least as long;
            // entry i holds the rule results of device i, otherwise get(i) throws or pairs a
            // device with the wrong rules.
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
                // Falls back to the feature id when there is no rule id, so the overview sets
                // dedupe on whichever id is present.
                item.setRuleCode(ruleResult.getRuleId() == null ? ruleResult.getFeatureId() : ruleResult.getRuleId());
                item.setName(InspectUtils.getFeatureName(ruleResult));
                item.setType(ruleResult.getFaultType());
                item.setRiskScore(ruleResult.getDeductedScore());
                item.setDescription(ruleResult.getDescription() == null ? "" : ruleResult.getDescription());
                item.setSuggest(ruleResult.getSuggestion() == null ? "" : ruleResult.getSuggestion());
                item.setSeverityLevel(ruleResult.getFaultLevel());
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

            // Per-device counts come from the stored totals on the task result, not from the lists
            // just built, so they can differ from the list sizes; only the to-be-confirmed count
            // defaults to 0 when null.
            reportRulesVo.setScore(taskResult.getRuleResultScore());
            reportRulesVo.setRuleTotal(taskResult.getRuleResultAllItemsCount());
            reportRulesVo.setNormalNumber(taskResult.getRuleResultOkItemsCount());
            reportRulesVo.setRiskNumber(taskResult.getRuleResultRiskItemsCount());
            reportRulesVo.setQuestionNumber(taskResult.getRuleResultProblemItemsCount());
            reportRulesVo.setConfirmNumber(Optional.ofNullable(taskResult.getRuleResultToBeConfirmedItemsCount()).orElse(0));

            // 放入map中，便于数据组织
            taskResult2Rules.put(taskResult.getTaskId(), reportRulesVo);
        }
        return taskResult2Rules;
    }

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

    private static Map<String, Object> getDevicesRuleOverview(Map<String, ReportRulesVo> taskResult2Rules) {
        Map<String, Object> ruleOverview = new HashMap<>(5);
        // 非重复的一般检查项目
        Set<String> questionRules = new HashSet<>();
        Set<String> riskRules = new HashSet<>();

        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            questionRules.addAll(rulesVo.getQuestionList().stream()
                    .map(ReportItemVo::getRuleCode).collect(Collectors.toList()));

            riskRules.addAll(rulesVo.getRiskList().stream()
                    .map(ReportItemVo::getRuleCode).collect(Collectors.toList()));
        });

        Set<String> normalRules = new HashSet<>();
        Set<String> confirmRules = new HashSet<>();
        // Must run after the first pass has filled questionRules and riskRules: a rule code that
        // is a problem or risk on any device is counted only there, never also as normal or
        // to-be-confirmed.
        taskResult2Rules.forEach((taskResult, rulesVo) -> {
            normalRules.addAll(rulesVo.getNormalList().stream()
                    .map(ReportItemVo::getRuleCode)
                    .filter(item -> !questionRules.contains(item) && !riskRules.contains(item)).collect(Collectors.toList()));
            confirmRules.addAll(rulesVo.getConfirmList().stream()
                    .map(ReportItemVo::getRuleCode)
                    .filter(item -> !questionRules.contains(item) && !riskRules.contains(item)).collect(Collectors.toList()));
        });
        // Each rule code is counted at most once across all devices, e.g. rule A ok on one device
        // and a problem on another counts 1 problem, 0 normal; a code that is both normal and
        // to-be-confirmed (but nowhere bad) is counted in both sets, so the sum can exceed the
        // distinct codes.
        ruleOverview.put("ruleTotalSum", normalRules.size() + questionRules.size() + riskRules.size() + confirmRules.size());
        ruleOverview.put("normalNumberSum", normalRules.size());
        ruleOverview.put("questionNumberSum", questionRules.size());
        ruleOverview.put("riskNumberSum", riskRules.size());
        ruleOverview.put("confirmNumberSum", confirmRules.size());
        return ruleOverview;
    }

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
            // Problems are listed before risks for each device.
            quesListQues.addAll(quesListRisk);
            TaskResult taskResult = rulesVo.getTaskResult();
            oneTaskMap.put(STR_DEVICE_NAME, taskResult.getDeviceName());
            oneTaskMap.put(STR_MODEL, taskResult.getDeviceModel());
            oneTaskMap.put("quesList", quesListQues);
            // Gives each device section a random nine-digit bookmark name for the table of
            // contents; names are not checked for uniqueness and change on every export.
            oneTaskMap.put("toc", "_Toc" + RandomStringUtils.randomNumeric(9));
            res.add(oneTaskMap);
        }
        return res;
    }

}
