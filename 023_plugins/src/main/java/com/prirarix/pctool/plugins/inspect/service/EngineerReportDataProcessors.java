package com.prirarix.pctool.plugins.inspect.service;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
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
import java.util.Objects;
import cn.hutool.core.collection.CollUtil;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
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

/**
 * 工程师报告各工作表的数据整理
 */
final class EngineerReportDataProcessors {
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineerReportDataProcessors.class);

    private EngineerReportDataProcessors() {
    }


    /**
     * 问题类型&等级处理
     *
     * @param problemItemSummaryHomeMap 问题类型&等级 问题分组后取第一个已检测项
     * @param featureResult 已检测项
     * @param taskResult 任务结果
     */
    static void problemItemSummaryHomeDataProcessor(Map<String, ProblemItemSummaryHome> problemItemSummaryHomeMap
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
    static void problemSummaryHomeDataProcessor(Map<String, ProblemSummaryHome> problemSummaryHomeMap, TaskResult taskResult, CmdFeatureResult featureResult) {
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
    static void createMessageEchoIndexData(TaskResult taskResult, CmdFeatureResult featureResult, Map<String, FeatureEntry> featureEntries, Map<String, Map<String, String>> cmdAndFeatureIdMap, String deviceNameTaskId) {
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
                String name = EngineerReportUtils.filterSpecialCharacter(MessageEchoAndDetailFiles.replaceSpecialSymbol(taskResult.getDeviceName()) + "_" + taskResult.getTaskId());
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
    static void problemItemSummaryDataProcessor(Map<String, ProblemItemSummary> checkedItemSummaryMap, CmdFeatureResult featureResult) {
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
            summary.setCheckedResult(ProblemItemAndCheckedItemDescSheets.getCheckedResult(featureResult.getResult()));
            summary.setFailedDevNum("1");
            summary.setDeductedScore(String.valueOf(featureResult.getDeductedScore()));
            summary.setHit(true);
            checkedItemSummaryMap.put(featureResult.getFeatureId(), summary);
            EngineerReportDataContainer.problemItemSummaryDataContainer.add(summary);
        }
    }

    static void problemItemSummarySortProcessorAndBigTextCheckAndSplit() {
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
    static boolean isRiskOrProblem(CmdFeatureResult featureResult) {
        return RuleResultType.RISK.getValue().equals(featureResult.getResult()) || RuleResultType.PROBLEM.getValue().equals(featureResult.getResult());
    }

    static boolean isRiskOrProblemOrToBeConfirmed(CmdFeatureResult featureResult) {
        return RuleResultType.RISK.getValue().equals(featureResult.getResult()) || RuleResultType.PROBLEM.getValue().equals(featureResult.getResult()) || RuleResultType.TO_BE_CONFIRMED.getValue().equals(featureResult.getResult());
    }

    // 结果值4表示异常
    static boolean isException(CmdFeatureResult featureResult) {
        // Integer.valueOf throws NumberFormatException for a non-numeric result and the comparison
        // treats only the value 4 as an exception.
        return Objects.equals(Integer.valueOf(featureResult.getResult()), Integer.valueOf(4));
    }

    static boolean isNormal(CmdFeatureResult featureResult) {
        return RuleResultType.OK.getValue().equals(featureResult.getResult());
    }

    static void deviceVersionInfoDataProcessor(List<TaskResult> taskResults, Set<String> serialNumberSet) {
        Set<String> models = taskResults.stream().map(TaskResult::getDeviceModel).collect(Collectors.toSet());
        Map<String, Map<String, String>> maintainInfo = ProblemItemAndCheckedItemDescSheets.getMaintainInfoByDeviceSN(serialNumberSet);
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

    static void deviceVersionInfoHomeDataProcessor(List<TaskResult> taskResults) {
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

    static void checkedItemDescDataProcessor(Set<String> engineerReport, CmdFeatureResult featureResult, Set<String> ruleIdSet) {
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

    static void problemSummaryDataProcessor(Map<String, String> deviceGroupMap, TaskResult taskResult, CmdFeatureResult featureResult) {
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
        ps.setMessageLink(MessageEchoAndDetailFiles.getMessageLinkAddress(taskResult, featureResult));
        ps.setDeductedScore(featureResult.getDeductedScore());
        ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
        ps.setFeatureId(featureResult.getFeatureId());
        // This method adds the summary through the split helper rather than directly, so long text
        // is split into several rows.
        MessageEchoAndDetailFiles.problemSummaryBigTextCheckAndSplit(ps);
    }

    static ConfigExceptionSummary configExceptionDataProcessor(TaskResult taskResult, CmdFeatureResult featureResult) {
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

    static void configExceptionDataProcessorAdd(List<ConfigExceptionSummary> configExceptionSummaryList) {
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
    static void checkSyslogContainerContainerAdd(TaskPackageHistory taskPackage, List<TaskResult> taskResults, File dir) {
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
            if (ReportService.DEBUG) {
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
            if (lineCount > ReportService.DEBUG_NUM || stringBuffer.toString().length() > 30000) {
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
    static DeviceExceptionSummary deviceExceptionDataProcessor(TaskResult taskResult, CmdFeatureResult featureResult) {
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
    static void deviceExceptionDataProcessorAdd(List<DeviceExceptionSummary> deviceExceptionSummaryList) {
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
    static void configProblemSummaryDataProcessor(Map<String, String> deviceGroupMap,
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
                configTemplateItem.sort(Comparator.comparing(ReportService.level1Cmd,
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
                    ps.setCmd(ReportService.cleanCmd.apply(templateItem.getCmd()));
                    ps.setParentCmd(ReportService.cleanCmd.apply(templateItem.getParentCmd()));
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
                    MessageEchoAndDetailFiles.configProblemSummaryBigTextCheckAndSplit(ps);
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
                ps.setMessageLink(MessageEchoAndDetailFiles.getMessageLinkAddress(taskResult, featureResult));
                ps.setDeductedScore(featureResult.getDeductedScore());
                ps.setRiskType(CmdFeatureResult.getResultText(featureResult.getResult()));
                ps.setFeatureId(featureResult.getFeatureId());
                ps.setConfigTemplateModule(featureResult.getConfigTemplateModule());
                ps.setConfigTemplateRule(featureResult.getConfigTemplateRule());
                // 检查字符串长度并拆分（如果需要）
                MessageEchoAndDetailFiles.configProblemSummaryBigTextCheckAndSplit(ps);
            }
        }

    }

}
