package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Objects;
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
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 工程师报告（xlsx）的生成入口，以及读取全部结果、整理报告数据
 */
public final class EngineerReportGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineerReportGenerator.class);

    private EngineerReportGenerator() {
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
        ReportService.messageEchoComplete = !problemSummary;
        ReportService.singleExcelComplete = !problemItemSummary;
        resetEngineerReportDataContainer();
        engineerReportDataProcessor(taskResults, engineerReport, deviceDao, taskPackage, dir);
        if (ReportService.isCancel()) {
            return;
        }
        try (SXSSFWorkbook workbook = new SXSSFWorkbook()) {
            callback.accept(getEngineerReportMessage(EngineerReportConstants.HOME_PAGE), "");
            CheckedItemDetailAndHomePageSheets.generateHomePageReport(workbook, engineerReport);
            if (engineerReport.contains("deviceVersionInfo") && !ReportService.isCancel()) {
                callback.accept(getEngineerReportMessage(EngineerReportConstants.DEVICE_VERSION_INFO), "");
                HomePageAndDeviceVersionSheets.generateDeviceVersionInfoReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.DEVICE_VERSION_INFO),
                        EngineerReportConstants.DEVICE_VERSION_INFO);
            }
            if (problemSummary && !ReportService.isCancel()) {
                SummarySheets.generateProblemSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.MESSAGE_ECHO),
                        EngineerReportConstants.PROBLEM_SUMMARY);
                MessageEchoAndDetailFiles.createReportLogFragments(Paths.get(dir.getPath(), EngineerReportConstants.MESSAGE_ECHO), taskResults,
                        statisticReportCount);
                if (statisticReportCount <= 0) {
                    ReportService.messageEchoComplete = true;
                }
                callback.accept(getEngineerReportMessage(EngineerReportConstants.PROBLEM_SUMMARY),
                        EngineerReportConstants.MESSAGE_ECHO);
            }
            if (problemItemSummary && !ReportService.isCancel()) {
                ExceptionSummarySheetRows.generateProblemItemSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CHECKED_ITEM_DETAIL),
                        EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
                MessageEchoAndDetailFiles.createCheckedItemSummaryDetail(dir);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.PROBLEM_ITEM_SUMMARY),
                        EngineerReportConstants.CHECKED_ITEM_DETAIL);
            } else if (ReportService.messageEchoComplete) {
                EngineerReportDataContainer.messageEchoIndexMap.clear();
            }
            if (engineerReport.contains("checkedItemDesc") && !ReportService.isCancel()) {
                ProblemItemAndCheckedItemDescSheets.generateCheckedItemDescReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CHECKED_ITEM_DESC),
                        EngineerReportConstants.CHECKED_ITEM_DESC);
            }
            if (engineerReport.contains("configProblemSummary") && !ReportService.isCancel()) {
                SummarySheets.generateConfigProblemSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CONFIG_PROBLEM_SUMMARY),
                        EngineerReportConstants.CONFIG_PROBLEM_SUMMARY);
            }
            if (engineerReport.contains("configCheckExceptionSummary") && !ReportService.isCancel()) {
                SummarySheets.configExceptionSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY),
                        EngineerReportConstants.CONFIG_EXCEPTION_SUMMARY);
            }
            if (engineerReport.contains("deviceExceptionSummary") && !ReportService.isCancel()) {
                SummarySheets.deviceExceptionSummaryReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY),
                        EngineerReportConstants.DEVICE_EXCEPTION_SUMMARY);
            }
            if (engineerReport.contains("syslogProblemSummary") && !ReportService.isCancel()) {
                SummarySheets.checkSyslogContainerReport(workbook);
                callback.accept(getEngineerReportMessage(EngineerReportConstants.SYSLOG_REPORT_SUMMARY),
                        EngineerReportConstants.SYSLOG_REPORT_SUMMARY);
            }
            if (ReportService.isCancel()) {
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
        Map<String, String> deviceGroupMap = ProblemItemAndCheckedItemDescSheets.getDeviceGroup(taskPackageId2deviceIdMap, deviceDao, engineerReport.contains("problemSummary") || engineerReport.contains("configProblemSummary"));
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
            EngineerReportDataProcessors.deviceVersionInfoHomeDataProcessor(taskResults);
            // 巡检设备信息处理
            EngineerReportDataProcessors.deviceVersionInfoDataProcessor(taskResults, serialNumberSet);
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
        EngineerReportDataProcessors.configExceptionDataProcessorAdd(configExceptionSummaryList);

        EngineerReportDataProcessors.deviceExceptionDataProcessorAdd(deviceExceptionSummaryList);

        //syslog数据组装
        if (engineerReport.contains("syslogProblemSummary")) {
            EngineerReportDataProcessors.checkSyslogContainerContainerAdd(taskPackage, taskResults, dir);
        }
        //基本信息检查项目数据处理
        basicInfoHomeCheckDataProcessor();
        //巡检问题项排序及超长文本拆分
        EngineerReportDataProcessors.problemItemSummarySortProcessorAndBigTextCheckAndSplit();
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
        String deviceNameTaskId = EngineerReportUtils.filterSpecialCharacter(MessageEchoAndDetailFiles.replaceSpecialSymbol(taskResult.getDeviceName()) + "_" + taskResult.getTaskId());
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
                        if(EngineerReportDataProcessors.isException(cmdFeatureResult)&& engineerReport.contains("configCheckExceptionSummary")){
                            //配置故障概述处理
                            ConfigExceptionSummary configExceptionSummary = EngineerReportDataProcessors.configExceptionDataProcessor(taskResult, featureResult);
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
                if (EngineerReportDataProcessors.isException(featureResult) && engineerReport.contains("deviceExceptionSummary")) {
                    DeviceExceptionSummary deviceExceptionSummary = EngineerReportDataProcessors.deviceExceptionDataProcessor(taskResult, featureResult);
                    deviceExceptionSummaryList.add(deviceExceptionSummary);
                }
                if (EngineerReportDataProcessors.isRiskOrProblem(featureResult)) {
                    //是否生成巡检问题统计sheet和消息回显sheet
                    if (containsProblemSummaryLabel) {
                        //巡检问题统计sheet数据处理
                        EngineerReportDataProcessors.problemSummaryHomeDataProcessor(problemSummaryHomeMap, taskResult, featureResult);
                        //消息回显，各设备(设备名+TaskId)不同检查项(RuleId)的结果，索引处理
                        EngineerReportDataProcessors.createMessageEchoIndexData(taskResult, featureResult, featureEntries, cmdAndFeatureIdMap, deviceNameTaskId);
                        //巡检问题统计定位sheet数据处理
                        EngineerReportDataProcessors.problemSummaryDataProcessor(deviceGroupMap, taskResult, featureResult);
                        // Only risk or problem results go into the per-device echo list, and only
                        // when the problem summary is selected.
                        cmdFeatureResults.add(featureResult);
                    }

                    //配置问题统计定位sheet数据处理
                    if (engineerReport.contains("configProblemSummary")) {
                        //配置问题统计
                        EngineerReportDataProcessors.configProblemSummaryDataProcessor(deviceGroupMap, taskResult, featureResult);
                    }

                    if (containsProblemItemSummaryLabel) {
                        //问题项分类
                        EngineerReportDataProcessors.problemItemSummaryHomeDataProcessor(problemItemSummaryHomeMap, featureResult,taskResult);
                        // 问题项统计sheet数据处理
                        EngineerReportDataProcessors.problemItemSummaryDataProcessor(checkedItemSummaryMap, featureResult);

                        // 问题定位不同检查项下的结果详情
                        problemItemSummaryDetailDataProcessor(taskResult, featureResult);
                    }
                }
                // 检查项描述sheet数据处理
                EngineerReportDataProcessors.checkedItemDescDataProcessor(engineerReport, featureResult, ruleIdSet);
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
                getAlias(), HomePageAndDeviceVersionSheets.getTimeStr(taskPackage.getElapsedSeconds())));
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
                String.valueOf((int) EngineerReportDataContainer.cmdFeatureResultSet.stream().filter(EngineerReportDataProcessors::isRiskOrProblemOrToBeConfirmed).count()
                )));

        // 巡检异常项目数 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECK_EXCEPTION_COUNT.getAlias(),
                String.valueOf((int) EngineerReportDataContainer.cmdFeatureResultSet.stream().filter(EngineerReportDataProcessors::isException).count())));

        // 巡检通过项目数 基本信息项
        EngineerReportDataContainer.basicInfoHomeDataContainer.add(new BasicInfoHome(BasicInfoHomeHeader.INSPECT_PASS_COUNT.getAlias(),
                String.valueOf((int) EngineerReportDataContainer.cmdFeatureResultSet.stream().filter(EngineerReportDataProcessors::isNormal).count())));

    }

}
