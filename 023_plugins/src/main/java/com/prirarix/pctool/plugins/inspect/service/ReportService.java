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
import java.util.function.BiConsumer;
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
import cn.hutool.core.collection.CollUtil;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.entity.BasicInfoHome;
import com.prirarix.pctool.plugins.inspect.enums.BasicInfoHomeHeader;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckedItemDesc;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemItemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemItemSummaryHome;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummaryHome;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import org.apache.poi.ss.SpreadsheetVersion;
import cn.hutool.core.util.ObjectUtil;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceVersionInfo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceVersionInfoHome;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.InsDeviceLifeCycleInfo;
import com.prirarix.pctool.plugins.inspect.service.report.v2.TotalReportService;
import cn.hutool.core.bean.BeanUtil;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckSyslogContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.KeywordInfoVo;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.collections4.CollectionUtils;
import cn.hutool.core.io.IoUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.inspect.enums.CheckDeviceVersionInfoHeader;
import com.prirarix.pctool.plugins.inspect.enums.CheckedItemSummaryDetailHeader;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckDeviceVersionInfo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckedItemSummaryDetail;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.google.common.collect.Sets;
import com.prirarix.pctool.plugins.inspect.enums.ProblemItemSummaryHomeHeader;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import com.prirarix.pctool.plugins.inspect.enums.DeviceVersionInfoHeader;
import com.prirarix.pctool.plugins.inspect.enums.DeviceVersionInfoHomeHeader;
import com.prirarix.pctool.plugins.inspect.enums.EngineerReportSeverityLevel;
import com.prirarix.pctool.plugins.inspect.enums.ProblemSummaryHomeHeader;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFShape;
import com.prirarix.pctool.plugins.inspect.enums.CheckSyslogHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ConfigProblemSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.DeviceExceptionSummaryHeader;
import com.prirarix.pctool.plugins.inspect.enums.ProblemSummaryHeader;
import org.apache.poi.ss.usermodel.Font;
import com.prirarix.pctool.plugins.inspect.enums.ProblemItemSummaryHeader;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.inspect.enums.CheckedItemDescHeader;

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
    private static Map<String, Object> getData(TaskPackageHistory taskPackage, Customer customer, List<TaskResult> taskResults, List<List<CmdFeatureResult>> ruleResultSummaries, boolean mainReport) {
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


    /**
     * 生成工程师报告（xlsx）：先读取全部结果整理数据，再按所选的报告项依次写工作表；问题汇总附带消息回显日志
     * （dir/消息回显），问题项汇总附带检查项明细（dir/检查项明细）。每写完一项回调一次 (提示信息, 步骤名)，
     * 步骤名为空时只更新提示信息。
     *
     * @param taskResults          各设备任务结果
     * @param xlsxFile             报告文件
     * @param engineerReport       所选的报告项 label
     * @param deviceDao            设备 dao（问题汇总的设备分组）
     * @param taskPackage          任务包
     * @param callback             进度回调
     * @param statisticReportCount 统计报告数（大于 0 时消息回显日志异步生成）
     * @param dir                  报告目录
     */
    public static void generateEngineerReport(List<TaskResult> taskResults, File xlsxFile, Set<String> engineerReport,
                                              DeviceDao deviceDao, TaskPackageHistory taskPackage,
                                              BiConsumer<String, String> callback, long statisticReportCount,
                                              File dir) throws IOException, InterruptedException {
        boolean problemSummary = engineerReport.contains("problemSummary");
        boolean problemItemSummary = engineerReport.contains("problemItemSummary");
        // 消息回显与检查项明细都读消息回显索引，后完成的一方清空索引；未生成的一方视为已完成
        messageEchoComplete = !problemSummary;
        singleExcelComplete = !problemItemSummary;
        resetEngineerReportDataContainer();
        engineerReportDataProcessor(taskResults, engineerReport, deviceDao, taskPackage, dir);
        if (isCancel()) {
            return;
        }
        try (SXSSFWorkbook workbook = new SXSSFWorkbook()) {
            callback.accept(getEngineerReportMessage(EngineerReportConstants.HOME_PAGE), "");
            generateHomePageReport(workbook, engineerReport);
            if (engineerReport.contains("deviceVersionInfo") && !isCancel()) {
                callback.accept(getEngineerReportMessage(EngineerReportConstants.DEVICE_VERSION_INFO), "");
                generateDeviceVersionInfoReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.DEVICE_VERSION_INFO),
                        EngineerReportConstants.DEVICE_VERSION_INFO);
            }
            if (problemSummary && !isCancel()) {
                generateProblemSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.MESSAGE_ECHO),
                        EngineerReportConstants.PROBLEM_SUMMARY);
                createReportLogFragments(Paths.get(dir.getPath(), EngineerReportConstants.MESSAGE_ECHO), taskResults,
                        statisticReportCount);
                if (statisticReportCount <= 0) {
                    messageEchoComplete = true;
                }
                callback.accept(getEngineerReportMessage(EngineerReportConstants.PROBLEM_SUMMARY),
                        EngineerReportConstants.MESSAGE_ECHO);
            }
            if (problemItemSummary && !isCancel()) {
                generateProblemItemSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CHECKED_ITEM_DETAIL),
                        EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
                createCheckedItemSummaryDetail(dir);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.PROBLEM_ITEM_SUMMARY),
                        EngineerReportConstants.CHECKED_ITEM_DETAIL);
            } else if (messageEchoComplete) {
                EngineerReportDataContainer.messageEchoIndexMap.clear();
            }
            if (engineerReport.contains("checkedItemDesc") && !isCancel()) {
                generateCheckedItemDescReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CHECKED_ITEM_DESC),
                        EngineerReportConstants.CHECKED_ITEM_DESC);
            }
            if (engineerReport.contains("configProblemSummary") && !isCancel()) {
                generateConfigProblemSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CONFIG_PROBLEM_SUMMARY),
                        EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
            }
            if (engineerReport.contains("configCheckExceptionSummary") && !isCancel()) {
                configExceptionSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY),
                        EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY);
            }
            if (engineerReport.contains("deviceExceptionSummary") && !isCancel()) {
                deviceExceptionSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY),
                        EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
            }
            if (engineerReport.contains("syslogProblemSummary") && !isCancel()) {
                checkSyslogContainerReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.SYSLOG_REPORT_SUMMARY),
                        EngineerReportConstants.SYSLOG_REPORT_SUMMARY);
            }
            if (isCancel()) {
                return;
            }
            try (FileOutputStream outputStream = new FileOutputStream(xlsxFile)) {
                workbook.write(outputStream);
            }
            workbook.dispose();
        }
    }

    /**
     * 获取工程师报告生成中的提示信息
     *
     * @param reportName 工程师报告名称
     */
    private static String getEngineerReportMessage(String reportName) {
        // The message is the localized prefix followed directly by the report name, with no
        // separator.
        return InspectNLSMessage.inspect_write_engineer_report + reportName;
    }


    /**
     * 重置报告数据容器
     */
    private static void resetEngineerReportDataContainer() {

        // 重置巡检基本信息数据容器
        EngineerReportDataContainer.basicInfoHomeDataContainer.clear();

        // 重置巡检设备信息数据容器
        EngineerReportDataContainer.deviceVersionInfoHomeDataContainer.clear();

        // 重置巡检问题统计数据容器
        EngineerReportDataContainer.problemSummaryHomeDataContainer.clear();

        // 重置巡检配置问题统计数据容器
        EngineerReportDataContainer.configProblemSummaryDataContainer.clear();

        // 重置问题项分类数据容器
        EngineerReportDataContainer.problemItemSummaryHomeDataContainer.clear();

        // 重置巡检设备信息数据容器
        EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();

        // 重置巡检问题统计数据容器
        EngineerReportDataContainer.problemSummaryDataContainer.clear();

        // 重置问题项统计数据容器
        EngineerReportDataContainer.problemItemSummaryDataContainer.clear();

        // 重置检查项描述数据容器
        EngineerReportDataContainer.checkedItemDescDataContainer.clear();

        // 重置问题项定位 按检查项维度 汇总数据容器
        EngineerReportDataContainer.problemItemSummaryDetailRuleDataContainer.clear();

        // 重置问题项定位 按设备维度 汇总数据容器
        EngineerReportDataContainer.problemItemSummaryDetailDeviceDataContainer.clear();

        // 重置设备故障概述数据容器
        EngineerReportDataContainer.deviceExceptionSummaryDataContainer.clear();

        // 重置配置故障概述数据容器
        EngineerReportDataContainer.configExceptionSummaryDataContainer.clear();

        // 重置syslog信息容器
        EngineerReportDataContainer.checkSyslogContainerContainer.clear();

        // 重置结果信息&计算结果信息
        EngineerReportDataContainer.cmdFeatureResultSet.clear();
    }

    /**
     * 巡检报告数据处理
     *
     * @param engineerReport 工程师报告label集合
     */
    public static void engineerReportDataProcessor(List<TaskResult> taskResults, Set<String> engineerReport, DeviceDao deviceDao, TaskPackageHistory taskPackage, File dir) throws IOException {
        //设备序列号集合
        Set<String> serialNumberSet = new HashSet<>();
        //taskPackageId->设备id
        Map<String, String> taskPackageId2deviceIdMap = new HashMap<>(taskResults.size());
        for (TaskResult taskResult : taskResults) {
            serialNumberSet.add(taskResult.getSerialNumber());
            taskPackageId2deviceIdMap.put(taskResult.getTaskPackageId(), taskResult.getDeviceId());
            //处理未知设备类型，软件版本，补丁版本
            taskResult.setDeviceModel(EngineerReportUtils.replaceBlankVal(taskResult.getDeviceModel()));
            taskResult.setSoftwareVersion(EngineerReportUtils.replaceBlankVal(taskResult.getSoftwareVersion()));
            taskResult.setPatchVersion(EngineerReportUtils.replaceBlankVal(taskResult.getPatchVersion()));
        }
        //问题定位表格数据(巡检问题项问题统计定位,问题项描述,消息回显)
        Map<String, ProblemSummaryHome> problemSummaryHomeMap = new HashMap<>();
        //问题项分类
        Map<String, ProblemItemSummaryHome> problemItemSummaryHomeMap = new HashMap<>();
        //配置问题项定位表
        Map<String, String> deviceGroupMap = getDeviceGroup(taskPackageId2deviceIdMap, deviceDao, engineerReport.contains("problemSummary") || engineerReport.contains("configProblemSummary"));
        //巡检问题项问题统计表
        Map<String, ProblemItemSummary> checkedItemSummaryMap = new HashMap<>();
        //检查项数据
        Set<String> ruleIdSet = new HashSet<>();
        // 基本信息处理
        basicInfoHomeDataProcessor(taskResults, taskPackage);
        // Each sheet is filled only when its label is present in engineerReport; the base
        // information is always filled.
        if (engineerReport.contains("deviceVersionInfo")) {
            // 巡检设备信息总览处理
            deviceVersionInfoHomeDataProcessor(taskResults);
            // 巡检设备信息处理
            deviceVersionInfoDataProcessor(taskResults, serialNumberSet);
        }
        boolean containsProblemSummaryLabel = engineerReport.contains("problemSummary");
        boolean containsProblemItemSummaryLabel = engineerReport.contains("problemItemSummary");
        Map<String, FeatureEntry> featureEntries = new HashMap<>();
        Map<String, Map<String, String>> cmdAndFeatureIdMap = new HashMap<>();
        Map<String, Map<String, FeatureEntry>> featureMap = new HashMap<>();
        List<ConfigExceptionSummary> configExceptionSummaryList = new ArrayList<>();
        List<DeviceExceptionSummary> deviceExceptionSummaryList = new ArrayList<>();
        //按设备逐个读取结果并处理
        for (TaskResult taskResult : taskResults) {
            // This list is the same object stored in the message-echo container by
            // messageEchoDataProcessor, so results added later in cmdFeatureResultProcessor show
            // up in that container.
            List<CmdFeatureResult> cmdFeatureResults = new ArrayList<>();
            //消息回显
            if (containsProblemSummaryLabel) {
                // cmdAndFeatureIdMap is replaced for every device when the problem summary is
                // selected, so message-echo indexes never carry over between devices; otherwise
                // the one empty map is shared.
                cmdAndFeatureIdMap = new HashMap<>();
                //消息回显区域数据处理
                messageEchoDataProcessor(taskResult, cmdFeatureResults);
                //获取当前设备的模板结果定义集合
                featureEntries = getFeatureEntries(featureEntries, featureMap, taskResult);
            }
            cmdFeatureResultProcessor(engineerReport, taskPackage, problemSummaryHomeMap, problemItemSummaryHomeMap, deviceGroupMap,
                    checkedItemSummaryMap, ruleIdSet, featureEntries, containsProblemSummaryLabel, containsProblemItemSummaryLabel,
                    taskResult, cmdFeatureResults, cmdAndFeatureIdMap,deviceExceptionSummaryList,configExceptionSummaryList);

        }
        //配置故障概述
        configExceptionDataProcessorAdd(configExceptionSummaryList);

        deviceExceptionDataProcessorAdd(deviceExceptionSummaryList);

        //syslog数据组装
        if (engineerReport.contains("syslogProblemSummary")) {
            checkSyslogContainerContainerAdd(taskPackage, taskResults, dir);
        }
        //基本信息检查项目数据处理
        basicInfoHomeCheckDataProcessor();
        //巡检问题项排序及超长文本拆分
        problemItemSummarySortProcessorAndBigTextCheckAndSplit();
        //检查项描述排序
        checkedItemDescSortProcessorAndBigTextCheckAndSplit();
    }

    /**
     * 获取当前设备所属模板的结果定义map(ruleId->结果定义)
     *
     * @param featureEntries 当前模板结果定义
     * @param featureMap     按模板id缓存的结果定义
     * @param taskResult     任务结果
     * @return 模板结果定义map
     */
    private static Map<String, FeatureEntry> getFeatureEntries(Map<String, FeatureEntry> featureEntries, Map<String, Map<String, FeatureEntry>> featureMap, TaskResult taskResult) {
        //{ruleId:rule} 扩展点任务跳过模板
        if (!EngineerReportUtils.isSlotTaskId(taskResult.getTaskId())) {
            // featureMap is always non-null here in this class, so this check only matters for
            // other callers.
            if (Objects.nonNull(featureMap)) {
                // Results are cached per app plugin id, so each template is loaded once; a load
                // failure or missing template caches null, and computeIfAbsent does not store a
                // null value, so the lookup is retried for the next device with that id.
                featureEntries = featureMap.computeIfAbsent(taskResult.getAppPluginId(), i -> {
                    try {
                        //将模板结果转换为map
                        return TemplateBsonDataLoader.getInstance().getTemplateById(taskResult.getAppPluginId())
                                .map(TemplateDto::getFeatureEntries)
                                .map(item -> item.stream().collect(Collectors.toMap(FeatureEntry::getRuleId, r -> r, (k1, k2) -> k1)))
                                .orElse(null);
                    } catch (Exception e) {
                        return null;
                    }
                });
            }
        }
        return featureEntries;
    }

    /**
     * 巡检结果检查处理
     *
     * @param engineerReport                工程师报告label及选择状态
     * @param taskPackage                   巡检单信息
     * @param problemSummaryHomeMap         巡检问题统计map
     * @param problemItemSummaryHomeMap     问题项分类
     * @param deviceGroupMap                配置问题项定位map
     * @param checkedItemSummaryMap         巡检问题项统计map
     * @param ruleIdSet                     检查项id数
     * @param featureEntries                当前设备所属模版结果定义集合
     * @param containsProblemSummaryLabel    是否生成巡检问题统计sheet和消息回显sheet
     * @param containsProblemItemSummaryLabel   是否生成问题项统计sheet
     * @param taskResult                    当前设备巡检结果
     * @param cmdFeatureResults             当前设备正常表现以外巡检结果的集合
     * @param cmdAndFeatureIdMap            当前巡检任务包模板扩展点集合
     */
    private static void cmdFeatureResultProcessor(Set<String> engineerReport, TaskPackageHistory taskPackage, Map<String, ProblemSummaryHome> problemSummaryHomeMap,
                                                  Map<String, ProblemItemSummaryHome> problemItemSummaryHomeMap, Map<String, String> deviceGroupMap, Map<String, ProblemItemSummary> checkedItemSummaryMap,
                                                  Set<String> ruleIdSet, Map<String, FeatureEntry> featureEntries, boolean containsProblemSummaryLabel, boolean containsProblemItemSummaryLabel,
                                                  TaskResult taskResult, List<CmdFeatureResult> cmdFeatureResults, Map<String, Map<String, String>> cmdAndFeatureIdMap, List<DeviceExceptionSummary> deviceExceptionSummaryList,
                                                  List<ConfigExceptionSummary> configExceptionSummaryList) {

        //通过rule-result.bin获取结果
        Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(), taskPackage.getId(), "tasks", taskResult.getTaskId(), "rule-result.bin");
        //设备名+TaskId
        String deviceNameTaskId = EngineerReportUtils.filterSpecialCharacter(replaceSpecialSymbol(taskResult.getDeviceName()) + "_" + taskResult.getTaskId());
        // rule-result.bin is read through InvertByteInputStream before UTF-8 decoding; each
        // non-blank line is parsed as one JSON CmdFeatureResult, so a record must never span
        // lines.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new InvertByteInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8))) {
            String line;
            //遍历当前设备所有结果
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                //获取结果详情
                CmdFeatureResult featureResult = JsonUtils.toBean(line, CmdFeatureResult.class);
                //巡检结果详情数据处理
                EngineerReportDataContainer.cmdFeatureResultSet.add(featureResult);
                //附加检查项结果
                List<CmdFeatureResult> configTemplateRule = featureResult.getConfigTemplateRule();
                // Attached config template rules are counted in cmdFeatureResultSet as well, so
                // they raise the check-item totals in basicInfoHomeCheckDataProcessor.
                if (CollUtil.isNotEmpty(configTemplateRule)) {
                    EngineerReportDataContainer.cmdFeatureResultSet.addAll(configTemplateRule);
                    for (CmdFeatureResult cmdFeatureResult : configTemplateRule) {
                        // The attached rule decides whether an entry is added, but the summary is
                        // built from the parent featureResult, so the parent gets one entry for
                        // each exceptional attached rule.
                        if(isException(cmdFeatureResult)&& engineerReport.contains("configCheckExceptionSummary")){
                            //配置故障概述处理
                            ConfigExceptionSummary configExceptionSummary = configExceptionDataProcessor(taskResult, featureResult);
                            configExceptionSummaryList.add(configExceptionSummary);
                        }
                    }
                }

                // A blank fault level defaults to minor before any summary uses it, so later
                // sheets never see an empty level.
                if (StringUtils.isBlank(featureResult.getFaultLevel())) {
                    featureResult.setFaultLevel(InspectNLSMessage.inspect_minor);
                }
                //设备异常概述数据处理
                if (isException(featureResult) && engineerReport.contains("deviceExceptionSummary")) {
                    DeviceExceptionSummary deviceExceptionSummary = deviceExceptionDataProcessor(taskResult, featureResult);
                    deviceExceptionSummaryList.add(deviceExceptionSummary);
                }
                if (isRiskOrProblem(featureResult)) {
                    //是否生成巡检问题统计sheet和消息回显sheet
                    if (containsProblemSummaryLabel) {
                        //巡检问题统计sheet数据处理
                        problemSummaryHomeDataProcessor(problemSummaryHomeMap, taskResult, featureResult);
                        //消息回显，各设备(设备名+TaskId)不同检查项(RuleId)的结果，索引处理
                        createMessageEchoIndexData(taskResult, featureResult, featureEntries, cmdAndFeatureIdMap, deviceNameTaskId);
                        //巡检问题统计定位sheet数据处理
                        problemSummaryDataProcessor(deviceGroupMap, taskResult, featureResult);
                        // Only risk or problem results go into the per-device echo list, and only
                        // when the problem summary is selected.
                        cmdFeatureResults.add(featureResult);
                    }

                    //配置问题统计定位sheet数据处理
                    if (engineerReport.contains("configProblemSummary")) {
                        //配置问题统计
                        configProblemSummaryDataProcessor(deviceGroupMap, taskResult, featureResult);
                    }

                    if (containsProblemItemSummaryLabel) {
                        //问题项分类
                        problemItemSummaryHomeDataProcessor(problemItemSummaryHomeMap, featureResult,taskResult);
                        // 问题项统计sheet数据处理
                        problemItemSummaryDataProcessor(checkedItemSummaryMap, featureResult);

                        // 问题定位不同检查项下的结果详情
                        problemItemSummaryDetailDataProcessor(taskResult, featureResult);
                    }
                }
                // 检查项描述sheet数据处理
                checkedItemDescDataProcessor(engineerReport, featureResult, ruleIdSet);
            }
        } catch (NoSuchFileException exp) {
            // A missing result file for one task is logged and the device contributes no results,
            // while the remaining devices are still processed.
            LOGGER.error(InspectNLSMessage.inspect_file_not_found, path);
        } catch (Exception exp) {
            LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed, path, exp);
        } catch (Error exp) {
            // An Error, such as running out of memory on a very large result file, is logged,
            // shown to the user and rethrown, so report generation stops; an ordinary Exception
            // only skips this device.
            LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed_package_task, taskPackage.getId(), taskResult.getTaskId(), exp);
            CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_data_too_large_to_read, "error");
            throw exp;
        }

    }

    /**
     * 检查项描述排序及超长文本拆分
     */
    private static void checkedItemDescSortProcessorAndBigTextCheckAndSplit() {
        // 检查项描述sheet数据处理
        if (CollUtil.isNotEmpty(EngineerReportDataContainer.checkedItemDescDataContainer)) {
            // The container is copied and then replaced with a fresh list, so the split rows below
            // can be appended without changing the list being iterated.
            List<CheckedItemDesc> tempList = new ArrayList<>(EngineerReportDataContainer.checkedItemDescDataContainer);
            EngineerReportDataContainer.checkedItemDescDataContainer = new ArrayList<>();
            // Categories are ordered by how many items they hold, largest first; LinkedHashMap
            // keeps that order. Example: A with 5 items and B with 2 gives A then B. Within a
            // category, rows are sorted by rule id.
            Map<String, List<CheckedItemDesc>> categoryMap = tempList.stream().collect(Collectors.groupingBy(CheckedItemDesc::getCategory))
                    .entrySet().stream().sorted(Map.Entry.<String, List<CheckedItemDesc>>comparingByValue(Comparator.comparing(List::size)).reversed()).collect(
                            Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> newVal, LinkedHashMap::new));
            tempList.clear();
            categoryMap.forEach((category, ruleGroup) -> {
                ruleGroup.sort(Comparator.comparing(CheckedItemDesc::getRuleId));
                tempList.addAll(ruleGroup);
            });

            tempList.forEach(ps -> {
                String[] descriptionSubstring = new String[]{};
                String[] adviceSubstring = new String[]{};
                // Text at or above the Excel 97 cell limit of 32767 characters is split, since a
                // longer value cannot be written to a single cell.
                if (ps.getDescription().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
                    // 拆分
                    descriptionSubstring = EngineerReportUtils.splitString(ps.getDescription());
                }
                if (ps.getAdvice().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
                    // 拆分
                    adviceSubstring = EngineerReportUtils.splitString(ps.getAdvice());
                }
                // 看结果长度最多是几条，产生几条
                int maxLength = Math.max(descriptionSubstring.length, adviceSubstring.length);
                if (maxLength > 0) {
                    for (int i = 0; i < maxLength; i++) {
                        CheckedItemDesc checkedItemDesc = new CheckedItemDesc();
                        // Each row starts as a copy of the original, so any field that is not
                        // split, or that runs out of pieces, keeps its full source value.
                        BeanUtilsExt.copyProperties(checkedItemDesc, ps);
                        if (i < descriptionSubstring.length) {
                            checkedItemDesc.setDescription(descriptionSubstring[i]);
                            checkedItemDesc.setDescriptionExceed(true);
                        }

                        if (i < adviceSubstring.length) {
                            checkedItemDesc.setAdvice(adviceSubstring[i]);
                            checkedItemDesc.setAdviceExceed(true);
                        }
                        // splitSort records the piece order (0, 1, 2, ...) so the pieces can be
                        // put back in sequence.
                        checkedItemDesc.setSplitSort(i);
                        EngineerReportDataContainer.checkedItemDescDataContainer.add(checkedItemDesc);
                    }
                } else {
                    // Items under the limit are added unchanged.
                    EngineerReportDataContainer.checkedItemDescDataContainer.add(ps);
                }
            });
        }
    }

    /**
     * 巡检问题项问题定位
     *
     * @param featureResult 当前检查项结果
     * @param taskResult    当前设备巡检结果
     */
    private static void problemItemSummaryDetailDataProcessor(TaskResult taskResult, CmdFeatureResult featureResult) {
        String ruleId = featureResult.getRuleId();
        // Results are grouped by rule id in two parallel lists, one of results and one of devices,
        // so index i in one list matches index i in the other for the same rule.
        if (EngineerReportDataContainer.problemItemSummaryDetailRuleDataContainer.containsKey(ruleId)) {
            EngineerReportDataContainer.problemItemSummaryDetailRuleDataContainer.get(ruleId).add(featureResult);
        } else {
            List<CmdFeatureResult> results = new ArrayList<>();
            results.add(featureResult);
            EngineerReportDataContainer.problemItemSummaryDetailRuleDataContainer.put(ruleId, results);
        }

        if (EngineerReportDataContainer.problemItemSummaryDetailDeviceDataContainer.containsKey(ruleId)) {
            EngineerReportDataContainer.problemItemSummaryDetailDeviceDataContainer.get(ruleId).add(taskResult);
        } else {
            List<TaskResult> taskDevices = new ArrayList<>();
            taskDevices.add(taskResult);
            EngineerReportDataContainer.problemItemSummaryDetailDeviceDataContainer.put(ruleId, taskDevices);
        }
    }

    /**
     * 消息回显处理
     *
     * @param taskResult        当前设备巡检结果
     * @param cmdFeatureResults 当前设备正常表现以外巡检结果的集合
     */
    private static void messageEchoDataProcessor(TaskResult taskResult, List<CmdFeatureResult> cmdFeatureResults) {
        // 跳过扩展点任务
        if (!EngineerReportUtils.isSlotTaskId(taskResult.getTaskId())) {
            // 以taskId为key把当前设备的巡检结果集合保存到消息回显容器
            EngineerReportDataContainer.ruleResultSummariesDataContainer.put(taskResult.getTaskId(), cmdFeatureResults);
        }
    }

    /**
     * 基本信息
     *
     * @param taskResults  所有设备巡检结果
     * @param taskPackage  当前巡检任务包
     *                     <p>
     *                     基本信息处理
     *                     <p>
     *                     基本信息数据容器 数据结构如下
     *                     <pre>
     *                         basicInfoHomeDataContainer = [{'巡检客户名称', '客户A'},{'工程师联系信息','工程师B'},{...}, ...]
     *                     </pre>
     */
    private static void basicInfoHomeDataProcessor(List<TaskResult> taskResults, TaskPackageHistory taskPackage) {
        // The customer and user name come from the first task result only, so the list must not be
        // empty or get(0) throws.
        TaskResult taskResult = taskResults.get(0);
        // 巡检客户名称 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.CUSTOMER_NAME.
                getAlias(), taskResult.getCustomerName()));
        // 巡检工程师/客户联系人名称  基本信息项
        String modelType = SystemPreferenceUtils.getAsString("pctool.modelType","");
        // Model type "2" shows the configured customer contact person; any other value, including
        // the empty default, shows the task's user name.
        if("2".equals(modelType)) {
            EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_ENGINEER.
                    getAlias(), SystemPreferenceUtils.getAsString("pctool.customerContactPerson","")));
        }else{
            EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.ENGINEER_CONTACT_INFO.
                    getAlias(), taskResult.getUserName()));
        }
        // 巡检工具版本 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.TOOL_VERSION.getAlias(),
                SoftwareContext.VERSION));
        // 巡检开始时间 基本信息项
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_START_TIME.
                getAlias(), simpleDateFormat.format(taskPackage.getBeginTime())));
        // 巡检总耗时 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_TOTAL_TIME.
                getAlias(), getTimeStr(taskPackage.getElapsedSeconds())));
        // 巡检设备总数 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_DEVICE_COUNT.
                getAlias(), String.valueOf(taskResults.size())));
    }


    /**
     * 基本信息-检查项目数据处理
     */
    private static void basicInfoHomeCheckDataProcessor() {
        // 巡检检查项目数 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_CHECK_COUNT.getAlias(),
                String.valueOf(EngineerReportDataContainer.cmdFeatureResultSet.size())));

        // 巡检风险检查项目数 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_NO_CHECK_COUNT.getAlias(),
                String.valueOf((int) EngineerReportDataContainer.cmdFeatureResultSet.stream().filter(ReportService::isRiskOrProblemOrToBeConfirmed).count()
                )));

        // 巡检异常项目数 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECK_EXCEPTION_COUNT.getAlias(),
                String.valueOf((int) EngineerReportDataContainer.cmdFeatureResultSet.stream().filter(ReportService::isException).count())));

        // 巡检通过项目数 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_PASS_COUNT.getAlias(),
                String.valueOf((int) EngineerReportDataContainer.cmdFeatureResultSet.stream().filter(ReportService::isNormal).count())));

    }


    /**
     * 问题类型&等级处理
     *
     * @param problemItemSummaryHomeMap 问题类型&等级 问题分组后取第一个已检测项
     * @param featureResult 已检测项
     * @param taskResult 任务结果
     */
    private static void problemItemSummaryHomeDataProcessor(Map<String, ProblemItemSummaryHome> problemItemSummaryHomeMap
            , CmdFeatureResult featureResult, TaskResult taskResult) {
        String taskId = taskResult.getTaskId();
        String featureId = featureResult.getFeatureId();
        // The key is the plain concatenation of type and level, so distinct pairs whose strings
        // run together, such as "ab"+"c" and "a"+"bc", share one entry.
        String typeLevelKey = featureResult.getFaultType() + featureResult.getFaultLevel();
        ProblemItemSummaryHome problemItemSummaryHome;

        if (problemItemSummaryHomeMap.containsKey(typeLevelKey)) {
            problemItemSummaryHome = problemItemSummaryHomeMap.get(typeLevelKey);
            // 命中的任务不同，命中数量+1
            if (!problemItemSummaryHome.getTaskId().equals(taskId)) {
                problemItemSummaryHome.setTaskId(taskId);
                // Counts are held as strings and parsed back, so a non-numeric value stored
                // elsewhere makes parseInt throw.
                problemItemSummaryHome.setHitDeviceCount(String.valueOf(Integer.parseInt(problemItemSummaryHome.getHitDeviceCount()) + 1));
            }
            // 已检测项不同，问题数+1
            if (problemItemSummaryHome.getFeatureIdSet().add(featureId)) {
                problemItemSummaryHome.setRiskProblemCount(String.valueOf(problemItemSummaryHome.getFeatureIdSet().size()));
            }
        } else {
            problemItemSummaryHome = new ProblemItemSummaryHome();
            problemItemSummaryHome.setCategory(featureResult.getFaultType())
                    .setCheckedSeverityLevel(featureResult.getFaultLevel())
                    .setHitDeviceCount("1")
                    .setRiskProblemCount("1")
                    .setTaskId(taskId);
            String[] strings = new String[]{featureId};
            problemItemSummaryHome.setFeatureIdSet(new HashSet<>(Lists.newArrayList(strings)));
            // The new object is added to the shared container once and later updated in place
            // through the map, so changes reach the container without re-adding.
            EngineerReportDataContainer.problemItemSummaryHomeDataContainer.add(problemItemSummaryHome);
        }
        problemItemSummaryHomeMap.put(typeLevelKey, problemItemSummaryHome);
    }

    /**
     * 风险设备&问题设备处理
     *
     * @param problemSummaryHomeMap 设备型号&等级 分组后的数据
     * @param taskResult 任务结果
     * @param featureResult 已检测项
     */
    private static void problemSummaryHomeDataProcessor(Map<String, ProblemSummaryHome> problemSummaryHomeMap, TaskResult taskResult, CmdFeatureResult featureResult) {
        String featureId = featureResult.getFeatureId();
        // Same concatenated key scheme as the type/level key: model and level strings are joined
        // without a separator.
        String modelLevelKey = taskResult.getDeviceModel() + featureResult.getFaultLevel();
        ProblemSummaryHome problemSummaryHome;
        if (problemSummaryHomeMap.containsKey(modelLevelKey)) {
            problemSummaryHome = problemSummaryHomeMap.get(modelLevelKey);
            // 已检测项不同，问题数+1
            if (problemSummaryHome.getFeatureIdSet().add(featureId)) {
                // Despite its name this count is the number of distinct feature ids for the model
                // and level, not a device count.
                problemSummaryHome.setProblemDeviceCount(String.valueOf(problemSummaryHome.getFeatureIdSet().size()));
            }
        } else {
            problemSummaryHome = new ProblemSummaryHome();
            problemSummaryHome.setProblemDeviceModel(taskResult.getDeviceModel())
                    .setSeverityLevel(featureResult.getFaultLevel())
                    .setProblemDeviceCount("1");
            String[] strings = new String[]{featureId};
            problemSummaryHome.setFeatureIdSet(new HashSet<>(Lists.newArrayList(strings)));
            // Added once to the shared container; later updates happen through the map reference.
            EngineerReportDataContainer.problemSummaryHomeDataContainer.add(problemSummaryHome);
        }
        problemSummaryHomeMap.put(modelLevelKey, problemSummaryHome);
    }

    /**
     * 获取map里的第一个非空值
     *
     * @param stringMap stringMap
     * @return target
     */
    private static String getFirstOrNull(Map<String, String> stringMap) {
        String obj = null;
        // Returns null when the map is empty or every value is null; otherwise the value of the
        // first non-null entry in iteration order, which for a HashMap is not insertion order.
        for (Map.Entry<String, String> entry : stringMap.entrySet()) {
            obj = entry.getValue();
            if (obj != null) {
                break;
            }
        }
        return obj;
    }

    /**
     * 创建回显日志的索引数据，用于快速定位已检测项数据
     *
     * @param taskResult 一个设备的一个任务
     * @param featureResult 一条已检测项的数据
     * @param featureEntries 所有已检测项的位置索引
     * @param cmdAndFeatureIdMap 缓存中同命令的已检测项
     * @param deviceNameTaskId 当前设备的任务名称
     */
    private static void createMessageEchoIndexData(TaskResult taskResult, CmdFeatureResult featureResult, Map<String, FeatureEntry> featureEntries, Map<String, Map<String, String>> cmdAndFeatureIdMap, String deviceNameTaskId) {
        try {
            // 插卡任务或没有对应规则条目时不处理
            if (EngineerReportUtils.isSlotTaskId(taskResult.getTaskId()) || !featureEntries.containsKey(featureResult.getRuleId())) {
                return;
            }
            // 检测项id
            String featureId = featureResult.getFeatureId();
            // 检测项命令
            Set<String> usedCommands = featureResult.getUsedCommands();
            String cmdJoin = "";
            if (CollUtil.isNotEmpty(usedCommands)) {
                // Commands are concatenated without a separator, so the joined string is only a
                // grouping key; its order follows the set's iteration order.
                cmdJoin = String.join("", usedCommands);
            }
            // 检测项如果没有使用命令，查找模板命令
            if ("".equals(cmdJoin)) {
                // The containsKey check above guarantees this entry exists.
                FeatureEntry featureEntry = featureEntries.get(featureResult.getRuleId());
                cmdJoin = featureEntry.getAlgorithm().stream().map(CmdFeature.CmdRule::getCmd).collect(Collectors.joining());
            }
            // 已检测项的命令在某次任务中已经见过
            if (cmdAndFeatureIdMap.containsKey(cmdJoin)) {
                // 在旧的featureIdMap加入检测项
                Map<String, String> stringStringMap = cmdAndFeatureIdMap.get(cmdJoin);
                String logName = getFirstOrNull(stringStringMap);
                stringStringMap.put(featureId, logName);
                cmdAndFeatureIdMap.put(cmdJoin, stringStringMap);
            } else {
                List<Map<String, String>> list = new ArrayList<>();
                Map<String, String> idMap = new HashMap<>();
                // 已经处理过某设备的同名任务，取出已经添加的绑定
                if (EngineerReportDataContainer.messageEchoIndexMap.containsKey(deviceNameTaskId)) {
                    // An existing list for this device and task is reused so new bindings are
                    // appended rather than replacing earlier ones.
                    list = EngineerReportDataContainer.messageEchoIndexMap.get(deviceNameTaskId);
                }
                idMap.put(featureId, featureResult.getRuleId() + InspectNLSMessage.inspect_log_extension_wait);
                list.add(idMap);
                // 设备名_任务ID
                String name = EngineerReportUtils.filterSpecialCharacter(replaceSpecialSymbol(taskResult.getDeviceName()) + "_" + taskResult.getTaskId());
                // The list is stored under a key rebuilt from device name and task id, which can
                // differ from deviceNameTaskId if that argument was formed another way; the lookup
                // above uses deviceNameTaskId.
                EngineerReportDataContainer.messageEchoIndexMap.put(name, list);
                cmdAndFeatureIdMap.put(cmdJoin, idMap);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so one bad result does not stop report
            // generation; its echo index is just missing.
            LOGGER.error(InspectNLSMessage.inspect_create_message_echo_log_index_data_failed, e);
        }
    }

    /**
     * 已检测项数据处理
     *
     * @param checkedItemSummaryMap key:featureId  value：checkedItemSummary
     * @param featureResult         已检测项
     */
    private static void problemItemSummaryDataProcessor(Map<String, ProblemItemSummary> checkedItemSummaryMap, CmdFeatureResult featureResult) {
        // One summary per feature id; each further hit adds one to the failed device count, parsed
        // back from its string form.
        if (checkedItemSummaryMap.containsKey(featureResult.getFeatureId())) {
            ProblemItemSummary summary = checkedItemSummaryMap.get(featureResult.getFeatureId());
            summary.setFailedDevNum(String.valueOf(Integer.parseInt(summary.getFailedDevNum()) + 1));
            checkedItemSummaryMap.put(featureResult.getFeatureId(), summary);
        } else {
            ProblemItemSummary summary = new ProblemItemSummary();
            summary.setCategory(featureResult.getFaultType());
            summary.setRuleId(featureResult.getRuleId());
            summary.setTitle(InspectUtils.getFeatureName(featureResult));
            summary.setSeverityLevel(featureResult.getFaultLevel()); // 等级
            summary.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
            summary.setDescription(featureResult.getDescription());
            summary.setAdvice(featureResult.getSuggestion());
            summary.setCheckedResult(getCheckedResult(featureResult.getResult()));
            summary.setFailedDevNum("1");
            summary.setDeductedScore(String.valueOf(featureResult.getDeductedScore()));
            summary.setHit(true);
            checkedItemSummaryMap.put(featureResult.getFeatureId(), summary);
            EngineerReportDataContainer.problemItemSummaryDataContainer.add(summary);
        }
    }

    private static void problemItemSummarySortProcessorAndBigTextCheckAndSplit() {
        if (CollUtil.isNotEmpty(EngineerReportDataContainer.problemItemSummaryDataContainer)) {
            // 已检测项排序，复制一个对象因为处理的时候需要删除后再添加覆盖原始数据
            List<ProblemItemSummary> tempList = new ArrayList<>(EngineerReportDataContainer.problemItemSummaryDataContainer);
            // The container is replaced before refilling, so every item, split or not, is added
            // exactly once from tempList; appending to the old list would duplicate entries.
            EngineerReportDataContainer.problemItemSummaryDataContainer = new ArrayList<>();
            // 1、按照未通过设备数降序排序
            tempList.sort(Comparator.comparingInt(ProblemItemSummary::getFailDeviceNumber).reversed());
            // 2、按照结果降序排序
            tempList.sort(Comparator.comparingInt(ProblemItemSummary::getRiskTypeLevel).reversed());
            // 3、按照级别升序排序
            tempList.sort(Comparator.comparingInt(ProblemItemSummary::getSeverityLevelWeight));
            // 4、按照类别命中数降序排序
            // 4-1、统计各类别的命中数和未通过设备数
            Map<String, List<ProblemItemSummary>> countingCategoryMap = tempList.stream()
                    .collect(Collectors.groupingBy(ProblemItemSummary::getCategory, Collectors.toList()))
                    .entrySet()
                    .stream()
                    .sorted((k1, k2) -> {
                        Integer categoryHitSize1 = k1.getValue().size();
                        Integer categoryHitSize2 = k2.getValue().size();
                        // 4-2、如果命中数相同，则比较未通过设备数
                        if (categoryHitSize1.equals(categoryHitSize2)) {
                            Integer countingFailNum1 = k1.getValue().stream().mapToInt(ProblemItemSummary::getFailDeviceNumber).sum();
                            Integer countingFailNum2 = k2.getValue().stream().mapToInt(ProblemItemSummary::getFailDeviceNumber).sum();
                            return countingFailNum2.compareTo(countingFailNum1);
                        }
                        return categoryHitSize2.compareTo(categoryHitSize1);
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> newVal, LinkedHashMap::new));
            // 4-3、把排序后的类别已检测项集合复制回tempList
            tempList = new ArrayList<>();
            countingCategoryMap.values().forEach(tempList::addAll);
            // 对list按给定的长度截断,检查突破单元格长度的内容
            tempList.forEach(ps -> {
                String[] descriptionSubstring = new String[]{};
                String[] adviceSubstring = new String[]{};
                // Text at or above the EXCEL97 cell limit (32767 characters) cannot be written to
                // one cell, so it is split into chunks that become separate rows.
                if (ps.getDescription().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
                    // description长度超限，拆分子串
                    descriptionSubstring = EngineerReportUtils.splitString(ps.getDescription());
                }
                if (ps.getAdvice().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
                    // advice长度超限，拆分子串
                    adviceSubstring = EngineerReportUtils.splitString(ps.getAdvice());
                }
                // One row is made per chunk of the longer field; for example 3 description chunks
                // and 1 advice chunk give 3 rows, where rows 1 and 2 keep the full original advice
                // copied from ps and only row 0 gets the split advice chunk.
                int maxLength = Math.max(descriptionSubstring.length, adviceSubstring.length);
                if (maxLength > 0) {
                    for (int i = 0; i < maxLength; i++) {
                        ProblemItemSummary problemItemSummary = new ProblemItemSummary();
                        BeanUtilsExt.copyProperties(problemItemSummary, ps);
                        if (i < descriptionSubstring.length) {
                            problemItemSummary.setDescription(descriptionSubstring[i]);
                            problemItemSummary.setDescriptionExceed(true);
                        }
                        if (i < adviceSubstring.length) {
                            problemItemSummary.setAdvice(adviceSubstring[i]);
                            problemItemSummary.setAdviceExceed(true);
                        }
                        // splitSort records the chunk index so the rows of one item can be kept in
                        // order.
                        problemItemSummary.setSplitSort(i);
                        EngineerReportDataContainer.problemItemSummaryDataContainer.add(problemItemSummary);
                    }
                } else {
                    EngineerReportDataContainer.problemItemSummaryDataContainer.add(ps);
                }
            });
        }
    }

    // 风险或问题结果
    private static boolean isRiskOrProblem(CmdFeatureResult featureResult) {
        return RuleResultType.RISK.getValue().equals(featureResult.getResult()) || RuleResultType.PROBLEM.getValue().equals(featureResult.getResult());
    }

    private static boolean isRiskOrProblemOrToBeConfirmed(CmdFeatureResult featureResult) {
        return RuleResultType.RISK.getValue().equals(featureResult.getResult()) || RuleResultType.PROBLEM.getValue().equals(featureResult.getResult()) || RuleResultType.TO_BE_CONFIRMED.getValue().equals(featureResult.getResult());
    }

    // 结果值4表示异常
    private static boolean isException(CmdFeatureResult featureResult) {
        // Integer.valueOf throws NumberFormatException for a non-numeric result and the comparison
        // treats only the value 4 as an exception.
        return Objects.equals(Integer.valueOf(featureResult.getResult()), Integer.valueOf(4));
    }

    private static boolean isNormal(CmdFeatureResult featureResult) {
        return RuleResultType.OK.getValue().equals(featureResult.getResult());
    }

    private static void deviceVersionInfoDataProcessor(List<TaskResult> taskResults, Set<String> serialNumberSet) {
        Set<String> models = taskResults.stream().map(TaskResult::getDeviceModel).collect(Collectors.toSet());
        Map<String, Map<String, String>> maintainInfo = getMaintainInfoByDeviceSN(serialNumberSet);
        // map <设备型号, 生命周期信息>
        Map<String, InsDeviceLifeCycleInfo> maintenanceInfoMap = TotalReportService.getLifeCycleInfo(models);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
        taskResults.forEach(result -> {
            DeviceVersionInfo deviceVersionInfo = new DeviceVersionInfo();
            // Devices without maintenance data get an empty map, so every maintenance field below
            // is set to null.
            Map<String, String> maintainInfoMap = maintainInfo.getOrDefault(result.getSerialNumber(), Collections.emptyMap());
            String model = result.getDeviceModel();
            // The "RG-" or "rg-" prefix is removed before lookup, since the life cycle map is
            // queried with that form of the model; other casings are left unchanged.
            if (model.startsWith("RG-") || model.startsWith("rg-")) {
                model = model.substring(3);
            }
            InsDeviceLifeCycleInfo info = maintenanceInfoMap.get(model);
            // 未获取到的默认设置
            if (info == null) {
                deviceVersionInfo.setLifeCycleStatus("GA");
                deviceVersionInfo.setEosDate("--");
            } else {
                // 生命周期状态
                if (InspectNLSMessage.inspect_service_stopped.equals(info.getStatus())) {
                    deviceVersionInfo.setLifeCycleStatus("EOS");
                } else if (InspectNLSMessage.inspect_discontinued.equals(info.getStatus())) {
                    deviceVersionInfo.setLifeCycleStatus("EOM");
                } else {
                    deviceVersionInfo.setLifeCycleStatus("GA");
                }
                // eos时间
                java.sql.Date eosDate = info.getEosDate();
                if (eosDate != null) {
                    deviceVersionInfo.setEosDate(eosDate.toString());
                } else {
                    deviceVersionInfo.setEosDate("--");
                }
            }
            EngineerReportDataContainer.deviceVersionInfoDataContainer.add(deviceVersionInfo
                    .setDeviceType(ObjectUtil.defaultIfNull(result.getDeviceType(), DeviceType.UNKNOWN).getText())
                    .setDeviceName(result.getDeviceName())
                    .setDeviceModel(result.getDeviceModel())
                    .setHardwareVersion(result.getHardwareVersion())
                    .setSoftwareVersion(result.getSoftwareVersion())
                    .setPatchVersion(result.getPatchVersion())
                    .setDeviceIp(result.getDeviceIp())
                    .setSerialNumber(result.getSerialNumber())
                    .setMaintainState(maintainInfoMap.get("warrantyType"))
                    .setMaintainProduct(maintainInfoMap.get("rjMaintainService"))
                    .setMaintainStartTime(maintainInfoMap.get("warrantyStartDate"))
                    .setMaintainEndTime(maintainInfoMap.get("warrantyEndDate"))
                    .setDeviceStartTime(result.getStartTime())
                    .setOrderNumber(maintainInfoMap.get("orderNumber"))
                    .setTemplateName(result.getAppPluginId())
                    .setInspectScore(String.valueOf(result.getRuleResultScore()) )
                    .setCollectTime(Objects.isNull(result.getCollectEndDate()) ? "--" :
                            LocalDateTime.ofInstant(result.getCollectEndDate().toInstant(), ZoneId.systemDefault()).format(dateTimeFormatter)));
        });
    }

    private static void deviceVersionInfoHomeDataProcessor(List<TaskResult> taskResults) {
        // 以设备型号、软件版本、补丁版本对同一个任务下的设备进行分组统计
        // 设备型号-》软件版本-》补丁版本-》相同版本的设备集合
        Map<String, Map<String, Map<String, List<TaskResult>>>> deviceVersionInfoHomeMap = taskResults.stream()
                .collect(Collectors.groupingBy(TaskResult::getDeviceModel, Collectors.groupingBy(TaskResult::getSoftwareVersion, Collectors.groupingBy(TaskResult::getPatchVersion, Collectors.toList()))));
        // 嵌套统计
        deviceVersionInfoHomeMap.forEach((deviceModel, softwareVersionDeviceMap) -> softwareVersionDeviceMap.forEach((softwareVersion, patchVersionMap)
                -> patchVersionMap.forEach((key, taskResultList) -> {
            // Every list from groupingBy holds at least one element, so get(0) is safe; its fields
            // stand for the whole group.
            TaskResult taskResult = taskResultList.get(0);
            DeviceVersionInfoHome deviceVersionInfoHome = new DeviceVersionInfoHome();
            EngineerReportDataContainer.deviceVersionInfoHomeDataContainer.add(deviceVersionInfoHome.setDeviceModel(taskResult.getDeviceModel())
                    .setSoftwareVersion(taskResult.getSoftwareVersion())
                    .setPatchVersion(taskResult.getPatchVersion())
                    .setDeviceCount(String.valueOf(taskResultList.size())));
        })));
    }

    private static void checkedItemDescDataProcessor(Set<String> engineerReport, CmdFeatureResult featureResult, Set<String> ruleIdSet) {
        if (!engineerReport.contains("checkedItemDesc")) {
            return;
        }

        // Set.add returns false for a rule id already seen, so each rule is described once per
        // report.
        if (ruleIdSet.add(featureResult.getRuleId())) {
            CheckedItemDesc desc = new CheckedItemDesc();
            desc.setCategory(featureResult.getFaultType());
            desc.setRuleId(featureResult.getRuleId());
            desc.setTitle(InspectUtils.getFeatureName(featureResult));
            desc.setSeverityLevel(featureResult.getFaultLevel());
            desc.setDescription(featureResult.getDescription());
            desc.setAdvice(featureResult.getSuggestion());
            EngineerReportDataContainer.checkedItemDescDataContainer.add(desc);
        }
    }

    private static void problemSummaryDataProcessor(Map<String, String> deviceGroupMap, TaskResult taskResult, CmdFeatureResult featureResult) {
        ProblemSummary ps = new ProblemSummary();
        ps.setCategory(featureResult.getFaultType());
        ps.setTitle(InspectUtils.getFeatureName(featureResult));
        ps.setSeverityLevel(featureResult.getFaultLevel());  // 等级
        ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
        ps.setDescription(featureResult.getDescription());
        ps.setAdvice(featureResult.getSuggestion());
        ps.setDeviceName(taskResult.getDeviceName());
        // Devices whose task package has no group mapping are shown under "--".
        ps.setDeviceGroup(deviceGroupMap.getOrDefault(taskResult.getTaskPackageId(), "--"));
        ps.setDeviceType(ObjectUtil.defaultIfNull(taskResult.getDeviceType(), DeviceType.UNKNOWN).getText());
        ps.setDeviceIp(taskResult.getDeviceIp());
        ps.setDeviceModel(taskResult.getDeviceModel());
        ps.setSoftwareVersion(taskResult.getSoftwareVersion());
        ps.setPatchVersion(taskResult.getPatchVersion());
        // A missing analysis end date is stored as 0.
        ps.setFinishedTime(Objects.isNull(taskResult.getAnalysisEndDate()) ? 0L : taskResult.getAnalysisEndDate().getTime());
        ps.setMessageLink(getMessageLinkAddress(taskResult, featureResult));
        ps.setDeductedScore(featureResult.getDeductedScore());
        ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
        ps.setFeatureId(featureResult.getFeatureId());
        // This method adds the summary through the split helper rather than directly, so long text
        // is split into several rows.
        problemSummaryBigTextCheckAndSplit(ps);
    }

    private static ConfigExceptionSummary configExceptionDataProcessor(TaskResult taskResult, CmdFeatureResult featureResult) {
        ConfigExceptionSummary ps = new ConfigExceptionSummary();
        ps.setCategory(featureResult.getFaultType());
        ps.setTitle(InspectUtils.getFeatureName(featureResult));
        // 等级
        ps.setSeverityLevel(featureResult.getFaultLevel());
        ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
        ps.setRuleId(featureResult.getRuleId());
        ps.setDescription(featureResult.getDescription());
        String value = String.valueOf(featureResult.getDeductedScore());
        // A deduction of zero is shown as a message instead of the number.
        ps.setSignalDeckPoint(Objects.equals(value, "0")? InspectNLSMessage.inspect_no_deduction_on_inspection_failure : value);
        ps.setExplain(featureResult.getSuggestion());
        ps.setDeviceIp(taskResult.getDeviceIp());
        ps.setDeviceName(taskResult.getDeviceName());
        Set<String> unCollectCommands = featureResult.getUnCollectCommands();
        if (CollUtil.isNotEmpty(unCollectCommands)) {
            ps.setDeviceCmd(String.join("、", unCollectCommands));
        }
        return ps;
    }

    private static void configExceptionDataProcessorAdd(List<ConfigExceptionSummary> configExceptionSummaryList) {
        if (CollUtil.isEmpty(configExceptionSummaryList)) {
            return;
        }

        // groupingBy throws NullPointerException if a summary has a null rule id.
        Map<String, List<ConfigExceptionSummary>> listMap = configExceptionSummaryList.stream().collect(Collectors.groupingBy(ConfigExceptionSummary::getRuleId));
        listMap.forEach((key, configExceptionSummaries) -> {
            // The first summary of each rule stands for the group: it is mutated to carry the
            // device count and merged device list, and only it is added to the container.
            ConfigExceptionSummary configExceptionSummary = configExceptionSummaries.get(0);
            String value = String.valueOf(configExceptionSummaries.size());
            configExceptionSummary.setDeviceNum(value);
            configExceptionSummary.setDevice(configExceptionSummary.addDevice(configExceptionSummaries));
            EngineerReportDataContainer.configExceptionSummaryDataContainer.add(configExceptionSummary);
        });
    }


    /**
     * Builds one CheckSyslogContainer for each distinct keyword match found across all tasks, and
     * appends each one to the shared static container.
     */
    private static void checkSyslogContainerContainerAdd(TaskPackageHistory taskPackage, List<TaskResult> taskResults, File dir) {
        List<KeywordInfoVo> keywordInfoVoList = new ArrayList<>();
        for (TaskResult taskResult : taskResults) {
            Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(), taskPackage.getId(), "tasks", taskResult.getTaskId(), "rule-result.bin");
            // Each task's rule-result.bin is read through a byte-inverting stream and decoded as
            // UTF-8. The content holds one JSON CmdFeatureResult per line, and blank lines are
            // skipped.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new InvertByteInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    CmdFeatureResult featureResult = JsonUtils.toBean(line, CmdFeatureResult.class);
                    List<CmdFeatureResult.KeywordInfo> keywordInfoList = featureResult.getKeywordInfoList();
                    if (CollUtil.isNotEmpty(keywordInfoList)) {
                        List<KeywordInfoVo> keywordInfoVos = keywordInfoList.stream().map(k -> {
                            KeywordInfoVo keywordInfoVo1 = new KeywordInfoVo();
                            BeanUtil.copyProperties(k, keywordInfoVo1);
                            String ip = StringUtils.isNotBlank(taskResult.getDeviceIp()) ? taskResult.getDeviceIp() : InspectNLSMessage.inspect_unknown_exclamation;
                            // The label "name(IP:ip)" is also the key used later to count devices
                            // and group them. When the IP is blank, a localized unknown marker is
                            // used in its place.
                            keywordInfoVo1.setDevice(taskResult.getDeviceName() + "(IP:" + ip + ")");
                            if (StringUtils.isNotBlank(featureResult.getLogFilterTimeVal()) && StringUtils.isNotBlank(featureResult.getLogFilterTimeUnit())) {
                                keywordInfoVo1.initLogFilterTime(featureResult.getLogFilterTimeVal(), featureResult.getLogFilterTimeUnit());
                            }
                            return keywordInfoVo1;
                        }).collect(Collectors.toList());
                        keywordInfoVoList.addAll(keywordInfoVos);
                    }
                }
            } catch (NoSuchFileException exp) {
                LOGGER.error(InspectNLSMessage.inspect_file_not_found, path);
            } catch (Exception exp) {
                LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed, path, exp);
            } catch (Error exp) {
                LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed_package_task, taskPackage.getId(), taskResult.getTaskId(), exp);
                CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_data_too_large_to_read, "error");
                throw exp;
            }
        }
        Map<String, List<KeywordInfoVo>> keywordInfoByMatchMap = keywordInfoVoList.stream().collect(Collectors.groupingBy(KeywordInfoVo::getKeywordMatch));
        for (Map.Entry<String, List<KeywordInfoVo>> stringListEntry : keywordInfoByMatchMap.entrySet()) {
            List<KeywordInfoVo> value = stringListEntry.getValue();
            // The first entry of each group supplies the keyword, log example, reason and advice
            // templates, and the log filter time for the whole group.
            KeywordInfoVo keywordInfoVo = value.get(0);
            CheckSyslogContainer checkSyslogContainer = new CheckSyslogContainer();
            checkSyslogContainer.setKeywordMatch(keywordInfoVo.getKeywordMatch());
            checkSyslogContainer.setLogExample(keywordInfoVo.getLogExample());
            // The distinct step runs on the raw strings before they are split. A set of String[]
            // compares arrays by identity, so it would not merge equal arrays.
            Set<String[]> extractsList = value.stream().map(KeywordInfoVo::getExtracts).collect(Collectors.toSet()).stream().map(u -> StringUtils.split(u, ",")).collect(Collectors.toSet());
            String errorReasonSource = keywordInfoVo.getErrorReasonSource();
            // Matches placeholders of the form $$<name>$$. The nth placeholder becomes field n of
            // every distinct extracts string, split on commas, with the results joined by commas.
            // For example, extracts "a,b" and "c,d" turn the second placeholder into "b,d" or
            // "d,b", since the set has no fixed order. Arrays shorter than n are left out, so a
            // placeholder can become empty.
            Matcher matcherErrorReason = Pattern.compile("\\$\\$<[^>]+>\\$\\$").matcher(errorReasonSource);
            int index = 0;
            while (matcherErrorReason.find()) {
                String group = matcherErrorReason.group();
                int finalIndex = index++;
                // String.replace swaps every copy of this placeholder text. If the same
                // placeholder appears again later, it no longer exists in the string, so only its
                // first index is used.
                errorReasonSource = errorReasonSource.replace(group,
                        extractsList.stream().filter(strings -> strings != null && strings.length > finalIndex).map(strings -> strings[finalIndex]).collect(Collectors.joining(",")));
            }
            String adviceSource = keywordInfoVo.getAdviceSource();
            // This uses the same placeholder and index rules as the error reason template, with
            // the index starting again at 0.
            Matcher matcherAdvice = Pattern.compile("\\$\\$<[^>]+>\\$\\$").matcher(adviceSource);
            index = 0;
            while (matcherAdvice.find()) {
                String group = matcherAdvice.group();
                int finalIndex = index++;
                adviceSource = adviceSource.replace(group,
                        extractsList.stream().filter(strings -> strings != null && strings.length > finalIndex).map(strings -> strings[finalIndex]).collect(Collectors.joining(",")));
            }
            checkSyslogContainer.setErrorReason(errorReasonSource);
            checkSyslogContainer.setAdvice(adviceSource);
            //2. word 设备列表
            Map<String, List<KeywordInfoVo>> keywordByDeciceMap = value.stream().collect(Collectors.groupingBy(KeywordInfoVo::getDevice));
            // This counts distinct device labels, not the number of log entries.
            checkSyslogContainer.setDeviceNum(keywordByDeciceMap.keySet().size());
            StringBuffer stringBuffer = new StringBuffer();
            int lineCount = 0;
            if (DEBUG) {
                for (Map.Entry<String, List<KeywordInfoVo>> listEntry : keywordByDeciceMap.entrySet()) {
                    String device = listEntry.getKey();
                    List<KeywordInfoVo> keywordInfoVos = listEntry.getValue();
                    stringBuffer.append(device).append("\n");
                    lineCount++;
                    // Entries with null or empty extracts share one group keyed by "", and that
                    // group gets no prefix line.
                    Map<String, List<KeywordInfoVo>> keywordByExtracts = keywordInfoVos.stream().collect(Collectors.groupingBy(extracts -> extracts.getExtracts() != null && !extracts.getExtracts().isEmpty() ? extracts.getExtracts() : ""));
                    for (Map.Entry<String, List<KeywordInfoVo>> entry : keywordByExtracts.entrySet()) {
                        for (KeywordInfoVo infoVo : entry.getValue()) {
                            stringBuffer.append("  ").append(InspectNLSMessage.inspect_timestamp).append(infoVo.getTimeStamp()).append("】");
                            if (StringUtils.isNotBlank(entry.getKey()) && !Objects.equals(entry.getKey(), "")) {
                                stringBuffer.append(InspectNLSMessage.inspect_device_prefix).append(entry.getKey()).append("】");
                            }
                            if (!entry.getValue().isEmpty()) {
                                stringBuffer.append("（");
                                if (StringUtils.isNotBlank(keywordInfoVo.getLogFilterTime())) {
                                    stringBuffer.append(keywordInfoVo.getLogFilterTime()).append("，");
                                }
                                stringBuffer.append(InspectNLSMessage.inspect_occurrence_count).append(entry.getValue().size()).append(InspectNLSMessage.inspect_times);
                            }
                            stringBuffer.append("\n");
                            lineCount++;
                        }
                    }
                }
            } else {
                for (Map.Entry<String, List<KeywordInfoVo>> listEntry : keywordByDeciceMap.entrySet()) {
                    String device = listEntry.getKey();
                    List<KeywordInfoVo> keywordInfoVos = listEntry.getValue();
                    stringBuffer.append(device).append("\n");
                    lineCount++;
                    Map<String, List<KeywordInfoVo>> keywordByExtracts = keywordInfoVos.stream().collect(Collectors.groupingBy(extracts -> extracts.getExtracts() != null && !extracts.getExtracts().isEmpty() ? extracts.getExtracts() : ""));
                    for (Map.Entry<String, List<KeywordInfoVo>> entry : keywordByExtracts.entrySet()) {
                        // Outside debug mode, each extracts group writes one line carrying the
                        // latest timestamp and the group's occurrence count. Debug mode instead
                        // writes one line per occurrence, and each of those lines repeats the full
                        // group count.
                        Optional<KeywordInfoVo> max = entry.getValue().stream().max(Comparator.comparing(KeywordInfoVo::getTimeStamp));
                        max.ifPresent(infoVo1 -> stringBuffer.append("  ").append(InspectNLSMessage.inspect_timestamp).append(infoVo1.getTimeStamp()).append("】"));
                        if (StringUtils.isNotBlank(entry.getKey()) && !Objects.equals(entry.getKey(), "")) {
                            stringBuffer.append(InspectNLSMessage.inspect_device_prefix).append(entry.getKey()).append("】");
                        }
                        if (!entry.getValue().isEmpty()) {
                            stringBuffer.append("（");
                            if (StringUtils.isNotBlank(keywordInfoVo.getLogFilterTime())) {
                                stringBuffer.append(keywordInfoVo.getLogFilterTime()).append("，");
                            }
                            stringBuffer.append(InspectNLSMessage.inspect_occurrence_count).append(entry.getValue().size()).append(InspectNLSMessage.inspect_times);
                        }
                        stringBuffer.append("\n");
                        lineCount++;
                    }
                }
            }
            checkSyslogContainer.setDevice(stringBuffer.toString());
            //3. 日志片段文件落地
            if (lineCount > DEBUG_NUM || stringBuffer.toString().length() > 30000) {
                File file = new File(dir, "syslogData" + UUID.randomUUID() + ".txt");
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    writer.write(stringBuffer.toString());
                } catch (IOException e) {
                    LOGGER.error(InspectNLSMessage.inspect_file_write_failed, file.getName(), e);
                }
                checkSyslogContainer.setFile(file);
            }
            // The container is static, so results pile up across calls until some other code
            // clears it.
            EngineerReportDataContainer.checkSyslogContainerContainer.add(checkSyslogContainer);
        }
    }
    /**
     * Maps one failed feature result to a summary row for a single device.
     */
    private static DeviceExceptionSummary deviceExceptionDataProcessor(TaskResult taskResult, CmdFeatureResult featureResult) {
        DeviceExceptionSummary ps = new DeviceExceptionSummary();
        ps.setCategory(featureResult.getFaultType());
        ps.setTitle(InspectUtils.getFeatureName(featureResult));
        ps.setSeverityLevel(featureResult.getFaultLevel());
        ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
        ps.setRuleId(featureResult.getRuleId());
        ps.setDescription(featureResult.getDescription());
        String value = String.valueOf(featureResult.getDeductedScore());
        // A deducted score of 0 is shown as a localized message instead of the digit.
        ps.setSignalDeckPoint(Objects.equals(value, "0") ? InspectNLSMessage.inspect_no_deduction_on_inspection_failure : value);
        ps.setExplain(featureResult.getSuggestion());
        ps.setDeviceIp(taskResult.getDeviceIp());
        ps.setDeviceName(taskResult.getDeviceName());
        Set<String> unCollectCommands = featureResult.getUnCollectCommands();
        if (CollUtil.isNotEmpty(unCollectCommands)) {
            // Commands that were not collected are joined with "、". The field stays unset when
            // there are none.
            ps.setDeviceCmd(String.join("、", unCollectCommands));
        }
        return ps;
    }

    /**
     * Merges the rows by rule id. The first row of each group is reused and given the device list
     * and count.
     */
    private static void deviceExceptionDataProcessorAdd(List<DeviceExceptionSummary> deviceExceptionSummaryList) {
        if (CollUtil.isEmpty(deviceExceptionSummaryList)) {
            return;
        }
        Map<String, List<DeviceExceptionSummary>> listMap = deviceExceptionSummaryList.stream().collect(Collectors.groupingBy(DeviceExceptionSummary::getRuleId));
        listMap.forEach(((key, deviceExceptionSummaries) -> {
            DeviceExceptionSummary deviceExceptionSummary = deviceExceptionSummaries.get(0);
            // The count is the number of rows for the rule, so one device that appears twice is
            // counted twice.
            String value = String.valueOf(deviceExceptionSummaries.size());
            deviceExceptionSummary.setDeviceNum(value);
            deviceExceptionSummary.setDevice(deviceExceptionSummary.addDevice(deviceExceptionSummaries));
            EngineerReportDataContainer.deviceExceptionSummaryDataContainer.add(deviceExceptionSummary);
        }));
    }

    /**
     * Produces config problem rows from template module items and from template sub-rules.
     */
    private static void configProblemSummaryDataProcessor(Map<String, String> deviceGroupMap,
                                                          TaskResult taskResult, CmdFeatureResult featureResult) {
        // Nothing is produced when the result has neither modules nor rules.
        if (CollectionUtils.isEmpty(featureResult.getConfigTemplateModule()) &&
                CollectionUtils.isEmpty(featureResult.getConfigTemplateRule())) {
            return;
        }
        if (CollectionUtils.isNotEmpty(featureResult.getConfigTemplateModule())) {
            List<CmdFeatureResult.ConfigTemplateModule> configTemplateModules
                    = featureResult.getConfigTemplateModule();
            String configName = featureResult.getConfigTemplateInfo().getName();
            for (CmdFeatureResult.ConfigTemplateModule configTemplateModule : configTemplateModules) {
                List<CmdFeatureResult.ConfigTemplateItem> configTemplateItem = configTemplateModule.getItems();
                if (CollectionUtils.isEmpty(configTemplateItem)) {
                    continue;
                }
                // 确保先根命令来排列
                configTemplateItem.sort(Comparator.comparing(level1Cmd,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(CmdFeatureResult.ConfigTemplateItem::getType)
                );
                for (CmdFeatureResult.ConfigTemplateItem templateItem : configTemplateItem) {
                    ConfigProblemSummary ps = new ConfigProblemSummary();
                    ps.setTitle(configName);
                    ps.setCategory(featureResult.getFaultType());
                    ps.setSeverityLevel(featureResult.getFaultLevel());
                    ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
                    // Rule type 1 marks rows built from template modules. Rows built from
                    // sub-rules leave it unset.
                    ps.setRuleType(1);
                    ps.setModuleName(configTemplateModule.getModule());
                    ps.setCmd(cleanCmd.apply(templateItem.getCmd()));
                    ps.setParentCmd(cleanCmd.apply(templateItem.getParentCmd()));
                    // Module error types are 0 for extra commands, 1 for missing commands and 2
                    // for wrong commands. Any other type leaves the description and advice unset.
                    if (templateItem.getType().equals("more")) {
                        ps.setModuleErrorType(0);
                        ps.setDescription(
                                InspectNLSMessage.inspect_module + configTemplateModule.getModule()
                                        + InspectNLSMessage.inspect_multiple_commands + templateItem.getCmd()
                        );
                        ps.setAdvice(InspectNLSMessage.inspect_remove_extra_commands);
                    } else if (templateItem.getType().equals("miss")) {
                        ps.setModuleErrorType(1);
                        ps.setDescription(
                                InspectNLSMessage.inspect_module + configTemplateModule.getModule()
                                        + InspectNLSMessage.inspect_missing_command + templateItem.getCmd()
                        );
                        ps.setAdvice(InspectNLSMessage.inspect_add_correct_command);
                    } else if (templateItem.getType().equals("error")) {
                        ps.setModuleErrorType(2);
                        ps.setDescription(
                                InspectNLSMessage.inspect_module + configTemplateModule.getModule()
                                        + InspectNLSMessage.inspect_wrong_commands + templateItem.getCmd()
                        );
                        ps.setAdvice(InspectNLSMessage.inspect_remove_extra_commands);
                    }
                    ps.setDeviceName(taskResult.getDeviceName());
                    // "--" is used when the task package has no group.
                    ps.setDeviceGroup(deviceGroupMap.getOrDefault(taskResult.getTaskPackageId(), "--"));
                    ps.setDeviceType(ObjectUtil.defaultIfNull(taskResult.getDeviceType(), DeviceType.UNKNOWN).getText());
                    ps.setDeviceIp(taskResult.getDeviceIp());
                    ps.setDeviceModel(taskResult.getDeviceModel());
                    ps.setSoftwareVersion(taskResult.getSoftwareVersion());
                    ps.setPatchVersion(taskResult.getPatchVersion());
                    // A missing analysis end time is stored as 0.
                    ps.setFinishedTime(Objects.isNull(taskResult.getAnalysisEndDate()) ? 0 : taskResult.getAnalysisEndDate().getTime());
                    ps.setDeductedScore(featureResult.getDeductedScore());
                    ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
                    ps.setFeatureId(featureResult.getFeatureId());
                    ps.setConfigTemplateModule(featureResult.getConfigTemplateModule());
                    ps.setConfigTemplateRule(featureResult.getConfigTemplateRule());
                    // 检查字符串长度并拆分（如果需要）
                    configProblemSummaryBigTextCheckAndSplit(ps);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(featureResult.getConfigTemplateRule())) {
            List<CmdFeatureResult> configTemplateRule = featureResult.getConfigTemplateRule();
            for (CmdFeatureResult cmdFeatureResult : configTemplateRule) {
                // Sub-rules with result 0 produce no row.
                if (cmdFeatureResult.getResult() == 0) {
                    continue;
                }
                ConfigProblemSummary ps = new ConfigProblemSummary();
                ps.setCategory(featureResult.getFaultType());
                // The title comes from the sub-rule, while the category, level and risk come from
                // the parent result.
                ps.setTitle(InspectUtils.getFeatureName(cmdFeatureResult));
                ps.setSeverityLevel(featureResult.getFaultLevel());
                ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
                ps.setDescription(cmdFeatureResult.getDescription());
                ps.setAdvice(cmdFeatureResult.getSuggestion());
                ps.setDeviceName(taskResult.getDeviceName());
                ps.setDeviceGroup(deviceGroupMap.getOrDefault(taskResult.getTaskPackageId(), "--"));
                ps.setDeviceType(ObjectUtil.defaultIfNull(taskResult.getDeviceType(), DeviceType.UNKNOWN).getText());
                ps.setDeviceIp(taskResult.getDeviceIp());
                ps.setDeviceModel(taskResult.getDeviceModel());
                ps.setSoftwareVersion(taskResult.getSoftwareVersion());
                ps.setPatchVersion(taskResult.getPatchVersion());
                ps.setFinishedTime(Objects.isNull(taskResult.getAnalysisEndDate()) ? 0 : taskResult.getAnalysisEndDate().getTime());
                ps.setMessageLink(getMessageLinkAddress(taskResult, featureResult));
                ps.setDeductedScore(featureResult.getDeductedScore());
                ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
                ps.setFeatureId(featureResult.getFeatureId());
                ps.setConfigTemplateModule(featureResult.getConfigTemplateModule());
                ps.setConfigTemplateRule(featureResult.getConfigTemplateRule());
                // 检查字符串长度并拆分（如果需要）
                configProblemSummaryBigTextCheckAndSplit(ps);
            }
        }

    }


    /**
     * 获取问题设备消息回显文件夹路径
     *
     * @param taskResult    任务结果
     * @param featureResult 检查项结果
     * @return 消息回显路径
     */
    private static String getMessageLinkAddress(TaskResult taskResult, CmdFeatureResult featureResult) {
        // 文件夹名称格式：设备名称_任务名称
        String deviceAndTaskId =
                EngineerReportUtils.filterSpecialCharacter(replaceSpecialSymbol(taskResult.getDeviceName()) + "_" +
                        taskResult.getTaskId());
        // 从消息回显的文件索引中获取消息回显路径
        List<Map<String, String>> maps = EngineerReportDataContainer.messageEchoIndexMap.get(deviceAndTaskId);
        // Each index map pairs a feature ID with a file name. The first map that holds the feature
        // wins.
        if (Objects.nonNull(maps)) {
            for (Map<String, String> map : maps) {
                if (map.containsKey(featureResult.getFeatureId())) {
                    // key的值是检查项ID，value的值是文件名称
                    return deviceAndTaskId + "/" + map.get(featureResult.getFeatureId());
                }
            }
        }
        // When the feature has no echo file, this placeholder is shown instead of a link.
        return "--";
    }

    /**
     * 将#替换为_
     */
    private static String replaceSpecialSymbol(String source) {
        // A "#" in the device name becomes "_". The same rule is used when the log folders are
        // named, so the links and the folders match.
        return source.replace("#", "_");
    }

    /**
     * 问题总结大文本校验与生成
     *
     * @param ps 问题总结信息
     */
    private static void problemSummaryBigTextCheckAndSplit(ProblemSummary ps) {
        String[] descriptionSubstring = new String[0];
        String[] adviceSubstring = new String[0];
        // Text at or above the Excel 97 cell text limit is split into pieces. One summary copy is
        // made per piece, up to the longer of the two piece counts. Each copy carries its index in
        // splitSort. When only one field is split, the other field keeps the original text in
        // every copy. For example, a long description cut into 3 pieces with a short advice gives
        // 3 rows, and all 3 hold the same advice.
        if (ps.getDescription().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            descriptionSubstring = EngineerReportUtils.splitString(ps.getDescription());
        }
        if (ps.getAdvice().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            adviceSubstring = EngineerReportUtils.splitString(ps.getAdvice());
        }
        int maxLength = Math.max(descriptionSubstring.length, adviceSubstring.length);
        if (maxLength > 0) {
            for (int i = 0; i < maxLength; i++) {
                ProblemSummary problemSummary = new ProblemSummary();
                BeanUtilsExt.copyProperties(problemSummary, ps);
                if (i < descriptionSubstring.length) {
                    problemSummary.setDescription(descriptionSubstring[i]);
                    problemSummary.setDescriptionExceed(true);
                }
                if (i < adviceSubstring.length) {
                    problemSummary.setAdvice(adviceSubstring[i]);
                    problemSummary.setAdviceExceed(true);
                }
                problemSummary.setSplitSort(i);
                EngineerReportDataContainer.problemSummaryDataContainer.add(problemSummary);
            }
        } else {
            // Text under the limit is added unchanged as a single row.
            EngineerReportDataContainer.problemSummaryDataContainer.add(ps);
        }
    }

    /**
     * 问题配置总结大文本校验与生成
     *
     * @param ps 问题配置总结信息
     */
    private static void configProblemSummaryBigTextCheckAndSplit(ConfigProblemSummary ps) {
        String[] descriptionSubstring = new String[0];
        String[] adviceSubstring = new String[0];
        // This uses the same splitting rule as for problem summaries.
        if (ps.getDescription().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            descriptionSubstring = EngineerReportUtils.splitString(ps.getDescription());
        }
        if (ps.getAdvice().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            adviceSubstring = EngineerReportUtils.splitString(ps.getAdvice());
        }
        int maxLength = Math.max(descriptionSubstring.length, adviceSubstring.length);
        if (maxLength > 0) {
            for (int i = 0; i < maxLength; i++) {
                ConfigProblemSummary problemSummary = new ConfigProblemSummary();
                BeanUtilsExt.copyProperties(problemSummary, ps);
                if (i < descriptionSubstring.length) {
                    problemSummary.setDescription(descriptionSubstring[i]);
                    problemSummary.setDescriptionExceed(true);
                }
                if (i < adviceSubstring.length) {
                    problemSummary.setAdvice(adviceSubstring[i]);
                    problemSummary.setAdviceExceed(true);
                }
                problemSummary.setSplitSort(i);
                EngineerReportDataContainer.configProblemSummaryDataContainer.add(problemSummary);
            }
        } else {
            EngineerReportDataContainer.configProblemSummaryDataContainer.add(ps);
        }
    }


    /**
     * 将消息回显数据写入磁盘中
     */
    private static void createReportLogFragments(Path messageEchoDir,
                                                 List<TaskResult> taskResults,
                                                 long statisticReportCount) throws InterruptedException {
        long start = System.currentTimeMillis();
        // With a positive report count, echo logs are written on a background thread so the caller
        // does not wait. Otherwise they are written before this method returns.
        if (statisticReportCount > 0) {
            // 统计报告数大于0时，异步生成消息回显日志
            LOGGER.info(InspectNLSMessage.inspect_generate_message_echo);
            // This is a one-thread pool for a single task. It is shut down in that task's own
            // finally block.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingDeque<>());

            executor.execute(() -> {
                try {
                    createLog(messageEchoDir, taskResults);
                } catch (InterruptedException e) {
                    LOGGER.info(InspectNLSMessage.inspect_async_message_echo_async_generation_failed, e);
                    // The interrupt flag is restored so the pool thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.info(InspectNLSMessage.inspect_async_message_echo_generation_failed, e);
                } finally {
                    DeviceLoginService.printCostTime(start, InspectNLSMessage.inspect_message_echo_async_success);
                    // This flag pairs with singleExcelComplete. Whichever job finishes last clears
                    // messageEchoIndexMap, because both the detail workbooks and the echo logs
                    // read that index. Clearing it earlier would leave the other job without link
                    // targets.
                    messageEchoComplete = true;
                    if (singleExcelComplete) {
                        EngineerReportDataContainer.messageEchoIndexMap.clear();
                    }
                    EngineerReportDataContainer.ruleResultSummariesDataContainer.clear();
                    executor.shutdown();
                }
            });
        } else {
            // 否则同步生成消息回显日志
            createLog(messageEchoDir, taskResults);
            EngineerReportDataContainer.ruleResultSummariesDataContainer.clear();

            DeviceLoginService.printCostTime(start, InspectNLSMessage.inspect_message_echo_sync);
        }
    }

    /**
     * 创建消息回显日志
     *
     * @param messageEchoDir 消息回显日志文件夹
     * @param taskResults    各设备任务执行结果
     */
    private static void createLog(Path messageEchoDir, List<TaskResult> taskResults) throws InterruptedException {
        // 多个线程共用，需同步访问
        Map<String, Map<String, FeatureEntry>> featureMap = Collections.synchronizedMap(new HashMap<>());
        CountDownLatch countDownLatch = new CountDownLatch(taskResults.size());
        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(3,
                        3,
                        0,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingDeque<>(),
                        new ThreadFactoryBuilder().setNameFormat(InspectNLSMessage.inspect_message_echo_generation)
                                .build());
        for (TaskResult taskResult : taskResults) {
            executor.execute(() -> {
                try (LogMap logMap = InspectService.readCollectBin(taskResult.getTaskPackageId(),
                        taskResult.getTaskId())) {
                    if (executor.isShutdown() || isCancel()) {
                        return;
                    }
                    // Slot task IDs produce no echo logs of their own.
                    if (EngineerReportUtils.isSlotTaskId(taskResult.getTaskId())) {
                        return;
                    }
                    Map<String, FeatureEntry> featureEntries =
                            featureMap.computeIfAbsent(taskResult.getAppPluginId(), key -> {
                                try {
                                    return TemplateBsonDataLoader.getInstance()
                                            .getTemplateById(taskResult.getAppPluginId())
                                            .map(TemplateDto::getFeatureEntries)
                                            .map(it -> it.stream()
                                                    .collect(Collectors.toMap(FeatureEntry::getRuleId,
                                                            value -> value,
                                                            (a, b) -> a)))
                                            .orElse(null);
                                } catch (Exception e) {
                                }
                                return null;
                            });
                    // Without any feature entries there is nothing to resolve commands from, so
                    // the device is skipped.
                    if (MapUtils.isEmpty(featureEntries)) {
                        return;
                    }
                    // 获取文件夹名称
                    String taskDir = EngineerReportUtils.filterSpecialCharacter(replaceSpecialSymbol(
                            taskResult.getDeviceName()) + "_" + taskResult.getTaskId());
                    // 获取指定的文件路径
                    List<Map<String, String>> maps = EngineerReportDataContainer.messageEchoIndexMap.get(taskDir);
                    // Only rules present in the template get a log file. Results for other rules
                    // are ignored.
                    EngineerReportDataContainer.ruleResultSummariesDataContainer.get(taskResult.getTaskId())
                            .forEach(result -> {
                                if (!featureEntries.containsKey(result.getRuleId())) {
                                    return;
                                }
                                // The empty path marks "no file name in the index". The write step
                                // below checks for it.
                                Path logPath = Paths.get("");

                                if (Objects.nonNull(maps)) {
                                    for (Map<String, String> map : maps) {
                                        if (map.containsKey(result.getFeatureId())) {
                                            // key的值是检查项ID，value的值是文件名称
                                            logPath = Paths.get(messageEchoDir.toString(), taskDir,
                                                    map.get(result.getFeatureId()));
                                            break;
                                        }
                                    }
                                }

                                Set<String> usedCommands = result.getUsedCommands();
                                List<String> cmds = new ArrayList<>();
                                if (CollUtil.isNotEmpty(usedCommands)) {
                                    cmds = new ArrayList<>(usedCommands);
                                }
                                // When the result recorded no commands, the commands declared by
                                // the template's algorithm are used instead. If that is also
                                // empty, no file is written.
                                if (cmds.isEmpty()) {
                                    FeatureEntry featureEntry = featureEntries.get(result.getRuleId());
                                    cmds = featureEntry.getAlgorithm().stream()
                                            .map(CmdFeature.CmdRule::getCmd)
                                            .collect(Collectors.toList());
                                }
                                if (cmds.isEmpty()) {
                                    return;
                                }
                                try {
                                    File file = logPath.toFile();
                                    // A file is written only if it is missing or empty, so
                                    // existing non-empty logs are never appended to twice. An
                                    // empty path means the feature had no entry in the echo index,
                                    // so nothing is written for it.
                                    if ((!file.exists() || file.length() <= 0) && !logPath.toString().isEmpty()) {
                                        Files.createDirectories(logPath.getParent());
                                        try (BufferedOutputStream writer = new BufferedOutputStream(
                                                Files.newOutputStream(logPath,
                                                        StandardOpenOption.CREATE,
                                                        StandardOpenOption.APPEND))) {
                                            // These three bytes are the UTF-8 byte order mark,
                                            // written once at the start of each new log file. It
                                            // lets text editors detect the encoding of the command
                                            // output that follows.
                                            writer.write(0xEF);
                                            writer.write(0xBB);
                                            writer.write(0xBF);
                                            for (String cmd : cmds) {
                                                // Commands with no captured output in the collected
                                                // log are left out of the file rather than written
                                                // with an empty body.
                                                if (!logMap.containsKey(cmd)) {
                                                    continue;
                                                }
                                                writer.write("!---cmd ".getBytes(StandardCharsets.UTF_8));
                                                writer.write(cmd.getBytes(StandardCharsets.UTF_8));
                                                writer.write("\r\n".getBytes(StandardCharsets.UTF_8));
                                                // The captured output is streamed straight from the
                                                // log, 1024 bytes at a time, so large command
                                                // outputs are never held in memory whole.
                                                IoUtil.copy(logMap.getInputStream(cmd), writer, 1 << 10);
                                                writer.write("\r\n".getBytes(StandardCharsets.UTF_8));
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    // On any I/O failure the partial file is removed. A truncated
                                    // log cannot then pass the non-empty check on a later run and
                                    // block a rewrite.
                                    try {
                                        Files.deleteIfExists(logPath);
                                    } catch (IOException ignored) {
                                    }
                                }
                            });

                } catch (FileNotFoundException e) {
                    LOGGER.error(InspectNLSMessage.inspect_file_not_found_task_package_task, taskResult.getTaskPackageId(),
                            taskResult.getTaskId());
                } catch (Exception e) {
                    LOGGER.error(InspectNLSMessage.inspect_report_echo_generation_failed,
                            new Object[]{taskResult.getTaskPackageId(), taskResult.getTaskId(), e.getMessage()});
                } finally {
                    // The countdown runs in finally, so every task counts down even when it
                    // returns early, is cancelled or throws. Without this, the await below would
                    // block forever.
                    countDownLatch.countDown();
                }
            });
        }
        // The pool is shut down only after every device task has finished. Tasks that see the
        // executor already shut down return without writing.
        countDownLatch.await();
        executor.shutdown();
    }


    /**
     * 生成检查项汇总详情文件
     *
     * @param dir 输出文件夹
     */
    private static void createCheckedItemSummaryDetail(File dir) {
        try {
            Files.createDirectories(Paths.get(dir.toString(), EngineerReportConstants.CHECKED_ITEM_DETAIL));

            EngineerReportDataContainer.problemItemSummaryDetailRuleDataContainer.forEach((ruleId,
                                                                                           cmdFeatureResults) -> {
                // The file name and sheet name come from the first result. Every rule's list is
                // expected to hold at least one result.
                String address = EngineerReportUtils.getCheckedItemSummaryAddress(cmdFeatureResults.get(0).getRuleId(),
                        cmdFeatureResults.get(0).getFeatureName());

                File xlsx = new File(dir, address);
                try (SXSSFWorkbook workbook = new SXSSFWorkbook();
                     FileOutputStream fileOutputStream = new FileOutputStream(xlsx)) {
                    SXSSFSheet sheet = createAndGetSheet(workbook,
                            EngineerReportUtils.filterSpecialCharacter(EngineerReportUtils.getEllipsisStr(cmdFeatureResults.get(
                                    0).getFeatureName())));
                    List<TaskResult> devices =
                            EngineerReportDataContainer.problemItemSummaryDetailDeviceDataContainer.get(ruleId);
                    createDetailXlsx(devices, cmdFeatureResults, sheet);
                    workbook.write(fileOutputStream);
                    // dispose removes the temporary files the streaming workbook keeps on disk.
                    workbook.dispose();
                } catch (Exception e) {
                    LOGGER.error(InspectNLSMessage.inspect_inspection_detail_generation_failed,
                            cmdFeatureResults.get(0).getRuleId(),
                            e);
                }
            });

        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_single_excel_generation_failed, e);
        } finally {
            // This mirrors the finally block in createReportLogFragments. The index is cleared
            // only once the message echo job has also set its flag. When the echo job runs
            // synchronously, it has already finished before this point.
            singleExcelComplete = true;
            if (messageEchoComplete) {
                EngineerReportDataContainer.messageEchoIndexMap.clear();
            }
            // The rule and device containers are cleared even after a failure, so data is not
            // carried into the next report.
            EngineerReportDataContainer.problemItemSummaryDetailRuleDataContainer.clear();
            EngineerReportDataContainer.problemItemSummaryDetailDeviceDataContainer.clear();
        }
    }

    /**
     * 创建检查项汇总详情excel文件
     *
     * @param taskResult        执行任务结果
     * @param cmdFeatureResults 执行命令特征结果列表
     */
    private static void createDetailXlsx(List<TaskResult> taskResult,
                                         List<CmdFeatureResult> cmdFeatureResults,
                                         SXSSFSheet sheet) {
        try {
            CheckedItemSummaryDetail summary = new CheckedItemSummaryDetail();
            CmdFeatureResult cmdFeatureResult = cmdFeatureResults.get(0);

            summary.setRuleId(cmdFeatureResult.getRuleId());
            summary.setTitle(InspectUtils.getFeatureName(cmdFeatureResult));

            Map<String, List<CmdFeatureResult>> collect = cmdFeatureResults.stream()
                    .collect(Collectors.groupingBy(featureResult -> featureResult.getFaultLevel() +
                            featureResult.getRiskType()));
            // When all results share one combination of fault level and risk type, the severity
            // and risk columns are filled. Otherwise only the first two columns are written.
            boolean singleSeverityAndRisk = collect.size() == 1;
            if (singleSeverityAndRisk) {
                summary.setSeverityLevel(cmdFeatureResult.getFaultLevel());
                summary.setRiskType(CmdFeatureResult.getResultText(cmdFeatureResult.getResult()));
            }

            CheckedItemSummaryDetailHeader[] ruleHeaders = CheckedItemSummaryDetailHeader.values();
            int length =
                    singleSeverityAndRisk ? CheckedItemSummaryDetailHeader.values().length : 2;

            createCheckedItemSummaryDetailHeader(sheet, length);

            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            CellStyle hyperlinkStyle = getHyperLinkCellStyle(sheet);
            CreationHelper creationHelper = sheet.getWorkbook().getCreationHelper();


            LinkedHashMap<String, String> ruleRowData = getRuleRowData(summary);
            SXSSFRow ruleRow = sheet.createRow(1);
            ruleRow.setHeightInPoints(30);
            for (int colNum = 0; colNum < length; colNum++) {
                CheckedItemSummaryDetailHeader headCell = ruleHeaders[colNum];
                String value = ruleRowData.get(headCell.getAlias());
                SXSSFCell cell = ruleRow.createCell(colNum);
                cell.setCellValue(value);
                // Column 1 holds the longer title text, so it is left aligned. All other columns
                // are centred.
                if (colNum == 1) {
                    cell.setCellStyle(cellStyleLeft);
                } else {
                    cell.setCellStyle(cellStyleCenter);
                }
            }

            CheckDeviceVersionInfoHeader[] headers = CheckDeviceVersionInfoHeader.values();

            List<CheckDeviceVersionInfo> checkDevice = getCheckDeviceVersionInfo(taskResult, cmdFeatureResults);


            // 多行数据大文本合并
            List<Map<String, Integer>> rowMergeMapList = getRowMergeMapList(checkDevice);

            // Flushing moves the rule row out of memory before the device rows are written.
            sheet.flushRows();
            writeOutCheckDeviceExcelData(sheet,
                    cellStyleCenter,
                    cellStyleLeft,
                    hyperlinkStyle,
                    creationHelper,
                    checkDevice);
            // Merging runs after the device rows are written, using the row ranges computed
            // beforehand for split text.
            bigTextRowMerge(rowMergeMapList, headers.length, sheet);

            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_item_detail_export_error, e);
        }
    }


    private static void writeOutCheckDeviceExcelData(SXSSFSheet sheet, CellStyle cellStyle, CellStyle cellStyleLeft
            , CellStyle hyperlinkStyle, CreationHelper creationHelper, List<CheckDeviceVersionInfo> checkDevice) {
        try {
            CheckDeviceVersionInfoHeader[] headers = CheckDeviceVersionInfoHeader.values();

            Set<Integer> columnIndexList = Sets.newHashSet(CheckDeviceVersionInfoHeader.DESCRIPTION.getColNum(),
                    CheckDeviceVersionInfoHeader.ADVICE.getColNum());
            Integer messageLinkColIndex = CheckDeviceVersionInfoHeader.MESSAGE_LINK.getColNum();

            // Rows continue after the last flushed row. This works only if the sheet has been
            // flushed after writing its headers, otherwise rows would be overwritten.
            int currentRow = sheet.getLastFlushedRowNum();
            for (CheckDeviceVersionInfo checkDeviceVersionInfo : checkDevice) {
                currentRow += 1;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140f);

                LinkedHashMap<String, String> rowData = getCheckDeviceVersionInfoRowData(checkDeviceVersionInfo);

                for (int colNum = 0; colNum < headers.length; colNum++) {
                    CheckDeviceVersionInfoHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);

                    // Description and advice are long text and are left-aligned. All other columns
                    // use the centered style.
                    if (columnIndexList.contains(colNum)) {
                        cell.setCellStyle(cellStyleLeft);
                    } else {
                        cell.setCellStyle(cellStyle);
                    }
                    // "--" marks an entry with no log link, so the cell keeps its text. Otherwise
                    // the text becomes a fixed label, a relative file hyperlink, and the hyperlink
                    // style, which replaces the style set above.
                    if (Objects.nonNull(messageLinkColIndex) && messageLinkColIndex.equals(colNum)) {
                        String cellValue = cell.getStringCellValue();
                        if (!cellValue.equals("--")) {
                            String address = EngineerReportUtils.getMessageEchoLogAddress(cellValue, "../{}/{}");
                            cell.setCellValue(EngineerReportConstants.MESSAGE_LINK);
                            setHyperlink(creationHelper, HyperlinkType.FILE, cell, address);
                            cell.setCellStyle(hyperlinkStyle);
                        }
                    }
                }
                // Flushing every 500 sheet rows keeps SXSSF's in-memory row window bounded. The
                // final flush after the loop writes out the remainder.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_excel_write_failed, e);
        }
    }

    /**
     * Base style: thin borders on all sides, wrapped text, vertically centered. The header and
     * other styles build on it.
     */
    private static CellStyle getCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setWrapText(true);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Builds the vertical merge ranges for rows that were split from one oversized entry. List
     * index i maps to sheet row i + 4, because data starts below the header row at 3. A group
     * opens at splitSort 0 and closes when a later entry has splitSort null or 0. endRow i + 3 is
     * the sheet row of entry i - 1, the last piece of the group. For example, pieces at indexes 2,
     * 3, 4 followed by an unsplit entry at 5 give startRow 6 and endRow 8. The exceed keys hold
     * the column to merge and are present only when that field was split.
     */
    private static List<Map<String, Integer>> getRowMergeMapList(List<CheckDeviceVersionInfo> checkDevice) {
        List<Map<String, Integer>> rowMergeMapList = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < checkDevice.size(); i++) {
            CheckDeviceVersionInfo checkDeviceVersionInfo = checkDevice.get(i);
            if (flag && (checkDeviceVersionInfo.getSplitSort() == null
                    || checkDeviceVersionInfo.getSplitSort().equals(0))) {
                CheckDeviceVersionInfo checkDeviceVersionInfoLast = checkDevice.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (checkDeviceVersionInfoLast.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", CheckDeviceVersionInfoHeader.DESCRIPTION.getColNum());
                }
                if (checkDeviceVersionInfoLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", CheckDeviceVersionInfoHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 3);
                rowMergeMapList.add(map);
            }
            if (!Objects.isNull(checkDeviceVersionInfo.getSplitSort()) && checkDeviceVersionInfo.getSplitSort()
                    .equals(0)) {
                flag = true;
                startRow = i + 4;
            }
        }
        return rowMergeMapList;
    }

    /**
     * The map keys are the header aliases, so the writer can look up each column's value by its
     * header.
     */
    private static LinkedHashMap<String, String> getCheckDeviceVersionInfoRowData(CheckDeviceVersionInfo device) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(CheckDeviceVersionInfoHeader.DEVICE_TYPE.getAlias(), device.getDeviceType());
        map.put(CheckDeviceVersionInfoHeader.DEVICE_NAME.getAlias(), device.getDeviceName());
        map.put(CheckDeviceVersionInfoHeader.DEVICE_MODEL.getAlias(), device.getDeviceModel());
        map.put(CheckDeviceVersionInfoHeader.DEVICE_IP.getAlias(), device.getDeviceIp());
        map.put(CheckDeviceVersionInfoHeader.SOFTWARE_VERSION.getAlias(), device.getSoftwareVersion());
        map.put(CheckDeviceVersionInfoHeader.SEVERITY_LEVEL.getAlias(), device.getSeverityLevel());
        map.put(CheckDeviceVersionInfoHeader.RISK_TYPE.getAlias(), device.getRiskType());
        map.put(CheckDeviceVersionInfoHeader.DESCRIPTION.getAlias(), device.getDescription());
        map.put(CheckDeviceVersionInfoHeader.ADVICE.getAlias(), device.getAdvice());
        map.put(CheckDeviceVersionInfoHeader.MESSAGE_LINK.getAlias(), device.getLink());
        return map;
    }

    private static LinkedHashMap<String, String> getRuleRowData(CheckedItemSummaryDetail summary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(CheckedItemSummaryDetailHeader.RULE_ID.getAlias(), summary.getRuleId());
        map.put(CheckedItemSummaryDetailHeader.TITLE.getAlias(), summary.getTitle());
        map.put(CheckedItemSummaryDetailHeader.SEVERITY_LEVEL.getAlias(), summary.getSeverityLevel());
        map.put(CheckedItemSummaryDetailHeader.RISK_TYPE.getAlias(), summary.getRiskType());

        return map;
    }

    /**
     * length is the number of summary headers to write and must not exceed the enum's size. Column
     * width is in 1/256 of a character, so 256 * 30 is 30 characters. The second header row is
     * written at row 3, and data rows start at row 4, which the offsets in getRowMergeMapList
     * depend on.
     */
    private static void createCheckedItemSummaryDetailHeader(SXSSFSheet sheet, int length) {
        int width = 256 * 30;
        SXSSFRow firstHeaderRow = sheet.createRow(0);
        SXSSFRow secondHeaderRow = sheet.createRow(3);
        CellStyle cellStyle = getHeaderCellStyle(sheet);
        CheckedItemSummaryDetailHeader[] firstHeaders = CheckedItemSummaryDetailHeader.values();
        for (int i = 0; i < length; i++) {
            CheckedItemSummaryDetailHeader headerCell = firstHeaders[i];
            SXSSFCell cell = firstHeaderRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, width);
        }
        CheckDeviceVersionInfoHeader[] secondHeaders = CheckDeviceVersionInfoHeader.values();
        for (int i = 0; i < secondHeaders.length; i++) {
            CheckDeviceVersionInfoHeader headerCell = secondHeaders[i];
            SXSSFCell cell = secondHeaderRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, width);
        }
        firstHeaderRow.setHeightInPoints(30f);
        secondHeaderRow.setHeightInPoints(30f);
    }

    private static CellStyle getHeaderCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * taskResult and cmdFeatureResults are index-aligned: entry i of each describes the same
     * device check. cmdFeatureResults must be at least as long as taskResult.
     */
    private static List<CheckDeviceVersionInfo> getCheckDeviceVersionInfo(List<TaskResult> taskResult,
                                                                          List<CmdFeatureResult> cmdFeatureResults) {
        List<CheckDeviceVersionInfo> checkDevice = new ArrayList<>();
        for (int i = 0; i < taskResult.size(); i++) {
            TaskResult result = taskResult.get(i);
            CmdFeatureResult featureResult = cmdFeatureResults.get(i);
            CheckDeviceVersionInfo checkDeviceVersionInfo = new CheckDeviceVersionInfo();
            // A null device type is shown as DeviceType.UNKNOWN's text instead of failing.
            checkDeviceVersionInfo.setDeviceType(ObjectUtil.defaultIfNull(result.getDeviceType(), DeviceType.UNKNOWN).getText());
            checkDeviceVersionInfo.setDeviceName(result.getDeviceName());
            checkDeviceVersionInfo.setDeviceModel(result.getDeviceModel());
            checkDeviceVersionInfo.setDeviceIp(result.getDeviceIp());
            checkDeviceVersionInfo.setSoftwareVersion(result.getSoftwareVersion());
            checkDeviceVersionInfo.setSeverityLevel(featureResult.getFaultLevel());
            checkDeviceVersionInfo.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
            checkDeviceVersionInfo.setDescription(featureResult.getDescription());
            checkDeviceVersionInfo.setAdvice(featureResult.getSuggestion());
            checkDeviceVersionInfo.setLink(getMessageLinkAddress(result, featureResult));

            checkDeviceVersionBigTextCheckAndSplit(checkDevice, checkDeviceVersionInfo);
        }
        return checkDevice;
    }

    /**
     * Rows are appended to checkDevice, not returned. A description or advice at or over the
     * EXCEL97 text limit is cut by EngineerReportUtils.splitString into pieces, and one row is
     * added per piece of the longer split. Pieces are numbered from 0 by splitSort. For example, a
     * 3-piece description with a short advice gives 3 rows with splitSort 0, 1, 2, and only those
     * rows carry descriptionExceed. Text under the limit is added as ps itself, with no splitSort.
     */
    private static void checkDeviceVersionBigTextCheckAndSplit(List<CheckDeviceVersionInfo> checkDevice,
                                                               CheckDeviceVersionInfo ps) {
        String[] descriptionSubstring = new String[0];
        String[] adviceSubstring = new String[0];
        if (ps.getDescription().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            descriptionSubstring = EngineerReportUtils.splitString(ps.getDescription());
        }
        if (ps.getAdvice().length() >= SpreadsheetVersion.EXCEL97.getMaxTextLength()) {
            adviceSubstring = EngineerReportUtils.splitString(ps.getAdvice());
        }
        int maxLength = Math.max(descriptionSubstring.length, adviceSubstring.length);
        if (maxLength > 0) {
            for (int i = 0; i < maxLength; i++) {
                CheckDeviceVersionInfo checkDeviceVersionInfo = new CheckDeviceVersionInfo();
                BeanUtilsExt.copyProperties(checkDeviceVersionInfo, ps);
                if (i < descriptionSubstring.length) {
                    checkDeviceVersionInfo.setDescription(descriptionSubstring[i]);
                    checkDeviceVersionInfo.setDescriptionExceed(true);
                }
                if (i < adviceSubstring.length) {
                    checkDeviceVersionInfo.setAdvice(adviceSubstring[i]);
                    checkDeviceVersionInfo.setAdviceExceed(true);
                }
                checkDeviceVersionInfo.setSplitSort(i);
                checkDevice.add(checkDeviceVersionInfo);
            }
        } else {
            checkDevice.add(ps);
        }
    }

    /**
     * Sections are optional and appended in this order, each placed after the sheet's current last
     * row. Errors are logged and not rethrown.
     */
    private static void generateHomePageReport(SXSSFWorkbook workbook, Set<String> engineerReport) {
        try {
            SXSSFSheet sheet = createAndGetSheet(workbook, EngineerReportConstants.HOME_PAGE);

            CellStyle centerCellStyle = getCenterCellStyle(sheet);
            // Each getHeaderCellStyle call creates a new style, so recoloring it to red or orange
            // leaves the yellow header style unchanged.
            CellStyle cellBgColorRedStyle = getHeaderCellStyle(sheet);
            cellBgColorRedStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
            CellStyle cellBgColorOrangeStyle = getHeaderCellStyle(sheet);
            cellBgColorOrangeStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
            CellStyle headerCellStyle = getHeaderCellStyle(sheet);
            CellStyle hyperlinkStyle = getHyperLinkCellStyle(sheet);

            generateBasicInfoHomePageReport(sheet, centerCellStyle);

            if (engineerReport.contains("deviceVersionInfo")) {
                generateDeviceVersionInfoHomePageReport(sheet, headerCellStyle, hyperlinkStyle, centerCellStyle);
            }

            if (engineerReport.contains("problemSummary")) {
                generateProblemSummaryHomePageReport(sheet, headerCellStyle, hyperlinkStyle,
                        cellBgColorRedStyle, cellBgColorOrangeStyle, centerCellStyle);
            }

            if (engineerReport.contains("problemItemSummary")) {
                generateProblemItemSummaryHomePageReport(sheet, headerCellStyle, hyperlinkStyle,
                        cellBgColorRedStyle, cellBgColorOrangeStyle, centerCellStyle);
            }

            sheet.flushRows();
        } catch (Exception ex) {
            LOGGER.error(InspectNLSMessage.inspect_engineer_report_generation_failed, ex);
        }
    }

    private static void generateProblemItemSummaryHomePageReport(SXSSFSheet sheet, CellStyle headerCellStyle,
                                                                 CellStyle hyperlinkStyle, CellStyle cellBgColorRedStyle,
                                                                 CellStyle cellBgColorOrangeStyle, CellStyle centerCellStyle) {
        try {
            LinkedHashMap<String, List<ProblemItemSummaryHome>> categoryMap = problemItemSummaryHomeSortProcessor();

            ProblemItemSummaryHomeHeader[] headers = ProblemItemSummaryHomeHeader.values();
            createProblemItemSummaryHomeHeader(sheet, headers, headerCellStyle, hyperlinkStyle);

            // Content rows start directly under the header row just created. The merge loop below
            // counts rows from here.
            int contentStartRowNum = sheet.getLastRowNum() + 1;
            EngineerReportDataContainer.problemItemSummaryHomeDataContainer.forEach(problemItemSummaryHome -> {
                LinkedHashMap<String, String> rowData = getProblemItemHomeSummaryRowData(problemItemSummaryHome);
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    ProblemItemSummaryHomeHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    // The +1 shift matches the header columns set in
                    // createProblemItemSummaryHomeHeader.
                    SXSSFCell cell = row.createCell(colNum + 1);
                    cell.setCellValue(value);
                    cell.setCellStyle(centerCellStyle);
                }
            });

            int categoryStartRow = contentStartRowNum;
            int temp = -1;
            for (ProblemItemSummaryHome problemItemSummaryHome : EngineerReportDataContainer.problemItemSummaryHomeDataContainer) {
                setRowBgColorForSeverity(problemItemSummaryHome.getCheckedSeverityLevel(), sheet, categoryStartRow,
                        cellBgColorRedStyle, cellBgColorOrangeStyle);
                // temp counts down the rows still covered by the current category's merge, so
                // those rows only advance the row pointer. For example, a category with 3 items
                // merges rows r to r+2 and sets temp to 3. The next two items bring temp to 2 and
                // then 1 and are skipped. The fourth item brings it to 0 and starts a new
                // category. This relies on the container holding each category's items
                // contiguously.
                if (temp != -1 && --temp > 0) {
                    categoryStartRow += 1;
                    continue;
                }
                int sameCategoryCount = categoryMap.get(problemItemSummaryHome.getCategory()).size();
                if (sameCategoryCount > 1) {
                    temp = sameCategoryCount;
                    sheet.addMergedRegion(new CellRangeAddress(categoryStartRow, categoryStartRow + sameCategoryCount - 1, 1, 1));
                }
                categoryStartRow += 1;
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_outline_sheet_generation_failed_homepage, e);
        } finally {
            EngineerReportDataContainer.problemItemSummaryHomeDataContainer.clear();
        }
    }

    /**
     * Assumes cells 2 to 4 already exist in the row, which holds for rows written with the +1
     * column shift.
     */
    private static void setBgColorForSeverity(SXSSFRow row, CellStyle cellBgColorRedStyle) {
        row.getCell(2).setCellStyle(cellBgColorRedStyle);
        row.getCell(3).setCellStyle(cellBgColorRedStyle);
        row.getCell(4).setCellStyle(cellBgColorRedStyle);
    }

    private static LinkedHashMap<String, String> getProblemItemHomeSummaryRowData(ProblemItemSummaryHome problemItemSummaryHome) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(ProblemItemSummaryHomeHeader.CATEGORY.getAlias(), problemItemSummaryHome.getCategory());
        rowData.put(ProblemItemSummaryHomeHeader.SEVERITY_LEVEL.getAlias(), problemItemSummaryHome.getCheckedSeverityLevel());
        rowData.put(ProblemItemSummaryHomeHeader.RISK_COUNT.getAlias(), problemItemSummaryHome.getRiskProblemCount());
        rowData.put(ProblemItemSummaryHomeHeader.HIT_DEVICE_COUNT.getAlias(), problemItemSummaryHome.getHitDeviceCount());
        return rowData;
    }

    private static void createProblemItemSummaryHomeHeader(SXSSFSheet sheet, ProblemItemSummaryHomeHeader[] headers,
                                                           CellStyle headerCellStyle, CellStyle hyperlinkStyle) {
        // The +2 leaves one blank row between this section and whatever was written before it.
        int startRowNum = sheet.getLastRowNum() + 2;
        SXSSFCell baseHeader = sheet.createRow(startRowNum).createCell(1);
        SXSSFRow headerRow = sheet.createRow(startRowNum + 1);
        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
        createHeaderMessageLink(sheet, EngineerReportConstants.PROBLEM_ITEM_SUMMARY, baseHeader, hyperlinkStyle);
        for (int i = 0; i < headers.length; i++) {
            ProblemItemSummaryHomeHeader headerCell = headers[i];
            // Columns are shifted right by one, leaving column 0 empty on the home page.
            SXSSFCell cell = headerRow.createCell(i + 1);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(headerCellStyle);
        }
        // The title is merged across columns 1 to 4. The covered cells are created with the header
        // style so the fill and borders span the whole merged area.
        sheet.addMergedRegion(new CellRangeAddress(startRowNum, startRowNum, 1, 4));
        sheet.getRow(startRowNum).createCell(2).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(3).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(4).setCellStyle(headerCellStyle);
    }

    /**
     * Sorting by weight before grouping makes the LinkedHashMap keep categories in order of their
     * lowest-weight item. Rebuilding the container from the groups then puts same-category items
     * next to each other, which the merge loop needs. The static field is replaced with a new
     * list, so any reference taken to the old list no longer sees the report order.
     */
    private static LinkedHashMap<String, List<ProblemItemSummaryHome>> problemItemSummaryHomeSortProcessor() {
        EngineerReportDataContainer.problemItemSummaryHomeDataContainer.sort(Comparator.comparingInt(ProblemItemSummaryHome::getSeverityLevelWeight));
        LinkedHashMap<String, List<ProblemItemSummaryHome>> categoryMap = EngineerReportDataContainer.problemItemSummaryHomeDataContainer.stream()
                .collect(Collectors.groupingBy(ProblemItemSummaryHome::getCategory, LinkedHashMap::new, Collectors.toList()));
        EngineerReportDataContainer.problemItemSummaryHomeDataContainer = new ArrayList<>();
        categoryMap.forEach((category, categoryGroup) -> {
            categoryGroup.sort(Comparator.comparingInt(ProblemItemSummaryHome::getSeverityLevelWeight));
            EngineerReportDataContainer.problemItemSummaryHomeDataContainer.addAll(categoryGroup);
        });
        return categoryMap;
    }


    /**
     * 生成问题汇总单报告
     *
     * @param sheet                 sheet对象
     * @param headerCellStyle       表头样式
     * @param hyperlinkStyle        超链接样式
     * @param cellBgColorRedStyle   单元格红色背景
     * @param cellBgColorOrangeStyle 单元格橙色背景
     * @param centerCellStyle       居中单元格样式
     */
    private static void generateProblemSummaryHomePageReport(SXSSFSheet sheet, CellStyle headerCellStyle, CellStyle hyperlinkStyle,
                                                             CellStyle cellBgColorRedStyle, CellStyle cellBgColorOrangeStyle, CellStyle centerCellStyle) {
        try {
            // Sorting replaces the container list, so this call must happen before the rows are
            // written and before the merge loop reads it.
            LinkedHashMap<String, List<ProblemSummaryHome>> modelGroupMap = problemSummaryHomeSortProcessor();
            // 创建表头
            ProblemSummaryHomeHeader[] headers = ProblemSummaryHomeHeader.values();
            createProblemSummaryHomeHeader(sheet, headers, headerCellStyle, hyperlinkStyle);
            // 创建表内容
            int contentStartRowNum = sheet.getLastRowNum() + 1;
            // Rows are written in the container order left by problemSummaryHomeSortProcessor, and
            // the merge loop below walks the same order. The two loops must see identical ordering
            // for the row numbers to line up.
            EngineerReportDataContainer.problemSummaryHomeDataContainer.forEach(problemSummaryHome -> {
                int rowNum = sheet.getLastRowNum() + 1;
                LinkedHashMap<String, String> rowData = getProblemSummaryHomeRowData(problemSummaryHome);
                // 设置表格数据
                SXSSFRow row = sheet.createRow(rowNum);
                int colNum = 0;
                for (colNum = 0; colNum < headers.length; colNum++) {
                    ProblemSummaryHomeHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    // Data starts in column B (index 1), leaving column A empty, matching the
                    // header row.
                    SXSSFCell cell = row.createCell(colNum + 1);
                    cell.setCellValue(value);
                    cell.setCellStyle(centerCellStyle);
                }
                // After the loop colNum equals headers.length. This creates one extra styled cell
                // so that the merged D:E region has a border and fill on both halves.
                row.createCell(colNum + 1).setCellStyle(centerCellStyle);
                // Columns D and E are merged on every data row, matching the merge of the header
                // row.
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 3, 4));
            });

            int modelStartRow = contentStartRowNum;
            int temp = -1;
            for (ProblemSummaryHome problemSummaryHome : EngineerReportDataContainer.problemSummaryHomeDataContainer) {
                // The background colour is applied to every row, including rows inside a merged
                // model group, so each row keeps the colour of its own severity.
                setRowBgColorForSeverity(problemSummaryHome.getSeverityLevel(), sheet, modelStartRow, cellBgColorRedStyle, cellBgColorOrangeStyle);
                // temp counts down the rows still covered by the current model's merged cell;
                // while it stays above zero the row only advances, so each model group gets
                // exactly one vertical merge in column B. This relies on the container being
                // regrouped by model first, so rows of the same model are contiguous.
                if (temp != -1 && --temp > 0) {
                    modelStartRow += 1;
                    continue;
                } else {
                    // The group size comes from the map built by problemSummaryHomeSortProcessor;
                    // a row whose model is absent from that map would throw here and end in the
                    // catch block.
                    int sameModelCount = modelGroupMap.get(problemSummaryHome.getProblemDeviceModel()).size();
                    // A single-row model needs no merge, because a merged region must span more
                    // than one cell.
                    if (sameModelCount > 1) {
                        temp = sameModelCount;
                        // Example: the group starts at row 10 with 3 entries, so column B is
                        // merged over rows 10 to 12.
                        sheet.addMergedRegion(new CellRangeAddress(modelStartRow, modelStartRow + sameModelCount - 1, 1, 1));
                    }
                }
                modelStartRow += 1;
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_issues_summary_sheet_generation_failed, e);
        } finally {
            // 清空问题汇总数据对象
            EngineerReportDataContainer.problemSummaryHomeDataContainer.clear();
        }
    }

    /**
     * 设置整行背景色，归类处理
     *
     * @param severity 严重级别
     * @param sheet    sheet对象
     * @param row      行
     * @param cellBgColorRedStyle 单元格红色背景
     * @param cellBgColorOrangeStyle 单元格橙色背景
     */
    private static void setRowBgColorForSeverity(String severity, SXSSFSheet sheet, int row, CellStyle cellBgColorRedStyle,
                                                 CellStyle cellBgColorOrangeStyle) {
        // severity is dereferenced here, so a null severity level throws and aborts the rest of
        // the summary sheet.
        if (severity.equals(EngineerReportSeverityLevel.HIGHEST.getText())) {
            setBgColorForSeverity(sheet.getRow(row), cellBgColorRedStyle);
        } else if (severity.equals(EngineerReportSeverityLevel.INTERMEDIATE.getText())) {
            setBgColorForSeverity(sheet.getRow(row), cellBgColorOrangeStyle);
        }
    }

    /**
     * 获取行数据
     *
     * @param problemSummaryHome 行数据对象
     * @return 键值对
     */
    private static LinkedHashMap<String, String> getProblemSummaryHomeRowData(ProblemSummaryHome problemSummaryHome) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(ProblemSummaryHomeHeader.DEVICE_MODEL.getAlias(), problemSummaryHome.getProblemDeviceModel());
        rowData.put(ProblemSummaryHomeHeader.SEVERITY_LEVEL.getAlias(), problemSummaryHome.getSeverityLevel());
        rowData.put(ProblemSummaryHomeHeader.RISK_COUNT.getAlias(), problemSummaryHome.getProblemDeviceCount());
        return rowData;
    }

    /**
     * 创建表头
     *
     * @param sheet           sheet对象
     * @param headers         表头
     * @param headerCellStyle 表头样式
     * @param hyperlinkStyle  超链接样式
     */
    private static void createProblemSummaryHomeHeader(SXSSFSheet sheet, ProblemSummaryHomeHeader[] headers,
                                                       CellStyle headerCellStyle, CellStyle hyperlinkStyle) {
        // The +2 leaves one blank row between this section and whatever was written above it.
        int startRowNum = sheet.getLastRowNum() + 2;
        // 创建表头
        SXSSFCell baseHeader = sheet.createRow(startRowNum).createCell(1);
        SXSSFRow headerRow = sheet.createRow(startRowNum + 1);
        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_SUMMARY);
        // 创建超链接
        createHeaderMessageLink(sheet, EngineerReportConstants.PROBLEM_SUMMARY, baseHeader, hyperlinkStyle);
        for (int i = 0; i < headers.length; i++) {
            ProblemSummaryHomeHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i + 1);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(headerCellStyle);
        }
        // The title spans B to E, so the merged area has to cover cells C to E created below;
        // otherwise the border and fill show only on B.
        sheet.addMergedRegion(new CellRangeAddress(startRowNum, startRowNum, 1, 4));
        // The last header column is merged across D and E to match the data rows.
        sheet.addMergedRegion(new CellRangeAddress(startRowNum +1, startRowNum +1, 3, 4));

        sheet.getRow(startRowNum).createCell(2).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(3).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(4).setCellStyle(headerCellStyle);

        sheet.getRow(startRowNum + 1).createCell(4).setCellStyle(headerCellStyle);
    }

    /**
     * 对问题汇总数据排序并按型号分组
     *
     * @return 按型号分组的数据
     */
    private static LinkedHashMap<String, List<ProblemSummaryHome>> problemSummaryHomeSortProcessor() {
        // 1.对所有数据进行排序(严重级别权重优先)。
        EngineerReportDataContainer.problemSummaryHomeDataContainer.sort(
                Comparator.comparingInt(ProblemSummaryHome::getSeverityLevelWeight)
        );
        // 2.按照model分类。
        LinkedHashMap<String, List<ProblemSummaryHome>> modelMap = EngineerReportDataContainer.problemSummaryHomeDataContainer
                .stream()
                .collect(Collectors.groupingBy(ProblemSummaryHome::getProblemDeviceModel,
                        LinkedHashMap::new, Collectors.toList()));

        // 3.清空问题设备列表数据,防止重复。准备数据重新组装。
        EngineerReportDataContainer.problemSummaryHomeDataContainer = new ArrayList<>();

        // 4.按型号分组重新组装数据
        modelMap.forEach((model, modelGroup) -> {
            // 4.1每组数据按照严重级别权重排序。
            modelGroup.sort(Comparator.comparingInt(ProblemSummaryHome::getSeverityLevelWeight));
            // 4.2添加到数据容器中
            EngineerReportDataContainer.problemSummaryHomeDataContainer.addAll(modelGroup);
        });
        // Callers rely on the returned map keeping the same models and group sizes as the
        // reassembled container.
        return modelMap;
    }

    /**
     * 生成基础信息概览报告
     *
     * @param sheet           sheet对象
     * @param centerCellStyle 居中单元格样式
     */
    private static void generateBasicInfoHomePageReport(SXSSFSheet sheet, CellStyle centerCellStyle) {
        try {
            // 1.写入图片
            writeOutRJImage(sheet);

            // 2.header
            createBasicInfoHeader(sheet);

            // 3.写content
            EngineerReportDataContainer.basicInfoHomeDataContainer.forEach(basicInfo -> {
                int rowNum = sheet.getLastRowNum() + 1;
                // 填充数据 从B列开始填充
                SXSSFRow row = sheet.createRow(rowNum);
                // The key goes in B and the value in D; each is merged with the next column (B:C,
                // D:E), so the section fits the four-column width set for the image.
                SXSSFCell keyCell = row.createCell(1);
                SXSSFCell valueCell = row.createCell(3);

                keyCell.setCellValue(basicInfo.getKey());
                valueCell.setCellValue(basicInfo.getValue());

                keyCell.setCellStyle(centerCellStyle);
                valueCell.setCellStyle(centerCellStyle);

                // 单独合并
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 1, 2));
                sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 3, 4));

                // Cells C and E are created only to carry the style across the merged halves.
                row.createCell(2).setCellStyle(centerCellStyle);
                row.createCell(4).setCellStyle(centerCellStyle);
            });
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_basic_info_generation_failed, e);
        } finally {
            EngineerReportDataContainer.basicInfoHomeDataContainer.clear();
        }
    }

    /**
     * 创建基础信息概览表头
     *
     * @param sheet sheet对象
     */
    private static void createBasicInfoHeader(SXSSFSheet sheet) {
        // 创建表头
        SXSSFCell summaryReportHeader = sheet.createRow(4).createCell(1);
        // 创建表头
        SXSSFCell basicInfoHeader = sheet.createRow(5).createCell(1);

        // 填充标题
        summaryReportHeader.setCellValue(EngineerReportConstants.SUMMARY_REPORT);
        basicInfoHeader.setCellValue(EngineerReportConstants.BASIC_INFO);

        // getCellStyle is given the sheet, and this call sets fill and alignment on the style it
        // returns.
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);

        // 合并标题到B5至E5、B6至E6单元格
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 1, 4));
        sheet.addMergedRegion(new CellRangeAddress(5, 5, 1, 4));

        summaryReportHeader.setCellStyle(cellStyle);
        basicInfoHeader.setCellStyle(cellStyle);

        sheet.getRow(4).createCell(2).setCellStyle(cellStyle);
        sheet.getRow(4).createCell(3).setCellStyle(cellStyle);
        sheet.getRow(4).createCell(4).setCellStyle(cellStyle);

        sheet.getRow(5).createCell(2).setCellStyle(cellStyle);
        sheet.getRow(5).createCell(3).setCellStyle(cellStyle);
        sheet.getRow(5).createCell(4).setCellStyle(cellStyle);
    }

    /**
     * 写入首页图片
     *
     * @param sheet sheet对象
     */
    private static void writeOutRJImage(SXSSFSheet sheet) {
        try (InputStream resourceAsStream = ReportService.class.getResourceAsStream("/web/image/home.jpg")) {
            // The widths are set before the null check, so columns B–E keep the same width even
            // when the image is missing.
            sheet.setColumnWidth(1, 6400);
            sheet.setColumnWidth(2, 6400);
            sheet.setColumnWidth(3, 6400);
            sheet.setColumnWidth(4, 6400);
            if (Objects.isNull(resourceAsStream)) {
                throw new FileNotFoundException(InspectNLSMessage.inspect_homepage_image_not_found);
            }
            // imageData表示字节数组
            byte[] bytes = IOUtils.toByteArray(resourceAsStream);
            // 添加图片到sheet中
            int rjImage = sheet.getWorkbook().addPicture(bytes, Workbook.PICTURE_TYPE_JPEG);
            CreationHelper helper = sheet.getWorkbook().getCreationHelper();

            // 设置图片左上角位置
            ClientAnchor anchor = helper.createClientAnchor();
            // Drawing接口，所以得定义Drawing用于操作 Excel 中的图形和图片
            // 在相应的sheet中绘制出一张具体图片
            Drawing<XSSFShape> drawing = (Drawing<XSSFShape>) sheet.createDrawingPatriarch();

            // 默认图片将会按照坐标来放置 col1,row1为XSSFClientAnchor的左上角
            // col2,row2为XSSFClientAnchor的右下角
            anchor.setRow1(1);
            // Only the top-left corner is set; resize(2.0, 2.0) then scales the picture from its
            // natural size to find the bottom-right corner.
            anchor.setCol1(2);

            Picture pict = drawing.createPicture(anchor, rjImage);
            // 图片尺寸
            pict.resize(2.0, 2.0);
            // 创建行 并设置行高
            sheet.createRow(1).setHeightInPoints(20);
            sheet.createRow(2).setHeightInPoints(20);
        } catch (IOException ioe) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_image_generation_failed_exclamation, ioe);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_image_generation_exception, e);
        }
    }

    /**
     * 将秒钟时间转成 时分秒格式"00:00:00"（时：分：秒）
     *
     * @param time 需要装换的秒钟
     * @return 时：分：秒格式
     */
    public static String getTimeStr(Long time) {
        // A null time returns null instead of a formatted string, so callers must handle null.
        if (time == null) {
            return null;
        }

        // 小时
        long hour = (time / 60 / 60);
        // 分钟
        long minutes = (time / 60) % 60;
        // 秒
        long remainingSeconds = time % 60;

        String hourStr = hour + ":";
        String minutesStr = minutes + ":";
        String secondsStr = remainingSeconds + "";


        // Only one zero is prepended, so each part with a value of 0–9 is padded to two digits.
        // Hours of 100 or more are printed in full.
        if (hour < 10) {
            hourStr = "0" + hour + ":";
        }
        if (minutes < 10) {
            minutesStr = "0" + minutes + ":";
        }
        if (remainingSeconds < 10) {
            secondsStr = "0" + remainingSeconds;
        }
        return hourStr + minutesStr + secondsStr;
    }

    /**
     * 生成设备版本信息概览报告
     *
     * @param sheet           sheet对象
     * @param headerCellStyle 表头样式
     * @param hyperlinkStyle  超链接样式
     * @param centerCellStyle 居中单元格样式
     */
    private static void generateDeviceVersionInfoHomePageReport(SXSSFSheet sheet, CellStyle headerCellStyle,
                                                                CellStyle hyperlinkStyle, CellStyle centerCellStyle) {
        try {
            DeviceVersionInfoHomeHeader[] headers = DeviceVersionInfoHomeHeader.values();
            createDeviceVersionInfoHomeHeader(sheet, headers, headerCellStyle, hyperlinkStyle);
            EngineerReportDataContainer.deviceVersionInfoHomeDataContainer.forEach(deviceVersionInfoHome -> {
                LinkedHashMap<String, String> rowData = getDeviceVersionInfoHomeRowData(deviceVersionInfoHome);
                // Each row is appended right after the last one written. Unlike the other
                // sections, no merges are added, so these rows fill columns B onward directly.
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    DeviceVersionInfoHomeHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum + 1);
                    cell.setCellValue(value);
                    cell.setCellStyle(centerCellStyle);
                }
            });
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_homepage_device_version_info_generation_failed, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoHomeDataContainer.clear();
        }
    }

    /**
     * 获取行数据
     *
     * @param deviceVersionInfoHome 行数据对象
     * @return 键值对
     */
    private static LinkedHashMap<String, String> getDeviceVersionInfoHomeRowData(DeviceVersionInfoHome deviceVersionInfoHome) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(DeviceVersionInfoHomeHeader.DEVICE_MODEL.getAlias(), deviceVersionInfoHome.getDeviceModel());
        rowData.put(DeviceVersionInfoHomeHeader.SOFTWARE_VERSION.getAlias(), deviceVersionInfoHome.getSoftwareVersion());
        rowData.put(DeviceVersionInfoHomeHeader.PATCH_VERSION.getAlias(), deviceVersionInfoHome.getPatchVersion());
        rowData.put(DeviceVersionInfoHomeHeader.DEVICE_COUNT.getAlias(), deviceVersionInfoHome.getDeviceCount());
        return rowData;
    }

    /**
     * 创建表头
     *
     * @param sheet           sheet对象
     * @param headers         表头
     * @param headerCellStyle 表头样式
     * @param hyperlinkStyle  超链接样式
     */
    private static void createDeviceVersionInfoHomeHeader(SXSSFSheet sheet, DeviceVersionInfoHomeHeader[] headers,
                                                          CellStyle headerCellStyle, CellStyle hyperlinkStyle) {
        // The +2 leaves one blank row before this section's title.
        int startRowNum = sheet.getLastRowNum() + 2;
        // 创建表头
        SXSSFCell baseHeader = sheet.createRow(startRowNum).createCell(1);
        SXSSFRow headerRow = sheet.createRow(startRowNum + 1);
        baseHeader.setCellValue(EngineerReportConstants.DEVICE_VERSION_INFO);
        // 创建超链接
        createHeaderMessageLink(sheet, EngineerReportConstants.DEVICE_VERSION_INFO, baseHeader, hyperlinkStyle);
        for (int i = 0; i < headers.length; i++) {
            DeviceVersionInfoHomeHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i + 1);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(headerCellStyle);
        }
        sheet.addMergedRegion(new CellRangeAddress(startRowNum, startRowNum, 1, 4));
        sheet.getRow(startRowNum).createCell(2).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(3).setCellStyle(headerCellStyle);
        sheet.getRow(startRowNum).createCell(4).setCellStyle(headerCellStyle);
    }

    /**
     * 创建表头超链接
     *
     * @param sheet       sheet对象
     * @param sheetName   超链接sheet名称
     * @param header      表头
     * @param hyperlinkStyle 超链接样式
     */
    private static void createHeaderMessageLink(SXSSFSheet sheet, String sheetName, SXSSFCell header, CellStyle hyperlinkStyle) {
        // The sheet name is quoted so the link still resolves when the name contains spaces or
        // other non-identifier characters. Example: 'Sheet X'!A1.
        String address = "'" + sheetName + "'" + "!A1";
        setHyperlink(sheet.getWorkbook().getCreationHelper(), HyperlinkType.DOCUMENT, header, address);
        header.setCellStyle(hyperlinkStyle);
    }

    /**
     * 生成设备版本信息详情报告
     *
     * @param workbook workbook对象
     */
    private static void generateDeviceVersionInfoReport(SXSSFWorkbook workbook) {
        try {
            // All three detail reports share the device version header and writer, so each one
            // renders whatever is in deviceVersionInfoDataContainer. The first one to finish
            // empties the container for the rest.
            SXSSFSheet sheet = createAndGetSheet(workbook, EngineerReportConstants.DEVICE_VERSION_INFO);
            // 创建表头
            DeviceVersionInfoHeader[] headers = DeviceVersionInfoHeader.values();
            createDeviceVersionInfoHeader(sheet, headers);
            // The header rows are flushed first, so getLastFlushedRowNum gives the next data row
            // the right starting index.
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            // 写入数据到excel中
            writeOutDeviceVersionInfoExcelData(sheet, headers, cellStyleCenter);
        } catch (Exception e) {
            LOGGER.error(MSG_REPORT_CREATE_FAILED, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }


    /**
     * 配置文件异常详情报告
     *
     * @param workbook workbook对象
     */
    private static void configExceptionInfoReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = createAndGetSheet(workbook, EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
            // 创建表头
            DeviceVersionInfoHeader[] headers = DeviceVersionInfoHeader.values();
            createDeviceVersionInfoHeader(sheet, headers);
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            // 写入数据到excel中
            writeOutDeviceVersionInfoExcelData(sheet, headers, cellStyleCenter);
        } catch (Exception e) {
            LOGGER.error(MSG_REPORT_CREATE_FAILED, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }


    /**
     * 设备异常详情报告
     *
     * @param workbook workbook对象
     */
    private static void deviceExceptionInfoReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = createAndGetSheet(workbook, EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
            // 创建表头
            DeviceVersionInfoHeader[] headers = DeviceVersionInfoHeader.values();
            createDeviceVersionInfoHeader(sheet, headers);
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            // 写入数据到excel中
            writeOutDeviceVersionInfoExcelData(sheet, headers, cellStyleCenter);
        } catch (Exception e) {
            LOGGER.error(MSG_REPORT_CREATE_FAILED, e);
        } finally {
            // 清空设备版本信息数据对象
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }


    /**
     * 写入设备版本信息数据
     *
     * @param sheet          sheet对象
     * @param headers        表头
     * @param cellStyleCenter 居中单元格样式
     */
    private static void writeOutDeviceVersionInfoExcelData(SXSSFSheet sheet,
                                                           DeviceVersionInfoHeader[] headers, CellStyle cellStyleCenter) {
        try {
            // Writing resumes after the last flushed row. Rows at or below that index can no
            // longer be created in a streaming sheet, which is why the header flush must come
            // first.
            int currentRow = sheet.getLastFlushedRowNum();
            for (DeviceVersionInfo deviceVersionInfo : EngineerReportDataContainer.deviceVersionInfoDataContainer) {
                currentRow += 1;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(50);
                LinkedHashMap<String, String> rowData = getDeviceVersionInfoRowData(deviceVersionInfo);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    DeviceVersionInfoHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    // Detail sheets start at column A (index 0), unlike the home sheet sections,
                    // which start at B.
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    cell.setCellStyle(cellStyleCenter);
                }
                // 每写500行刷写一次内存
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            // 最后一次内容写入后刷新内存中的数据。
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_device_version_info_sheet_write_data_failed, e);
        } finally {
            // This clears the same container that the calling report methods clear again in their
            // own finally blocks. Clearing an empty list twice is harmless.
            EngineerReportDataContainer.deviceVersionInfoDataContainer.clear();
        }
    }


    /**
     * 设置设备版本信息的Sheet样式并插入Header数据
     *
     * @param sheet
     * @param values
     */
    private static void createDeviceVersionInfoHeader(SXSSFSheet sheet, DeviceVersionInfoHeader[] values) {
        // Row 0 holds the sheet title, which is merged across every column, and row 1 holds the
        // column headers.
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.DEVICE_VERSION_INFO);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);

        // 创建第2行
        for (int i = 0; i < values.length; i++) {
            DeviceVersionInfoHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            // Column width is measured in 1/256 of a character, so a header width of 20 gives 5120
            // units, about 20 characters.
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        // The title is merged over columns 0 to values.length-1, so an empty header array would
        // give an invalid range ending at -1.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        // The last cell of the merged title is created and styled as well, so the fill and
        // alignment cover the whole span.
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    /**
     * 组装行数据
     *
     * @param deviceVersionInfo 待组装的版本信息
     * @return 数据行
     */
    private static LinkedHashMap<String, String> getDeviceVersionInfoRowData(DeviceVersionInfo deviceVersionInfo) {
        // A LinkedHashMap keeps the insertion order, so the keys follow the same order as the
        // header columns.
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(DeviceVersionInfoHeader.DEVICE_TYPE.getAlias(), deviceVersionInfo.getDeviceType());
        rowData.put(DeviceVersionInfoHeader.DEVICE_NAME.getAlias(), deviceVersionInfo.getDeviceName());
        rowData.put(DeviceVersionInfoHeader.DEVICE_MODEL.getAlias(), deviceVersionInfo.getDeviceModel());
        rowData.put(DeviceVersionInfoHeader.HARDWARE_VERSION.getAlias(), deviceVersionInfo.getHardwareVersion());
        rowData.put(DeviceVersionInfoHeader.SOFTWARE_VERSION.getAlias(), deviceVersionInfo.getSoftwareVersion());
        rowData.put(DeviceVersionInfoHeader.PATCH_VERSION.getAlias(), deviceVersionInfo.getPatchVersion());
        rowData.put(DeviceVersionInfoHeader.DEVICE_IP.getAlias(), deviceVersionInfo.getDeviceIp());
        rowData.put(DeviceVersionInfoHeader.SERIAL_NUMBER.getAlias(), deviceVersionInfo.getSerialNumber());
        rowData.put(DeviceVersionInfoHeader.DEVICE_START_TIME.getAlias(), deviceVersionInfo.getDeviceStartTime());
        rowData.put(DeviceVersionInfoHeader.TEMPLATE_NAME.getAlias(), deviceVersionInfo.getTemplateName());
        rowData.put(DeviceVersionInfoHeader.INSPECT_SCORE.getAlias(), deviceVersionInfo.getInspectScore());
        rowData.put(DeviceVersionInfoHeader.COLLECT_TIME.getAlias(), deviceVersionInfo.getCollectTime());
        return rowData;
    }

    private static void generateConfigProblemSummaryReport(SXSSFWorkbook worksheets) {
        try {
            // The merge ranges are built before the empty check because building them sorts the
            // container and rewrites each entry's serial number, and the data writer later relies
            // on that order.
            List<Map<String, Integer>> rowMergeMap = getConfigProblemSummaryRowMergeMapList();
            if (EngineerReportDataContainer.configProblemSummaryDataContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = createAndGetSheet(worksheets, EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
            ConfigProblemSummaryHeader[] values = ConfigProblemSummaryHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            // After flushRows the title and header rows are written out of memory and can no
            // longer be read or changed, so every header cell and merge has to be finished before
            // this call.
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(ConfigProblemSummaryHeader.DEVICE_NAME.getColNum(),
                ConfigProblemSummaryHeader.DESCRIPTION.getColNum(), ConfigProblemSummaryHeader.ADVICE.getColNum());
            writeOutConfigProblemSummaryExcelData(sheet, columnIndexList, cellStyleCenter, cellStyleLeft);
            // Merging runs after the data rows are written, using sheet row numbers that count the
            // two header rows (the first data item sits on row 2).
            bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_configuration_issues_sheet_generation_failed, e);
        }
    }

    private static void configExceptionSummaryReport(SXSSFWorkbook worksheets) {
        try {
            List<Map<String, Integer>> rowMergeMap = getConfigExceptionSummaryRowMergeMapList();
            if (EngineerReportDataContainer.configExceptionSummaryDataContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = createAndGetSheet(worksheets, EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY);
            ConfigExceptionSummaryHeader[] values = ConfigExceptionSummaryHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(ConfigExceptionSummaryHeader.DESCRIPTION.getColNum());
            // These column sets pick which columns use the left-aligned style and which use the
            // red style in the writer.
            Set<Integer> columnRedList = Sets.newHashSet(DeviceExceptionSummaryHeader.DEVICE.getColNum());
            writeOutConfigExceptionSummaryExcelData(sheet, columnIndexList, columnRedList, cellStyleCenter,
                cellStyleLeft);
            bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_configuration_exceptions_sheet_generation_failed, e);
        }
    }

    private static void deviceExceptionSummaryReport(SXSSFWorkbook worksheets) {
        try {
            List<Map<String, Integer>> rowMergeMap = getDeviceExceptionSummaryRowMergeMapList();
            if (EngineerReportDataContainer.deviceExceptionSummaryDataContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = createAndGetSheet(worksheets, EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
            DeviceExceptionSummaryHeader[] values = DeviceExceptionSummaryHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(DeviceExceptionSummaryHeader.DESCRIPTION.getColNum());
            Set<Integer> columnRedList = Sets.newHashSet(DeviceExceptionSummaryHeader.DEVICE.getColNum());
            writeOutDeviceExceptionSummaryExcelData(sheet, columnIndexList, columnRedList, cellStyleCenter,
                cellStyleLeft);
            bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_exception_summary_sheet_generation_failed, e);
        }
    }

    private static void checkSyslogContainerReport(SXSSFWorkbook worksheets) {
        try {
            List<Map<String, Integer>> rowMergeMap = checkSyslogContainerRowMergeMapList();
            // Returning here leaves the workbook without this sheet when there is no data.
            if (EngineerReportDataContainer.checkSyslogContainerContainer.isEmpty()) {
                return;
            }
            SXSSFSheet sheet = createAndGetSheet(worksheets, EngineerReportConstants.SYSLOG_REPORT_SUMMARY);
            CheckSyslogHeader[] values = CheckSyslogHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            CellStyle cellStyleFile = getHyperLinkCellStyle(sheet);
            Set<Integer> columnIndexList = Sets.newHashSet(CheckSyslogHeader.DEVICE_NUM.getColNum());
            Set<Integer> columnRedList = Sets.newHashSet(CheckSyslogHeader.DEVICE.getColNum());
            // The device column is in both the red set and the file set, so the writer sees both
            // flags for that column.
            Set<Integer> columnFileList = Sets.newHashSet(CheckSyslogHeader.DEVICE.getColNum());
            writeCheckSyslogExcelData(sheet, columnIndexList, columnRedList, cellStyleCenter, cellStyleLeft,
                columnFileList, cellStyleFile);
            bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_syslog_risk_issues_sheet_generation_failed, e);
        }
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, ConfigProblemSummaryHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length + 3; i++) {
            SXSSFCell cell = headerRow.createCell(i);
            if (i < 2) {
                ConfigProblemSummaryHeader headerCell = values[i];
                cell.setCellValue(headerCell.getAlias());
                cell.setCellStyle(cellStyle);
                sheet.setColumnWidth(i, headerCell.getWidth() * 256);
            } else if (i <= 5) {
                ConfigProblemSummaryHeader headerCell = values[2];
                cell.setCellValue(headerCell.getAlias());
                cell.setCellStyle(cellStyle);
                // The four columns that share header 2 use a factor of 150 instead of 256, so each
                // one is narrower than its nominal width. A width of 40 gives 6000 units, about 23
                // characters.
                sheet.setColumnWidth(i, headerCell.getWidth() * 150);
                if (i == 5) {
                    // Header 2 is merged over columns 2 to 5 once the last of them has been
                    // created, so all four cells already exist when the region is added.
                    sheet.addMergedRegion(new CellRangeAddress(1, 1, 2, 5));
                    cell.setCellValue(headerCell.getAlias());
                }
            } else {
                ConfigProblemSummaryHeader headerCell = values[i - 3];
                cell.setCellValue(headerCell.getAlias());
                cell.setCellStyle(cellStyle);
                sheet.setColumnWidth(i, headerCell.getWidth() * 256);
            }
        }
        // The title merge spans all values.length + 3 columns to match the widened header row.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length + 3 - 1));
        baseHeader.setCellStyle(cellStyle);
        // The last title cell that gets styled here is column values.length - 1, not the final
        // column of the widened merge.
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, ConfigExceptionSummaryHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length; i++) {
            ConfigExceptionSummaryHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, CheckSyslogHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.SYSLOG_REPORT_SUMMARY);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length; i++) {
            CheckSyslogHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, DeviceExceptionSummaryHeader[] values) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //创建第2行
        for (int i = 0; i < values.length; i++) {
            DeviceExceptionSummaryHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30);
        headerRow.setHeightInPoints(30);
    }

    /**
     * 问题汇总
     * @param worksheets workbook
     */
    private static void generateProblemSummaryReport(SXSSFWorkbook worksheets) {
        try {
            // Sorting must come before the merge ranges are computed, because those ranges are row
            // positions in the sorted order.
            problemSummarySortProcessor();
            List<Map<String, Integer>> rowMergeMap = getProblemSummaryRowMergeMapList();
            // Unlike the other summaries, this sheet is created even when there is no data,
            // leaving only the title and header rows.
            SXSSFSheet sheet = createAndGetSheet(worksheets, EngineerReportConstants.PROBLEM_SUMMARY);
            ProblemSummaryHeader[] values = ProblemSummaryHeader.values();
            createHeaderAndSetHeaderStyle(sheet, values);
            sheet.flushRows();
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            CellStyle hyperlinkStyle = getHyperLinkCellStyle(sheet);
            CreationHelper creationHelper = sheet.getWorkbook().getCreationHelper();

            Set<Integer> columnIndexList = Sets.newHashSet(ProblemSummaryHeader.TITLE.getColNum(),
                ProblemSummaryHeader.DESCRIPTION.getColNum(), ProblemSummaryHeader.ADVICE.getColNum());
            Integer messageLinkColIndex = ProblemSummaryHeader.MESSAGE_LINK.getColNum();
            writeOutProblemSummaryExcelData(sheet, columnIndexList, messageLinkColIndex, cellStyleCenter, cellStyleLeft,
                hyperlinkStyle, creationHelper);
            bigTextRowMerge(rowMergeMap, values.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_summary_sheet_generation_failed, e);
        }
    }

    // 计算需要合并单元格的行区间
    private static List<Map<String, Integer>> getConfigProblemSummaryRowMergeMapList() {
        // Each map holds a "startRow" and an "endRow" as sheet rows, plus optional
        // "isDescriptionExceed" and "isAdviceExceed" keys that give the column to merge. When
        // those keys are absent, bigTextRowMerge receives only the row range.
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        // 排序
        Collections.sort(EngineerReportDataContainer.configProblemSummaryDataContainer,
            Comparator.comparing(ConfigProblemSummary::getDeviceModel, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getDeviceIp, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getSerialNum, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getRuleType)
                .thenComparing(ConfigProblemSummary::getTitle, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ConfigProblemSummary::getModuleName, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(s -> StrUtil.emptyToDefault(s.getParentCmd(), s.getCmd()),
                    Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < EngineerReportDataContainer.configProblemSummaryDataContainer.size(); i++) {
            ConfigProblemSummary problemSummary = EngineerReportDataContainer.configProblemSummaryDataContainer.get(i);
            // 排序后为每一行设置序号
            problemSummary.setSerialNum(String.valueOf(i + 1));
            // A group opened by a splitSort of 0 ends when the next entry has a splitSort of null
            // or 0. The group's last row is the previous item, which sits on sheet row (i-1)+2 =
            // i+1.
            if (flag && (problemSummary.getSplitSort() == null || problemSummary.getSplitSort().equals(0))) {
                ConfigProblemSummary problemSummaryLast =
                    EngineerReportDataContainer.configProblemSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                // The exceed flags are read from the last item of the group only.
                if (problemSummaryLast.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", ProblemSummaryHeader.DESCRIPTION.getColNum());
                }
                if (problemSummaryLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", ProblemSummaryHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);
                rowMergeMap.add(map);
            }
            // A splitSort of 0 opens a new group that starts on this item's sheet row, i+2. For
            // example, items 3, 4, 5 with splitSort 0, 1, 2 followed by item 6 with 0 give
            // startRow 5 and endRow 7. A group still open after the final element adds no entry,
            // and a 0 straight after another 0 closes the first group with startRow equal to
            // endRow.
            if (!Objects.isNull(problemSummary.getSplitSort()) && problemSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }


    /**
     * This tracks an open merge run: its key and its first sheet row. reset() sets start to -1,
     * but the module run resets it to 0. Both are only read after the content is non-null.
     */
    static class MergePos {
        private String content;
        private Integer start;

        public void reset() {
            this.content = null;
            this.start = -1;
        }

        public String getContent() {
            return content;
        }

        public Integer getStart() {
            return start;
        }

        public MergePos setContent(String content) {
            this.content = content;
            return this;
        }

        public MergePos setStart(Integer start) {
            this.start = start;
            return this;
        }
    }


    /**
     * This walks the rows, numbering each serial from 1. Each row with a split sort of 0 opens a
     * group at sheet row i + 2, which counts the header row and is 1-based. The group is closed at
     * the next row whose split sort is null or 0, and recorded as startRow and endRow = i + 1, the
     * previous row's sheet position. A group still open after the last row is never recorded. The
     * description column is flagged from the group's last row.
     */
    private static List<Map<String, Integer>> getConfigExceptionSummaryRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.configExceptionSummaryDataContainer.size(); i++) {
            ConfigExceptionSummary configExceptionSummary = EngineerReportDataContainer.configExceptionSummaryDataContainer.get(i);
            configExceptionSummary.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(configExceptionSummary.getSplitSort())
                    || configExceptionSummary.getSplitSort().equals(0))) {
                ConfigExceptionSummary exceptionSummary = EngineerReportDataContainer.configExceptionSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (exceptionSummary.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", ConfigExceptionSummaryHeader.DESCRIPTION.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);

                rowMergeMap.add(map);
            }

            if (!Objects.isNull(configExceptionSummary.getSplitSort()) && configExceptionSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * This uses the same grouping as the config exception summary. Here the exceed flag carries
     * the DEVICE column index.
     */
    private static List<Map<String, Integer>> checkSyslogContainerRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.checkSyslogContainerContainer.size(); i++) {
            CheckSyslogContainer checkSyslogContainer = EngineerReportDataContainer.checkSyslogContainerContainer.get(i);
            checkSyslogContainer.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(checkSyslogContainer.getSplitSort())
                    || checkSyslogContainer.getSplitSort().equals(0))) {
                CheckSyslogContainer syslogContainer = EngineerReportDataContainer.checkSyslogContainerContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (syslogContainer.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", CheckSyslogHeader.DEVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);

                rowMergeMap.add(map);
            }

            if (!Objects.isNull(checkSyslogContainer.getSplitSort()) && checkSyslogContainer.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * This uses the same grouping as the config exception summary, but over device exceptions.
     */
    private static List<Map<String, Integer>> getDeviceExceptionSummaryRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.deviceExceptionSummaryDataContainer.size(); i++) {
            DeviceExceptionSummary deviceExceptionSummary = EngineerReportDataContainer.deviceExceptionSummaryDataContainer.get(i);
            deviceExceptionSummary.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(deviceExceptionSummary.getSplitSort())
                    || deviceExceptionSummary.getSplitSort().equals(0))) {
                DeviceExceptionSummary exceptionSummary = EngineerReportDataContainer.deviceExceptionSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (exceptionSummary.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", DeviceExceptionSummaryHeader.DESCRIPTION.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);

                rowMergeMap.add(map);
            }

            if (!Objects.isNull(deviceExceptionSummary.getSplitSort()) && deviceExceptionSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * This uses the same grouping, but flags both the description and the advice columns from the
     * group's last row.
     */
    private static List<Map<String, Integer>> getProblemSummaryRowMergeMapList() {
        List<Map<String, Integer>> rowMergeMap = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.problemSummaryDataContainer.size(); i++) {
            ProblemSummary problemSummary = EngineerReportDataContainer.problemSummaryDataContainer.get(i);
            problemSummary.setSerialNum(String.valueOf(i + 1));
            if (flag && (Objects.isNull(problemSummary.getSplitSort()) || problemSummary.getSplitSort().equals(0))) {
                ProblemSummary problemSummaryLast = EngineerReportDataContainer.problemSummaryDataContainer.get(i - 1);
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (problemSummaryLast.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", ProblemSummaryHeader.DESCRIPTION.getColNum());
                }
                if (problemSummaryLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", ProblemSummaryHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);

                rowMergeMap.add(map);
            }

            if (!Objects.isNull(problemSummary.getSplitSort()) && problemSummary.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMap;
    }

    /**
     * Each call creates a new style and font in the workbook. Callers should build these once per
     * sheet, because workbooks limit the number of styles.
     */
    private static CellStyle getHyperLinkCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        Font hyperlinkFont = sheet.getWorkbook().createFont();
        hyperlinkFont.setUnderline(Font.U_SINGLE);
        hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
        cellStyle.setFont(hyperlinkFont);
        return cellStyle;
    }

    private static CellStyle getLeftCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cellStyle;
    }


    /**
     * This builds a bold blue left-aligned style that does not start from the shared base style.
     */
    private static CellStyle getFileCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        font.setColor(IndexedColors.BLUE.getIndex());
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cellStyle;
    }

    private static CellStyle getRedCellStyle(SXSSFSheet sheet) {
        Font font = sheet.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setFont(font);
        return cellStyle;
    }

    private static CellStyle getCenterCellStyle(SXSSFSheet sheet) {
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }


    private static void writeOutProblemSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList, Integer messageLinkColIndex, CellStyle cellStyleCenter, CellStyle cellStyleLeft, CellStyle hyperlinkStyle, CreationHelper creationHelper) {
        ProblemSummaryHeader[] headers = ProblemSummaryHeader.values();
        // Writing continues after the last flushed row. This assumes the header rows were written
        // and flushed before this call. Rows still in memory would otherwise be overwritten.
        int currentRow = sheet.getLastFlushedRowNum();

        try {
            for (ProblemSummary problemSummary : EngineerReportDataContainer.problemSummaryDataContainer) {
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140);
                LinkedHashMap<String, String> rowData = getCurrentRow(problemSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    ProblemSummaryHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    if (columnIndexList.contains(colNum)) {
                        cell.setCellStyle(cellStyleLeft);
                    } else {
                        cell.setCellStyle(cellStyleCenter);
                    }

                    if (Objects.nonNull(messageLinkColIndex) && messageLinkColIndex.equals(colNum)) {
                        String cellValue = cell.getStringCellValue();

                        // "--" marks a row without a log. Any other value is turned into a file
                        // link.
                        if (!cellValue.equals("--")) {
                            String address = EngineerReportUtils.getMessageEchoLogAddress(cellValue, "{}/{}");
                            cell.setCellValue(EngineerReportConstants.MESSAGE_LINK);
                            //超链接地址路径中包含空格会跳转失败，并将路径转换为斜杠
                            address = address.replace(" ", "%20").replace("\\", "/");
                            setHyperlink(creationHelper, HyperlinkType.FILE, cell, address);
                            cell.setCellStyle(hyperlinkStyle);
                        }
                    }
                }
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_sheet_write_data_failed, e);
        } finally {
            // The container is cleared in finally whether or not the write succeeded.
            EngineerReportDataContainer.problemSummaryDataContainer.clear();
        }
    }


    private static void writeOutConfigProblemSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList, CellStyle cellStyleCenter, CellStyle cellStyleLeft) {
        ConfigProblemSummaryHeader[] headers = ConfigProblemSummaryHeader.values();
        int currentRow = sheet.getLastFlushedRowNum();

        try {
            int countLine = 0;
            // 初始化：空值；合并模块配置分组的pos
            MergePos position = new MergePos();
            //初始化父命令的pos
            MergePos parentCmdPosition = new MergePos();
            //初始化配置项的pos
            MergePos configTemplatePosition = new MergePos();
            // 存放parentCmd的值，是否已经存在
            Set<String> parentCmds = EngineerReportDataContainer.configProblemSummaryDataContainer.stream()
                    .filter(x -> StrUtil.isNotEmpty(x.getParentCmd()))
                    .map(x -> cleanCmd.apply(x.getParentCmd()))
                    .collect(Collectors.toSet());
            for (ConfigProblemSummary problemSummary : EngineerReportDataContainer.configProblemSummaryDataContainer) {
                countLine++;
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140);
                LinkedHashMap<String, String> rowData = getCurrentRow(problemSummary);
                // Each row has three more cells than there are headers. Columns 2 to 5 take the
                // place of the single header at index 2. A column of 6 or more reads header colNum
                // - 3.
                for (int colNum = 0; colNum < headers.length + 3; colNum++) {

                    // 如果是规则分组的情况
                    if (problemSummary.getRuleType() == 0) {
                        // 对序号 、设备IP 或名称使用已有逻辑
                        if (colNum < 2) {
                            ConfigProblemSummaryHeader headCell = headers[colNum];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                        // 当col≤5
                        else if (colNum <= 5) {
                            // 当col等于2到5 时
                            ConfigProblemSummaryHeader headCell = headers[2];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);

                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            } else {
                                cell.setCellStyle(cellStyleCenter);
                            }


                            if (colNum == 5) {
                                // 合并第2到第5列单元格
                                CellRangeAddress mergedRegion = new CellRangeAddress(currentRow, currentRow, 2, 5);
                                sheet.addMergedRegion(mergedRegion);
                            }

                        }
                        // 当col>5
                        else {
                            // 当col等于6 及以后
                            ConfigProblemSummaryHeader headCell = headers[colNum - 3];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                    } else {
                        //如果是非规则化分组的情况
                        // 对序号\设备IP\设备名称 使用已有逻辑
                        if (colNum < 2) {
                            ConfigProblemSummaryHeader headCell = headers[colNum];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                        // 当col≤5
                        else if (colNum <= 5) {
                            SXSSFCell cell = row.createCell(colNum);
                            if (colNum == 2) {
                                cell.setCellValue(problemSummary.getModuleName());
                            }
                            if (colNum == 3) {
                                cell.setCellValue(StrUtil.emptyToDefault(problemSummary.getParentCmd(), problemSummary.getCmd()));
                            }
                            if (colNum == 4) {
                                cell.setCellValue(problemSummary.getCmd());
                            }
                            if (colNum == 5) {
                                cell.setCellValue(problemSummary.getModuleErrorMsg());
                            }
                            cell.setCellStyle(cellStyleLeft);
                        }
                        //当 num > 5
                        else {
                            // 当col等于6 及以后
                            ConfigProblemSummaryHeader headCell = headers[colNum - 3];
                            String value = rowData.get(headCell.getAlias());
                            SXSSFCell cell = row.createCell(colNum);
                            cell.setCellValue(value);
                            cell.setCellStyle(cellStyleCenter);
                            if (columnIndexList.contains(colNum)) {
                                cell.setCellStyle(cellStyleLeft);
                            }
                        }
                    }
                }

                //如果是非规则化分组的，需要再进行单元格合并
                if (problemSummary.getRuleType() != 0) {
                    // 合并模块单元格
                    if (position.getContent() == null) {
                        // 当合并模块初始值为空，赋当前行的模块为合并模块单元格
                        if (StringUtils.isNotBlank(problemSummary.getModuleName())) {
                            // Non-rule rows only: column 2 merges runs of equal module names. A
                            // run opens only on a non-blank module name; blank names never start
                            // one.
                            position.setContent(problemSummary.getModuleName());
                            position.setStart(currentRow);
                        }
                    }
                    //配置合并模块单元格不为空的情况
                    else {
                        if (StringUtils.isBlank(problemSummary.getModuleName())) {
                            //当前行是空配置模块
                            if (currentRow - 1 > position.getStart()) {
                                CellRangeAddress mergedRegion = new CellRangeAddress(position.getStart(), currentRow - 1, 2, 2);
                                sheet.addMergedRegion(mergedRegion);
                            }
                            // 重置合并模块单元格配置
                            position.setContent(null);
                            position.setStart(0);

                        }
                        //上下行的模块名称不一致的时候
                        else if (!position.getContent().equals(problemSummary.getModuleName())) {
                            int start = position.getStart();
                            int end = currentRow - 1;
                            //起止行相差大于1时才合并
                            if (end - start > 1) {
                                CellRangeAddress mergedRegion = new CellRangeAddress(start, end, 2, 2);
                                sheet.addMergedRegion(mergedRegion);
                            }


                            // 重置合并模块单元格配置
                            if (StringUtils.isBlank(problemSummary.getModuleName())) {
                                position.setContent(null);
                                position.setStart(0);
                            } else {
                                position.setContent(problemSummary.getModuleName());
                                position.setStart(currentRow);
                            }
                        }

                        //当上下行的模块名称一致且为最后一行时
                        else if (countLine == EngineerReportDataContainer.configProblemSummaryDataContainer.size() && StringUtils.isNotBlank(problemSummary.getModuleName())) {
                            CellRangeAddress cellRangeAddress = new CellRangeAddress(position.getStart(), currentRow, 2, 2);
                            sheet.addMergedRegion(cellRangeAddress);
                        }
                    }
                    //这个是父命令无关联的情况
                    if (!parentCmds.contains(problemSummary.getCmd()) && StrUtil.isEmpty(problemSummary.getParentCmd())) {
                        //合并当前行第3、4列的父命令和执行的命令
                        CellRangeAddress mergedRegion = new CellRangeAddress(currentRow, currentRow, 3, 4);
                        sheet.addMergedRegion(mergedRegion);
                    }
                    //父命令的单元格合并情况
                    if (parentCmdPosition.getContent() == null) {
                        // Column 3 holds the parent command, or the command itself when the parent
                        // is empty. The merge run is keyed on that same value.
                        parentCmdPosition.setContent(StrUtil.emptyToDefault(problemSummary.getParentCmd(), problemSummary.getCmd()))
                                .setStart(currentRow);
                    } else if (!StrUtil.equals(parentCmdPosition.getContent(), problemSummary.getParentCmd() != null ? problemSummary.getParentCmd() : problemSummary.getCmd())) {
                        // A run is merged only when it spans more than one row and its key is a
                        // real parent of some row. A plain command repeated on adjacent rows is
                        // not merged.
                        if ((currentRow - parentCmdPosition.getStart()) > 1 && parentCmds.contains(parentCmdPosition.getContent())) {
                            CellRangeAddress mergedRegion = new CellRangeAddress(parentCmdPosition.getStart(), currentRow - 1, 3, 3);
                            sheet.addMergedRegion(mergedRegion);
                        }
                        parentCmdPosition.reset();
                        // A new run starts only for rows that take part in a parent relation.
                        // Otherwise the tracker stays reset until the next such row.
                        if (StrUtil.isNotEmpty(problemSummary.getParentCmd()) || parentCmds.contains(problemSummary.getCmd())) {
                            parentCmdPosition.setContent(StrUtil.emptyToDefault(problemSummary.getParentCmd(), problemSummary.getCmd()))
                                    .setStart(currentRow);
                        }
                    }
                    //配置项的单元格合并
                    if (configTemplatePosition.getContent() == null) {
                        if (StrUtil.isNotEmpty(problemSummary.getTitle())) {
                            configTemplatePosition.setContent(problemSummary.getTitle()).setStart(currentRow);
                        }
                    } else if (!StrUtil.equals(configTemplatePosition.getContent(), problemSummary.getTitle())) {
                        if ((currentRow - configTemplatePosition.getStart()) > 1) {
                            CellRangeAddress mergedRegion = new CellRangeAddress(configTemplatePosition.getStart(),
                                    currentRow - 1, 1, 1);
                            sheet.addMergedRegion(mergedRegion);
                        }
                        configTemplatePosition.reset();
                        if (StrUtil.isNotEmpty(problemSummary.getTitle())) {
                            configTemplatePosition.setContent(problemSummary.getTitle()).setStart(currentRow);
                        }
                    }
                }

                // The sheet keeps only unflushed rows in memory. Flushing every 500 rows bounds
                // memory use. Merged regions only record row indices, so they can still refer to
                // rows that were already flushed.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            //末行父命令一致的合并
            if (StrUtil.isNotEmpty(parentCmdPosition.getContent())) {
                if (parentCmdPosition.getStart() != currentRow) {
                    CellRangeAddress mergedRegion = new CellRangeAddress(parentCmdPosition.getStart(),
                            currentRow, 3, 3);
                    sheet.addMergedRegion(mergedRegion);
                }
                parentCmdPosition.reset();
            }
            //末行配置项一致的合并
            if (StrUtil.isNotEmpty(configTemplatePosition.getContent())) {
                if (configTemplatePosition.getStart() != currentRow) {
                    CellRangeAddress mergedRegion = new CellRangeAddress(configTemplatePosition.getStart(),
                            currentRow, 1, 1);
                    sheet.addMergedRegion(mergedRegion);
                }
                configTemplatePosition.reset();
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_config_issues_write_failed, e);
        } finally {
            // The container is cleared even when writing fails, so a failed sheet is not retried
            // with stale data. Callers must not read it after this call.
            EngineerReportDataContainer.configProblemSummaryDataContainer.clear();
        }
    }


    /**
     * 写入配置问题总结报告构建
     *
     * @param sheet       报告构建
     * @param columnIndexList   左对齐列
     */
    private static void writeOutConfigExceptionSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList, Set<Integer> columnRedList, CellStyle cellStyleCenter,CellStyle cellStyleLeft) {
        ConfigExceptionSummaryHeader[] headers = ConfigExceptionSummaryHeader.values();
        SXSSFWorkbook workbook = sheet.getWorkbook();
        // Row numbering continues after the last row already written to disk. New data rows are
        // appended below anything flushed earlier on this sheet.
        int currentRow = sheet.getLastFlushedRowNum();
        try {
            for (ConfigExceptionSummary configExceptionSummary : EngineerReportDataContainer.configExceptionSummaryDataContainer) {
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                // A tall fixed height is used so that multi-line device text stays visible in the
                // cell.
                row.setHeightInPoints(140.0F);
                String device = configExceptionSummary.getDevice();
                RichTextString richTextString = setDevice(workbook, device);
                LinkedHashMap<String, String> rowData = getCurrentRow(configExceptionSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    // Columns in columnRedList get the coloured device text instead of the plain
                    // value from the row map. A column in both sets is treated as a red column.
                    if(columnRedList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleLeft);
                        cell.setCellValue(richTextString);
                    }else {
                        ConfigExceptionSummaryHeader headCell = headers[colNum];
                        // Header alias keys the row map, so each header's alias must match the key
                        // used in getCurrentRow. Otherwise the cell gets null.
                        String value = rowData.get(headCell.getAlias());
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellValue(value);
                        if(columnIndexList.contains(colNum)){
                            cell.setCellStyle(cellStyleLeft);
                        }else {
                            cell.setCellStyle(cellStyleCenter);
                        }
                    }
                }
                // Rows are written to disk in batches of 500 to bound memory, since the sheet
                // keeps every row in memory until flushed.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            // A final flush writes the last partial batch that the modulo check above did not
            // reach.
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_config_issues_write_failed, e);
        } finally {
            EngineerReportDataContainer.problemSummaryDataContainer.clear();
        }
    }


    private static void writeCheckSyslogExcelData(SXSSFSheet sheet,Set<Integer> columnIndexList,Set<Integer> columnRedList,CellStyle cellStyleCenter,CellStyle cellStyleLeft,Set<Integer> columnFileList,CellStyle cellStyleFile){
        CheckSyslogHeader[] headers = CheckSyslogHeader.values();
        SXSSFWorkbook workbook = sheet.getWorkbook();
        // Appends after the last flushed row, like the other summary writers.
        int currentRow = sheet.getLastFlushedRowNum();
        try {
            for(CheckSyslogContainer checkSyslogContainer : EngineerReportDataContainer.checkSyslogContainerContainer){
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140.0F);
                String device = checkSyslogContainer.getDevice();
                RichTextString richTextString = setDevice(workbook, device);
                File file = checkSyslogContainer.getFile();
                Boolean isFile = false;
                // A hyperlink is created only when the file really exists as a regular file.
                // Otherwise the column falls through to the red or plain branches.
                if(file != null && file.exists() && file.isFile()){
                    isFile = true;
                }

                LinkedHashMap<String, String> rowData = getCurrentRow(checkSyslogContainer);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    // The file column check comes first, so a column listed both as a file column
                    // and a red column shows the link when a file exists.
                    if(isFile && columnFileList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleFile);
                        CreationHelper createHelper = workbook.getCreationHelper();
                        Hyperlink link = createHelper.createHyperlink(HyperlinkType.FILE);
                        link.setAddress("file:///" + file.getAbsolutePath().replace("\\", "/"));
                        cell.setCellValue(InspectNLSMessage.inspect_syslog_risk_device_data_txt);
                        cell.setHyperlink(link);
                    }else if(columnRedList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleLeft);
                        cell.setCellValue(richTextString);
                    }else {
                        CheckSyslogHeader headCell = headers[colNum];
                        String value = rowData.get(headCell.getAlias());
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellValue(value);
                        if(columnIndexList.contains(colNum)){
                            cell.setCellStyle(cellStyleLeft);
                        }else {
                            cell.setCellStyle(cellStyleCenter);
                        }
                    }
                }
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_syslog_risk_issues_sheet_write_data_failed, e);
        } finally {
            // The shared syslog container is emptied even on failure, so a later report starts
            // with no stale rows.
            EngineerReportDataContainer.checkSyslogContainerContainer.clear();
        }
    }

    /**
     * 写入richtext
     * @param workbook
     * @param device
     * @return RichTextString
     */
    private static RichTextString setDevice(SXSSFWorkbook workbook, String device) {
        CreationHelper createHelper = workbook.getCreationHelper();
        // The rich text keeps the plain device string. The fonts below only colour ranges of it,
        // so the ranges must lie inside 0..device.length().
        RichTextString richText = createHelper.createRichTextString(device);

        // Font for black text
        Font blackFont = workbook.createFont();
        blackFont.setColor(IndexedColors.BLACK.getIndex());

        // Font for red text
        Font redFont = workbook.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());

        int lastAppliedIndex = 0;
        int index = 0;

        // Each match of "show" starts a black run that ends at the next space or newline. All text
        // before the match, back to the previous black run, is painted red.
        while ((index = device.indexOf("show", index)) != -1) {
            // Apply red font up to the start of the current "show"
            if (index > lastAppliedIndex) {
                richText.applyFont(lastAppliedIndex, index, redFont);
            }
            // Check if there is a space or a newline or the end of the string after "show"
            int endIndex = Math.min(device.indexOf(' ', index), device.indexOf('\n', index));
            if (endIndex == -1) {
                endIndex = device.length(); // Use the end of the string if no space or newline is found
            }
            richText.applyFont(index, endIndex, blackFont);
            // Both markers move to the end of the black run. The next search therefore starts
            // after it, and the next red run starts there too.
            lastAppliedIndex = endIndex;
            index = endIndex; // Move index to the end of the black text
        }

        // Apply red font from the last applied index to the end of the string
        if (lastAppliedIndex < device.length()) {
            richText.applyFont(lastAppliedIndex, device.length(), redFont);
        }

        return richText;
    }


    /**
     * 写入设备问题总结报告构建
     *
     * @param sheet       报告构建
     * @param columnIndexList   左对齐列
     */
    private static void writeOutDeviceExceptionSummaryExcelData(SXSSFSheet sheet, Set<Integer> columnIndexList,Set<Integer> columnRedList,CellStyle cellStyleCenter,CellStyle cellStyleLeft) {
        DeviceExceptionSummaryHeader[] headers = DeviceExceptionSummaryHeader.values();
        // Row numbering continues after the last flushed row.
        int currentRow = sheet.getLastFlushedRowNum();
        SXSSFWorkbook workbook = sheet.getWorkbook();
        try {
            for (DeviceExceptionSummary deviceExceptionSummary : EngineerReportDataContainer.deviceExceptionSummaryDataContainer) {
                currentRow++;
                SXSSFRow row = sheet.createRow(currentRow);
                row.setHeightInPoints(140.0F);
                String device = deviceExceptionSummary.getDevice();
                RichTextString richTextString = setDevice(workbook, device);
                LinkedHashMap<String, String> rowData = getCurrentRow(deviceExceptionSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    if(columnRedList.contains(colNum)){
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellStyle(cellStyleLeft);
                        cell.setCellValue(richTextString);
                    }else {
                        DeviceExceptionSummaryHeader headCell = headers[colNum];
                        String value = rowData.get(headCell.getAlias());
                        SXSSFCell cell = row.createCell(colNum);
                        cell.setCellValue(value);
                        if(columnIndexList.contains(colNum)){
                            cell.setCellStyle(cellStyleLeft);
                        }else {
                            cell.setCellStyle(cellStyleCenter);
                        }
                    }
                }
                // Batches of 500 rows are flushed to limit memory use.
                if (currentRow % 500 == 0) {
                    sheet.flushRows();
                }
            }
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_exception_summary_sheet_write_data_failed, e);
        } finally {
            EngineerReportDataContainer.problemSummaryDataContainer.clear();
        }
    }

    /**
     * 设置超链接
     *
     * @param creationHelper 创建助手
     * @param type           超链接类型
     * @param cell           单元格
     * @param address        地址目录
     */
    private static void setHyperlink(CreationHelper creationHelper, HyperlinkType type, SXSSFCell cell, String address) {
        try {
            // An address the library rejects throws IllegalArgumentException. That is caught so
            // one bad address does not stop the sheet from being written.
            Hyperlink link = creationHelper.createHyperlink(type);
            link.setAddress(address);
            // The label repeats the address, so the link text shows the target.
            link.setLabel(address);
            cell.setHyperlink(link);
        } catch (IllegalArgumentException ignored) {
            // invalid address: the cell is left without a link
        }
    }

    /**
     * 设置Excel表头样式
     *
     * @param sheet 表单
     */
    private static void createHeaderAndSetHeaderStyle(SXSSFSheet sheet, ProblemSummaryHeader[] values) {
        // Row 0 holds the sheet title and row 1 holds the column headers. Data rows are expected
        // to start below them.
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);

        SXSSFRow headerRow = sheet.createRow(1);

        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_SUMMARY);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        for (int i = 0; i < values.length; i++) {
            ProblemSummaryHeader headerCell = values[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            // Column width is set in units of 1/256 of a character. A header width of 20 gives
            // 5120.
            sheet.setColumnWidth(i, headerCell.getWidth() * 256);
        }
        // The title spans every header column. An empty header array would give an end column of
        // -1.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, values.length - 1));
        baseHeader.setCellStyle(cellStyle);
        // The last cell of the merged range also gets the style, so the fill and alignment cover
        // the merged area's right edge as well.
        sheet.getRow(0).createCell(values.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30.0F);
        headerRow.setHeightInPoints(30.0F);
    }

    /**
     * 创建并获取表单
     *
     * @param workbook  工作区
     * @param sheetName 待创建表的名称
     * @return sheet 表
     */
    private static SXSSFSheet createAndGetSheet(SXSSFWorkbook workbook, String sheetName) {
        // The sheet is looked up again by name so the streaming sheet type is returned.
        SXSSFSheet sheet = workbook.getSheet(workbook.createSheet(sheetName).getSheetName());
        // A window size of -1 keeps all rows in memory until flushRows is called. That leaves the
        // explicit flushes above in control of when rows are written.
        sheet.setRandomAccessWindowSize(-1);
        return sheet;
    }

    /**
     * 获取当前行数据映射
     *
     * @return map
     */
    private static LinkedHashMap<String, String> getCurrentRow(ProblemSummary problemSummary) {
        // Insertion order follows the header enum, so iterating the map gives values in column
        // order.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ProblemSummaryHeader.SERIAL.getAlias(), problemSummary.getSerialNum());
        map.put(ProblemSummaryHeader.CATEGORY.getAlias(), problemSummary.getCategory());
        map.put(ProblemSummaryHeader.TITLE.getAlias(), problemSummary.getTitle());
        map.put(ProblemSummaryHeader.SEVERITY_LEVEL.getAlias(), problemSummary.getSeverityLevel());
        map.put(ProblemSummaryHeader.RISK_TYPE.getAlias(), problemSummary.getRiskType());
        map.put(ProblemSummaryHeader.DESCRIPTION.getAlias(), problemSummary.getDescription());
        map.put(ProblemSummaryHeader.ADVICE.getAlias(), problemSummary.getAdvice());
        map.put(ProblemSummaryHeader.DEVICE_NAME.getAlias(), problemSummary.getDeviceName());
        map.put(ProblemSummaryHeader.DEVICE_GROUP.getAlias(), problemSummary.getDeviceGroup());
        map.put(ProblemSummaryHeader.DEVICE_TYPE.getAlias(), problemSummary.getDeviceType());
        map.put(ProblemSummaryHeader.DEVICE_IP.getAlias(), problemSummary.getDeviceIp());
        map.put(ProblemSummaryHeader.DEVICE_MODEL.getAlias(), problemSummary.getDeviceModel());
        map.put(ProblemSummaryHeader.SOFTWARE_VERSION.getAlias(), problemSummary.getSoftwareVersion());
        map.put(ProblemSummaryHeader.PATCH_VERSION.getAlias(), problemSummary.getPatchVersion());
        map.put(ProblemSummaryHeader.MESSAGE_LINK.getAlias(), problemSummary.getMessageLink());
        return map;
    }

    /**
     * 获取配置问题总结当前行数据
     *
     * @param configExceptionSummary 配置问题总结报告
     * @return LinkedHashMap<String, String>
     */
    private static LinkedHashMap<String, String> getCurrentRow(ConfigExceptionSummary configExceptionSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ConfigExceptionSummaryHeader.SERIAL.getAlias(), configExceptionSummary.getSerialNum());
        map.put(ConfigExceptionSummaryHeader.CATEGORY.getAlias(), configExceptionSummary.getCategory());
        map.put(ConfigExceptionSummaryHeader.TITLE.getAlias(), configExceptionSummary.getTitle());
        map.put(ConfigExceptionSummaryHeader.SEVERITY_LEVEL.getAlias(), configExceptionSummary.getSeverityLevel());
        map.put(ConfigExceptionSummaryHeader.RISK_TYPE.getAlias(), configExceptionSummary.getRiskType());
        map.put(ConfigExceptionSummaryHeader.DESCRIPTION.getAlias(), configExceptionSummary.getDescription());
        map.put(ConfigExceptionSummaryHeader.SIGNAL_DECK_POINT.getAlias(), configExceptionSummary.getSignalDeckPoint());
        map.put(ConfigExceptionSummaryHeader.EXPLAIN.getAlias(), configExceptionSummary.getExplain());
        map.put(ConfigExceptionSummaryHeader.DEVICE_NUM.getAlias(), configExceptionSummary.getDeviceNum());
        map.put(ConfigExceptionSummaryHeader.DEVICE.getAlias(), configExceptionSummary.getDevice());
        return map;
    }

    /**
     * 获取设备问题总结当前行数据
     *
     * @param deviceExceptionSummary 设备问题总结报告
     * @return LinkedHashMap<String, String>
     */
    private static LinkedHashMap<String, String> getCurrentRow(DeviceExceptionSummary deviceExceptionSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(DeviceExceptionSummaryHeader.SERIAL.getAlias(), deviceExceptionSummary.getSerialNum());
        map.put(DeviceExceptionSummaryHeader.CATEGORY.getAlias(), deviceExceptionSummary.getCategory());
        map.put(DeviceExceptionSummaryHeader.TITLE.getAlias(), deviceExceptionSummary.getTitle());
        map.put(DeviceExceptionSummaryHeader.SEVERITY_LEVEL.getAlias(), deviceExceptionSummary.getSeverityLevel());
        map.put(DeviceExceptionSummaryHeader.RISK_TYPE.getAlias(), deviceExceptionSummary.getRiskType());
        map.put(DeviceExceptionSummaryHeader.DESCRIPTION.getAlias(), deviceExceptionSummary.getDescription());
        map.put(DeviceExceptionSummaryHeader.SIGNAL_DECK_POINT.getAlias(), deviceExceptionSummary.getSignalDeckPoint());
        map.put(DeviceExceptionSummaryHeader.EXPLAIN.getAlias(), deviceExceptionSummary.getExplain());
        map.put(DeviceExceptionSummaryHeader.DEVICE_NUM.getAlias(), deviceExceptionSummary.getDeviceNum());
        map.put(DeviceExceptionSummaryHeader.DEVICE.getAlias(), deviceExceptionSummary.getDevice());
        return map;
    }

    private static LinkedHashMap<String, String> getCurrentRow(ConfigProblemSummary problemSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ConfigProblemSummaryHeader.SERIAL.getAlias(), problemSummary.getSerialNum());
        map.put(ConfigProblemSummaryHeader.RULE_TITLE.getAlias(), problemSummary.getTitle());
        map.put(ConfigProblemSummaryHeader.DESCRIPTION.getAlias(), problemSummary.getDescription());
        map.put(ConfigProblemSummaryHeader.ADVICE.getAlias(), problemSummary.getAdvice());
        map.put(ConfigProblemSummaryHeader.DEVICE_NAME.getAlias(), problemSummary.getDeviceName());
        map.put(ConfigProblemSummaryHeader.DEVICE_GROUP.getAlias(), problemSummary.getDeviceGroup());
        map.put(ConfigProblemSummaryHeader.DEVICE_TYPE.getAlias(), problemSummary.getDeviceType());
        map.put(ConfigProblemSummaryHeader.DEVICE_IP.getAlias(), problemSummary.getDeviceIp());
        map.put(ConfigProblemSummaryHeader.DEVICE_MODEL.getAlias(), problemSummary.getDeviceModel());
        map.put(ConfigProblemSummaryHeader.SOFTWARE_VERSION.getAlias(), problemSummary.getSoftwareVersion());
        map.put(ConfigProblemSummaryHeader.PATCH_VERSION.getAlias(), problemSummary.getPatchVersion());
        return map;
    }

    /**
     * 获取check_syslog当前行数据
     *
     * @param checkSyslogContainer check_syslog
     * @return LinkedHashMap<String, String>
     */
    private static LinkedHashMap<String, String> getCurrentRow(CheckSyslogContainer checkSyslogContainer){
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(CheckSyslogHeader.SERIAL.getAlias(), checkSyslogContainer.getSerialNum());
        map.put(CheckSyslogHeader.KEYWORD_MATCH.getAlias(), checkSyslogContainer.getKeywordMatch());
        map.put(CheckSyslogHeader.ERROR_REASON.getAlias(), checkSyslogContainer.getErrorReason());
        map.put(CheckSyslogHeader.ADVICE.getAlias(), checkSyslogContainer.getAdvice());
        map.put(CheckSyslogHeader.LOG_EXAMPLE.getAlias(), checkSyslogContainer.getLogExample());
        // The count is a primitive or boxed number and is turned into text here. A null boxed
        // value would become "null".
        map.put(CheckSyslogHeader.DEVICE_NUM.getAlias(), String.valueOf(checkSyslogContainer.getDeviceNum()));
        map.put(CheckSyslogHeader.DEVICE.getAlias(), checkSyslogContainer.getDevice());
        return map;
    }

    /**
     * 初始化问题总结数据排序
     */
    private static void problemSummarySortProcessor() {
        // Java's List.sort is stable, so these three passes build one compound order. The last
        // pass is the main key (severity weight, ascending), ties fall back to risk type level
        // (descending), then to scene category (ascending). Reordering these lines changes which
        // key wins.
        EngineerReportDataContainer.problemSummaryDataContainer.sort(Comparator.comparingInt(ProblemSummary::getSceneCategory));
        EngineerReportDataContainer.problemSummaryDataContainer.sort(Comparator.comparingInt(ProblemSummary::getRiskTypeLevel).reversed());
        EngineerReportDataContainer.problemSummaryDataContainer.sort(Comparator.comparingInt(ProblemSummary::getSeverityLevelWeight));

        // Grouping into a LinkedHashMap keeps each feature group in the order its first member
        // appeared after the sort above. Groups with a higher-ranked member therefore come out
        // first.
        LinkedHashMap<String, List<ProblemSummary>> featureGroupMap = EngineerReportDataContainer.problemSummaryDataContainer.stream()
                .collect(Collectors.groupingBy(ProblemSummary::getFeatureId, LinkedHashMap::new, Collectors.toList()));
        // The shared container is replaced with a fresh list rather than cleared, because the
        // grouped lists above were built from the old one.
        EngineerReportDataContainer.problemSummaryDataContainer = new ArrayList<>();
        featureGroupMap.forEach((key, ruleGroup) -> {
            // Inside each feature group the same two stable passes run again: severity weight
            // ascending first, then risk type level descending among ties. Scene category is not
            // re-applied here, but since every group keeps its rows in stream order, earlier scene
            // order still breaks any remaining ties.
            ruleGroup.sort(Comparator.comparingInt(ProblemSummary::getRiskTypeLevel).reversed());
            ruleGroup.sort(Comparator.comparingInt(ProblemSummary::getSeverityLevelWeight));
            EngineerReportDataContainer.problemSummaryDataContainer.addAll(ruleGroup);
        });
    }

    /**
     * 生成故障项总结报告启动方法
     *
     * @param workbook 工作区
     */
    private static void generateProblemItemSummaryReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = createAndGetSheet(workbook, EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
            List<Map<String, Integer>> rowMergeMapList = getProblemItemSummaryRowMergeMapList();
            ProblemItemSummaryHeader[] headers = ProblemItemSummaryHeader.values();
            createProblemItemSummaryHeader(sheet, headers);
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            CellStyle hyperlinkStyle = getHyperLinkCellStyle(sheet);
            // Linked cells are left-aligned like the other long-text columns.
            hyperlinkStyle.setAlignment(HorizontalAlignment.LEFT);
            CreationHelper creationHelper = sheet.getWorkbook().getCreationHelper();
            Set<Integer> columnIndexList = Sets.newHashSet(ProblemItemSummaryHeader.TITLE.getColNum(), ProblemItemSummaryHeader.DESCRIPTION.getColNum(), ProblemItemSummaryHeader.ADVICE.getColNum());
            // The message link is placed in the title column.
            Integer messageLinkColIndex = ProblemItemSummaryHeader.TITLE.getColNum();
            writeOutProblemItemSummaryExcelData(sheet, cellStyleCenter, cellStyleLeft, hyperlinkStyle, creationHelper, columnIndexList, messageLinkColIndex);
            // Rows are merged only after all data is written, since the merge map describes
            // finished rows.
            bigTextRowMerge(rowMergeMapList, headers.length, sheet);
            // A final flush writes any rows still held in memory after merging.
            sheet.flushRows();
        } catch (Exception e) {
            // A failure is logged and the sheet is left as far as it got; the workbook itself is
            // still returned to the caller.
            LOGGER.error(InspectNLSMessage.inspect_issues_outline_sheet_generation_failed, e);
        }
    }


    private static void writeOutProblemItemSummaryExcelData(SXSSFSheet sheet, CellStyle cellStyleCenter, CellStyle cellStyleLeft, CellStyle hyperlinkStyle, CreationHelper creationHelper, Set<Integer> columnIndexList, Integer messageLinkColIndex) {

        try {
            ProblemItemSummaryHeader[] headers = ProblemItemSummaryHeader.values();
            // Cached data to work sheet
            EngineerReportDataContainer.problemItemSummaryDataContainer.forEach(problemItemSummary -> {
                // Append a row after the last one
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.setHeightInPoints(140f);
                // Cell values of this line, keyed by header alias
                LinkedHashMap<String, String> currentRow = getProblemItemSummaryRowData(problemItemSummary);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    ProblemItemSummaryHeader headCell = headers[colNum];
                    String value = currentRow.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    // Left-align the text-heavy columns, center the rest
                   if (columnIndexList.contains(colNum)) {
                       cell.setCellStyle(cellStyleLeft);
                   } else {
                       cell.setCellStyle(cellStyleCenter);
                   }
                    // The link column reads the rule id from the same row, so RULE_ID must be at a
                    // lower column index than messageLinkColIndex; otherwise getCell returns null.
                    if (messageLinkColIndex.equals(colNum)) {
                        String ruleId = cell.getRow().getCell(ProblemItemSummaryHeader.RULE_ID.getColNum()).getStringCellValue();
                        String address = EngineerReportUtils.getCheckedItemSummaryAddress(ruleId, cell.getStringCellValue());
                        // Spaces and backslashes are made URI-friendly, because the FILE hyperlink
                        // target is stored as a path with forward slashes. For example, "a b\\c"
                        // becomes "a%20b/c".
                        address = address.replace(" ", "%20").replace("\\", "/");
                        setHyperlink(creationHelper, HyperlinkType.FILE, cell, address);
                        // Set after the alignment style so that the hyperlink style wins.
                        cell.setCellStyle(hyperlinkStyle);
                    }
                }
            });
            // Flush the buffered rows to disk.
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_issues_outline_sheet_write_data_failed, e);
        } finally {
            // The container is cleared even when writing fails. Merge ranges derived from it must
            // be computed before this method runs.
            EngineerReportDataContainer.problemItemSummaryDataContainer.clear();
        }
    }

    private static List<Map<String, Integer>> getProblemItemSummaryRowMergeMapList() {
        // Sign up cells which need to be merged;
        List<Map<String, Integer>> rowMergeMapList = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.problemItemSummaryDataContainer.size(); i++) {
            ProblemItemSummary problemItemSummary = EngineerReportDataContainer.problemItemSummaryDataContainer.get(i);
            // A split group opens at a row with splitSort 0 and closes at the first later row
            // whose splitSort is null or 0; any other value continues the group. The closing row
            // also opens the next group when it is itself 0.
            if (flag && (problemItemSummary.getSplitSort() == null || problemItemSummary.getSplitSort().equals(0))) {
                ProblemItemSummary problemItemSummaryLast = EngineerReportDataContainer.problemItemSummaryDataContainer.get(i - 1);
                // set the value to false till we encounter another case;
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                // Only the group's last item decides which columns stay unmerged. The marker value
                // is the column index that bigTextRowMerge skips.
                if (problemItemSummaryLast.isDescriptionExceed()) {
                    map.put("isDescriptionExceed", ProblemItemSummaryHeader.DESCRIPTION.getColNum());
                }
                if (problemItemSummaryLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", ProblemItemSummaryHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                // The group's last row is list index i - 1, which sits on sheet row i + 1. A group
                // still open when the list ends is never recorded.
                map.put("endRow", i + 1);
                rowMergeMapList.add(map);
            }
            if (!Objects.isNull(problemItemSummary.getSplitSort()) && problemItemSummary.getSplitSort().equals(0)) {
                flag = true;
                // Sheet rows 0 and 1 hold the title and column headers, so list index i lands on
                // sheet row i + 2.
                startRow = i + 2;
            }
        }
        return rowMergeMapList;
    }


    private static LinkedHashMap<String, String> getProblemItemSummaryRowData(ProblemItemSummary problemItemSummary) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ProblemItemSummaryHeader.CATEGORY.getAlias(), problemItemSummary.getCategory());
        map.put(ProblemItemSummaryHeader.RULE_ID.getAlias(), problemItemSummary.getRuleId());
        map.put(ProblemItemSummaryHeader.TITLE.getAlias(), problemItemSummary.getTitle());
        map.put(ProblemItemSummaryHeader.SEVERITY_LEVEL.getAlias(), problemItemSummary.getSeverityLevel());
        map.put(ProblemItemSummaryHeader.RISK_TYPE.getAlias(), problemItemSummary.getRiskType());
        map.put(ProblemItemSummaryHeader.DESCRIPTION.getAlias(), problemItemSummary.getDescription());
        map.put(ProblemItemSummaryHeader.ADVICE.getAlias(), problemItemSummary.getAdvice());
        map.put(ProblemItemSummaryHeader.CHECKED_RESULT.getAlias(), problemItemSummary.getCheckedResult());
        map.put(ProblemItemSummaryHeader.FAILED_DEV_NUM.getAlias(), problemItemSummary.getFailedDevNum());
        map.put(ProblemItemSummaryHeader.DEDUCTED_SCORE.getAlias(), problemItemSummary.getDeductedScore());
        return map;
    }

    private static void createProblemItemSummaryHeader(SXSSFSheet sheet, ProblemItemSummaryHeader[] headers) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        for (int i = 0; i < headers.length; i++) {
            ProblemItemSummaryHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            // Column width is measured in 1/256 of a character, so a width of 20 gives 5120.
            sheet.setColumnWidth(i, headerCell.getWidth().intValue() * 256);
        }
        CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, headers.length - 1);
        sheet.addMergedRegion(cellRangeAddress);
        baseHeader.setCellStyle(cellStyle);
        // Row 0 is the merged title spanning every header column. Creating and styling the last
        // cell as well makes the fill show across the merged range.
        sheet.getRow(0).createCell(headers.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30f);
        headerRow.setHeightInPoints(30f);
    }


    private static void generateCheckedItemDescReport(SXSSFWorkbook workbook) {
        try {
            SXSSFSheet sheet = createAndGetSheet(workbook, EngineerReportConstants.CHECKED_ITEM_DESC);
            // Merged cells
            List<Map<String, Integer>> rowMergeList = getCheckedItemDescRowMergeList();
            CheckedItemDescHeader[] headers = CheckedItemDescHeader.values();
            // Create headers;
            createCheckedItemDescHeader(sheet, headers);
            CellStyle cellStyleCenter = getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = getLeftCellStyle(sheet);
            HashSet<Integer> columnIndexList = Sets.newHashSet(
                    CheckedItemDescHeader.TITLE.getColNum(),
                    CheckedItemDescHeader.DESCRIPTION.getColNum(),
                    CheckedItemDescHeader.ADVICE.getColNum()
            );
            // Write data to worksheet
            writeOutCheckedItemDescExcelData(sheet, headers, cellStyleCenter, cellStyleLeft, columnIndexList);
            // Start to merge;
            bigTextRowMerge(rowMergeList, headers.length, sheet);
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_item_description_sheet_generation_failed, e);
        }
    }


    private static void bigTextRowMerge(List<Map<String, Integer>> rowMergeList, int headers, SXSSFSheet sheet) {
        if (CollUtil.isNotEmpty(rowMergeList)) {
            rowMergeList.forEach(map -> {
                Integer startRow = map.get("startRow");
                Integer endRow = map.get("endRow");
                // Start to merge cells;
                Integer descriptionColIndex = map.getOrDefault("isDescriptionExceed", -1);
                Integer adviceColIndex = map.getOrDefault("isAdviceExceed", -1);
                for (int i = 0; i < headers; i++) {
                    if (!descriptionColIndex.equals(i) && !adviceColIndex.equals(i)) {
                        // Every other column is merged vertically across the group's rows, start
                        // and end inclusive.
                        sheet.addMergedRegion(new CellRangeAddress(startRow, endRow, i, i));
                    }
                }
            });
        }
    }

    private static void writeOutCheckedItemDescExcelData(SXSSFSheet sheet, CheckedItemDescHeader[] headers, CellStyle cellStyleCenter, CellStyle cellStyleLeft, HashSet<Integer> columnIndexList) {
        try {
            EngineerReportDataContainer.checkedItemDescDataContainer.forEach(checkedItemDesc -> {
                // Append a row after the last one;
                SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.setHeightInPoints(140f);
                LinkedHashMap<String, String> rowData = getCheckedItemDescRowData(checkedItemDesc);
                for (int colNum = 0; colNum < headers.length; colNum++) {
                    CheckedItemDescHeader headCell = headers[colNum];
                    String value = rowData.get(headCell.getAlias());
                    SXSSFCell cell = row.createCell(colNum);
                    cell.setCellValue(value);
                    if (columnIndexList.contains(colNum)) {
                        cell.setCellStyle(cellStyleLeft);
                    } else {
                        cell.setCellStyle(cellStyleCenter);
                    }
                }
            });
            // Release memory;
            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_item_desc_write_failed, e);
        } finally {
            // The container is emptied even when writing fails, so each batch of data is written
            // at most once.
            EngineerReportDataContainer.checkedItemDescDataContainer.clear();
        }
    }

    private static LinkedHashMap<String, String> getCheckedItemDescRowData(CheckedItemDesc checkedItemDesc) {
        LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
        rowData.put(CheckedItemDescHeader.CATEGORY.getAlias(), checkedItemDesc.getCategory());
        rowData.put(CheckedItemDescHeader.RULE_ID.getAlias(), checkedItemDesc.getRuleId());
        rowData.put(CheckedItemDescHeader.TITLE.getAlias(), checkedItemDesc.getTitle());
        rowData.put(CheckedItemDescHeader.SEVERITY_LEVEL.getAlias(), checkedItemDesc.getSeverityLevel());
        rowData.put(CheckedItemDescHeader.DESCRIPTION.getAlias(), checkedItemDesc.getDescription());
        rowData.put(CheckedItemDescHeader.ADVICE.getAlias(), checkedItemDesc.getAdvice());
        return rowData;
    }

    private static void createCheckedItemDescHeader(SXSSFSheet sheet, CheckedItemDescHeader[] headers) {
        SXSSFCell baseHeader = sheet.createRow(0).createCell(0);
        SXSSFRow headerRow = sheet.createRow(1);
        baseHeader.setCellValue(EngineerReportConstants.CHECKED_ITEM_DESC);
        CellStyle cellStyle = getCellStyle(sheet);
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW1.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        for (int i = 0; i < headers.length; i++) {
            CheckedItemDescHeader headerCell = headers[i];
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(headerCell.getAlias());
            cell.setCellStyle(cellStyle);
            sheet.setColumnWidth(i, headerCell.getWidth().intValue() * 256);
        }
        CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, headers.length - 1);
        sheet.addMergedRegion(cellRangeAddress);
        baseHeader.setCellStyle(cellStyle);
        sheet.getRow(0).createCell(headers.length - 1).setCellStyle(cellStyle);
        baseHeader.getRow().setHeightInPoints(30f);
        headerRow.setHeightInPoints(30f);
    }


    private static List<Map<String, Integer>> getCheckedItemDescRowMergeList() {
        // Sign up cells which need to be merged;
        List<Map<String, Integer>> rowMergeMapList = new ArrayList<>();
        boolean flag = false;
        int startRow = 0;
        for (int i = 0; i < EngineerReportDataContainer.checkedItemDescDataContainer.size(); i++) {
            CheckedItemDesc checkedItemDesc = EngineerReportDataContainer.checkedItemDescDataContainer.get(i);
            if (flag && (checkedItemDesc.getSplitSort() == null || checkedItemDesc.getSplitSort().equals(0))) {
                CheckedItemDesc checkedItemDescLast = EngineerReportDataContainer.checkedItemDescDataContainer.get(i - 1);
                // set the value to false till we encounter another case;
                flag = false;
                Map<String, Integer> map = new HashMap<>();
                if (checkedItemDescLast.isDescriptionExceed()) {
                    // Column indexes here come from ProblemSummaryHeader, not
                    // CheckedItemDescHeader.
                    map.put("isDescriptionExceed", ProblemSummaryHeader.DESCRIPTION.getColNum());
                }
                if (checkedItemDescLast.isAdviceExceed()) {
                    map.put("isAdviceExceed", ProblemSummaryHeader.ADVICE.getColNum());
                }
                map.put("startRow", startRow);
                map.put("endRow", i + 1);
                rowMergeMapList.add(map);
            }
            if (!Objects.isNull(checkedItemDesc.getSplitSort()) && checkedItemDesc.getSplitSort().equals(0)) {
                flag = true;
                startRow = i + 2;
            }
        }
        return rowMergeMapList;
    }


    public static Map<String, Map<String, String>> getMaintainInfoByDeviceSN(Set<String> serialNumberSet) {
        return Collections.emptyMap();
    }

    private static Map<String, String> getDeviceGroup(Map<String, String> taskPackageId2deviceIdMap, DeviceDao deviceDao, boolean contains) {
        // Returns an empty map when the lookup is disabled or there is nothing to look up, so
        // callers never get null.
        if (!contains || CollUtil.isEmpty(taskPackageId2deviceIdMap)) {
            return Collections.emptyMap();
        }
        Map<String, String> deviceGroupMap = new HashMap<>();
        // Keys are task package ids and values are device ids. The first pass queries groups by
        // task package id.
        List<String> taskPackageIds = new ArrayList<>(taskPackageId2deviceIdMap.keySet());
        try {
            // Ids are queried in chunks of 500 to keep each DAO call's id list bounded. For
            // example, 1200 ids become three calls of 500, 500 and 200.
            List<List<String>> partition = Lists.partition(taskPackageIds, 500);
            partition.forEach(taskPackageIdList -> {
                List<DeviceDTO> deviceDTOS = deviceDao.selectDeviceGroupByTaskPackageId(taskPackageIdList);
                // The map is keyed by the DTO's id, which is taken here as the task package id.
                // Task packages that return no DTO get no entry and are not retried in the second
                // pass.
                deviceDTOS.forEach(deviceDTO -> deviceGroupMap.put(deviceDTO.getId(), deviceDTO.getGroupName()));
            });
            // Task packages whose group name is still blank
            taskPackageIds = deviceGroupMap.entrySet().stream().filter(entry -> StringUtils.isBlank(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
            // Directly return when empty
            if (CollUtil.isEmpty(taskPackageIds)) {
                return deviceGroupMap;
            }
            Map<String, String> deviceId2taskPackageIdMap = new HashMap<>(taskPackageIds.size());
            // key: device id, value: task package id
            taskPackageIds.forEach(key -> deviceId2taskPackageIdMap.put(taskPackageId2deviceIdMap.get(key), key));
            List<String> deviceIds = new ArrayList<>(deviceId2taskPackageIdMap.keySet());
            partition = Lists.partition(deviceIds, 500);
            partition.forEach(deviceIdList->{
                LOGGER.info("{}",deviceIdList.size());
                LOGGER.info("{}",deviceIdList);
                List<DeviceDTO> deviceDTOS = deviceDao.selectDeviceGroupByDeviceId(deviceIdList);
                // The group found by device id is written back under the task package id,
                // replacing the blank value. DTOs whose id was not requested map to a null key.
                deviceDTOS.forEach(deviceDTO -> deviceGroupMap.put(deviceId2taskPackageIdMap.get(deviceDTO.getId()), deviceDTO.getGroupName()));
            });
            return deviceGroupMap;
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_fetch_device_group_failed, e);
        }
        // If any query fails, every result gathered so far is dropped and an empty map is
        // returned.
        return Collections.emptyMap();
    }


    /**
     * 0 means passed and 1 or 2 mean failed. Every other value, including negatives, is shown as
     * pending confirmation.
     */
    private static String getCheckedResult(int result) {
        switch (result) {
            case 0:
                return InspectNLSMessage.inspect_passed;
            case 1:
            case 2:
                return InspectNLSMessage.inspect_failed;
            default:
                return InspectNLSMessage.inspect_pending_confirmation;
        }
    }


    public static void setCancel(boolean cancel) {
        ReportService.cancel = cancel;
    }

    public static boolean isCancel() {
        return cancel;
    }

}
