package com.prirarix.pctool.plugins.inspect.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.CheckSyslogContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.KeywordInfoVo;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导出报告业务类
 *
 */
public class ReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

    /**
     * The value is true only when the JVM is started with -Ddebug=true.
     */
    private static final boolean DEBUG = Boolean.getBoolean("debug");

    /**
     * This defaults to 10000 lines. A non-numeric value for the system property makes class
     * initialisation fail.
     */
    private static final Integer DEBUG_NUM = System.getProperty("pctool.report.service.num") != null
            ? Integer.parseInt(System.getProperty("pctool.report.service.num")) : 10000;

    /**
     * Removes a single trailing carriage return. Null and empty input are returned unchanged.
     */
    static Function<String, String> cleanCmd  = cmd -> {
        if (StrUtil.isEmpty(cmd)) {
            return cmd;
        }
        if (cmd.endsWith("\r")) {
            cmd = cmd.substring(0, cmd.length() - 1);
        }
        return cmd;
    };

    /**
     * The parent command is preferred so that child lines sort together with their root command.
     */
    static Function<CmdFeatureResult.ConfigTemplateItem, String> level1Cmd  = item -> {
        String cmd = item.getParentCmd() != null ? item.getParentCmd() : item.getCmd();
        return cleanCmd.apply(cmd);
    };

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
                    ps.setCmd((String) cleanCmd.apply(templateItem.getCmd()));
                    ps.setParentCmd((String) cleanCmd.apply(templateItem.getParentCmd()));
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

}
