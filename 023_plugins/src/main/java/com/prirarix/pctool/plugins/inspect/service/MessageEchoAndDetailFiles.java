package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import cn.hutool.core.collection.CollUtil;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.EngineerReportDataContainer;
import com.prirarix.pctool.plugins.inspect.util.EngineerReportUtils;
import java.util.LinkedHashMap;
import org.apache.poi.ss.SpreadsheetVersion;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ConfigProblemSummary;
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

/**
 * 消息回显日志与检查项明细文件
 */
final class MessageEchoAndDetailFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageEchoAndDetailFiles.class);

    private MessageEchoAndDetailFiles() {
    }


    /**
     * 获取问题设备消息回显文件夹路径
     *
     * @param taskResult    任务结果
     * @param featureResult 检查项结果
     * @return 消息回显路径
     */
    static String getMessageLinkAddress(TaskResult taskResult, CmdFeatureResult featureResult) {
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
    static String replaceSpecialSymbol(String source) {
        // A "#" in the device name becomes "_". The same rule is used when the log folders are
        // named, so the links and the folders match.
        return source.replace("#", "_");
    }

    /**
     * 问题总结大文本校验与生成
     *
     * @param ps 问题总结信息
     */
    static void problemSummaryBigTextCheckAndSplit(ProblemSummary ps) {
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
    static void configProblemSummaryBigTextCheckAndSplit(ConfigProblemSummary ps) {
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
    static void createReportLogFragments(Path messageEchoDir,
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
                    ReportService.messageEchoComplete = true;
                    if (ReportService.singleExcelComplete) {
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
                    if (executor.isShutdown() || ReportService.isCancel()) {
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
    static void createCheckedItemSummaryDetail(File dir) {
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
                    SXSSFSheet sheet = ExceptionSummarySheetRows.createAndGetSheet(workbook,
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
            ReportService.singleExcelComplete = true;
            if (ReportService.messageEchoComplete) {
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

            CheckedItemDetailAndHomePageSheets.createCheckedItemSummaryDetailHeader(sheet, length);

            CellStyle cellStyleCenter = SummarySheetRowsAndStyles.getCenterCellStyle(sheet);
            CellStyle cellStyleLeft = SummarySheetRowsAndStyles.getLeftCellStyle(sheet);
            CellStyle hyperlinkStyle = SummarySheetRowsAndStyles.getHyperLinkCellStyle(sheet);
            CreationHelper creationHelper = sheet.getWorkbook().getCreationHelper();


            LinkedHashMap<String, String> ruleRowData = CheckedItemDetailAndHomePageSheets.getRuleRowData(summary);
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

            List<CheckDeviceVersionInfo> checkDevice = CheckedItemDetailAndHomePageSheets.getCheckDeviceVersionInfo(taskResult, cmdFeatureResults);


            // 多行数据大文本合并
            List<Map<String, Integer>> rowMergeMapList = CheckedItemDetailAndHomePageSheets.getRowMergeMapList(checkDevice);

            // Flushing moves the rule row out of memory before the device rows are written.
            sheet.flushRows();
            CheckedItemDetailAndHomePageSheets.writeOutCheckDeviceExcelData(sheet,
                    cellStyleCenter,
                    cellStyleLeft,
                    hyperlinkStyle,
                    creationHelper,
                    checkDevice);
            // Merging runs after the device rows are written, using the row ranges computed
            // beforehand for split text.
            ProblemItemAndCheckedItemDescSheets.bigTextRowMerge(rowMergeMapList, headers.length, sheet);

            sheet.flushRows();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_inspection_item_detail_export_error, e);
        }
    }

}
