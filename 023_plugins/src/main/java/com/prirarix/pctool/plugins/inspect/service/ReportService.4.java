package com.prirarix.pctool.plugins.inspect.service;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.plugins.device.common.util.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckedItemDesc;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceVersionInfo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceVersionInfoHome;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemItemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemItemSummaryHome;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummaryHome;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.InsDeviceLifeCycleInfo;
import com.prirarix.pctool.plugins.inspect.service.report.v2.TotalReportService;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.poi.ss.SpreadsheetVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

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
}
