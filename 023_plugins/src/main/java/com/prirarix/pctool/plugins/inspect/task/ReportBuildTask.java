/*
 * Builds the reports for one inspection task package as a JavaFX background task: it loads the
 * package's task results, estimates progress and remaining time, then writes summary, per-device,
 * task-detail, engineer and statistic reports under the package's reports folder and opens it.
 * Statistic reports take two passes. While estimating, pool jobs run template scripts over each
 * task's collected output and save report entries as BSON files grouped by target file. Later one
 * job per file replays those entries into xlsx or CSV, splitting at a row limit. Workers are
 * renamed to their output file, and per-file counters are keyed on that name.
 */
package com.prirarix.pctool.plugins.inspect.task;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.crt.context.SimpleConsole;
import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.ReportExportInfo;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.StatisticFeatureEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.service.DeviceLoginService;
import com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants;
import com.prirarix.pctool.plugins.inspect.domain.ApiResponse;
import com.prirarix.pctool.plugins.inspect.domain.SyslogItem;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.ReportExportInfoExt;
import com.prirarix.pctool.plugins.inspect.service.EngineerReportGenerator;
import com.prirarix.pctool.plugins.inspect.service.InspectService;
import com.prirarix.pctool.plugins.inspect.service.ReportService;
import com.prirarix.pctool.plugins.inspect.service.report.v2.SingleDeviceReportService;
import com.prirarix.pctool.plugins.inspect.service.report.v2.TotalReportService;
import com.prirarix.pctool.plugins.inspect.util.CrtLogUtils;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single-use JavaFX Task. call() runs on a background thread and does all the work, while
 * succeeded, cancelled and failed shut the shared pool down. Step methods post title, message and
 * progress updates through the Task update methods, which may be called from any thread, including
 * pool workers.
 */
public class ReportBuildTask extends Task<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportBuildTask.class);
    /**
     * Resolves to <task packages dir>/<package id>/reports. Every report is written below it, and
     * its temp subfolder holds the intermediate statistic data between the two statistic passes.
     */
    private final File reportsDir;
    private final TaskPackageHistory taskPackage;
    private final Customer customer;
    /**
     * Shared manager from which getNewEngine obtains a separate JavaScript engine for each worker
     * call, so concurrent jobs never evaluate scripts in the same engine.
     */
    private final javax.script.ScriptEngineManager engineManager = new javax.script.ScriptEngineManager();
    /**
     * Steps completed so far. The summary, engineer, per-device and CSV steps advance it one by
     * one, and postReportBuild sets it from its own counter once all file jobs have finished.
     */
    private int progressDone = 0;
    /**
     * Number of progress steps planned by progressDefine; every updateProgress call in this class
     * divides by it.
     */
    private int progressTotal = 0;
    /**
     * Number of BSON report entries extracted during progressDefine. It is the denominator of the
     * "x of total" statistic messages and is passed to the engineer report generator.
     */
    private long statisticReportCount = 0L;
    /**
     * Created in call(). getReportInfoList, createReport and postReportBuild submit to it and
     * resize it, and the Task end callbacks shut it down, which makes running jobs return early at
     * their isShutdown checks.
     */
    private ThreadPoolExecutor executor = null;
    /**
     * Old-style report options; "oneInjectReport" turns on the old per-device report and adds one
     * progress step per device.
     */
    private final List<String> options;
    /**
     * New-style options: "overviewV2" selects the new summary and "deviceRuleOverviewV2" the new
     * per-device report.
     */
    private final List<String> optionsV2;
    /**
     * Engineer report sections. Their number and members decide the engineer progress steps and
     * estimate keys in progressDefine, and an empty set skips the engineer report.
     */
    private final Set<String> engineerReport;
    /**
     * Extra outputs; "injectReport" adds the task detail CSV written by createTasksCSV.
     */
    private final List<String> extraFiles;
    private final DeviceDao deviceDao;
    /**
     * Optional dialog that call() closes after a normal run; it stays open when call() throws.
     */
    private CefDialog progressDialog;
    /**
     * Message shown whenever a step notices the task was cancelled.
     */
    private final static String STR_CANCEL_MSG = InspectNLSMessage.inspect_cancelling;
    /**
     * Option keys matched against options, optionsV2 and extraFiles; STR_REPORTS names the reports
     * folder inside the package directory.
     */
    private final static String STR_ONE_INJECT_REPORT = "oneInjectReport";
    private final static String STR_ONE_INJECT_REPORT_V2 = "deviceRuleOverviewV2";
    private final static String STR_INJECT_REPORT = "injectReport";
    private final static String STR_REPORTS = "reports";

    /**
     * 处理步骤统计
     */
    private final AtomicInteger reportFinishCount = new AtomicInteger(0);

    /**
     * 预估剩余耗时
     */
    private final AtomicLong milliseconds = new AtomicLong(0L);
    /**
     * 各步骤处理耗时 key为步骤
     */
    private final Map<String, Long> secMap = new ConcurrentHashMap<>();

    /**
     * Base pool size read in call(); getReportInfoList doubles the pool around it and sets it
     * back.
     */
    private Integer poolSize;
    /**
     * Start time of call(), used by succeeded() to log the total duration.
     */
    private Long start;

    /**
     * Starts at 3, and setReportCount adds one each for the old per-device report and the task
     * CSV, so it ends between 3 and 5.
     */
    private final AtomicInteger reportCount = new AtomicInteger(3);

    //日志对比提取问题  线程级变量
    private final ThreadLocal THREAD_LOCAL_MODEL_LOG_INFO = new ThreadLocal();

    /**
     * Clamps the work value to max - 1 so the step methods never show a full bar; with max 12, a
     * call with 12 reports 11 of 12. With max 0, as when nothing was planned, the value becomes
     * -1, which Task treats as indeterminate progress.
     */
    @Override
    protected void updateProgress(double workDone, double max) {
        if (workDone >= max) {
            workDone = max - 1;
        }
        super.updateProgress(workDone, max);
    }

    /**
     * Only stores the inputs and seeds secMap with weights for each step, with no I/O beyond
     * resolving the reports path. progressDefine later multiplies most of these weights by the
     * device count in place, while EACH_DEVICE_REPORT (60) and STATISTIC_REPORT (40) stay per
     * item, so each finished device or statistic entry subtracts its own share.
     */
    public ReportBuildTask(TaskPackageHistory history, Customer customer, List<String> options, List<String> optionsV2,
                           Set<String> engineerReport, List<String> extraFiles, DeviceDao deviceDao) {
        File tasksDir = InspectPathUtilsExt.getTaskPackagesDir();
        File packageDir = new File(tasksDir, history.getId());
        this.reportsDir = new File(packageDir, STR_REPORTS);
        this.taskPackage = history;
        this.customer = customer;
        this.options = options;
        this.optionsV2 = optionsV2;
        this.engineerReport = engineerReport;
        this.extraFiles = extraFiles;
        this.deviceDao = deviceDao;
        secMap.put(EngineerReportConstants.SUMMARY_REPORT, 1L);
        secMap.put(EngineerReportConstants.HOME_PAGE, 1L);
        secMap.put(EngineerReportConstants.DEVICE_VERSION_INFO, 1L);
        secMap.put(EngineerReportConstants.PROBLEM_SUMMARY, 1L);
        secMap.put(EngineerReportConstants.MESSAGE_ECHO, 2L);
        secMap.put(EngineerReportConstants.PROBLEM_ITEM_SUMMARY, 1L);
        secMap.put(EngineerReportConstants.CHECKED_ITEM_DESC, 1L);
        secMap.put(EngineerReportConstants.CHECKED_ITEM_DETAIL, 2L);
        secMap.put(EngineerReportConstants.STATISTIC_REPORT, 40L);
        secMap.put(EngineerReportConstants.EACH_DEVICE_REPORT, 60L);
        secMap.put(EngineerReportConstants.CSV, 1L);
    }

    /**
     * Runs the whole build in a fixed order: prepare folders, load task results, plan progress
     * (which also runs the statistic extraction), then summary, per-device reports, task CSV,
     * engineer report and the statistic files. An empty result list skips the middle steps, but
     * the statistic step depends only on the package flag. InterruptedException restores the
     * interrupt flag before rethrowing; other exceptions are logged and rethrown, so the Task ends
     * in failed().
     */
    @Override
    protected Void call() throws Exception {
        try {
            start = System.currentTimeMillis();
            // Clears the shared cancel flag that cancelled() sets, so a flag left by an earlier
            // cancelled build is not seen by this one.
            ReportService.setCancel(false);
            // A shut-down ThreadPoolExecutor rejects new jobs, so a pool that is missing or
            // already shut down is replaced before any step submits work.
            if (executor == null || executor.isShutdown()) {
                // Core and maximum size come from the same property, so the pool never grows past
                // it on its own. Only later resize calls change its size.
                poolSize = Integer.parseInt(System.getProperty("pctool.report.pool.size", "25"));
                // The unbounded deque makes extra jobs wait in the queue instead of being rejected
                // when every thread is busy.
                executor = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>());
            }
            updateMessage(InspectNLSMessage.inspect_preparing_data);
            // Deletes the whole temp folder left by any earlier run first, so stale BSON entries
            // cannot leak into this run's statistic files; progressDefine recreates
            // temp/statistic.
            final File tempDir = java.nio.file.Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
                    taskPackage.getId(), STR_REPORTS, "temp").toFile();
            FileUtils.deleteQuietly(tempDir);
            if (!reportsDir.exists()) {
                Files.createDirectories(reportsDir.toPath());
            }

            LOGGER.info(InspectNLSMessage.inspect_fetch_inspection_results);//获取任务执行结果
            long stepStart = System.currentTimeMillis();
            String msg = InspectNLSMessage.inspect_fetch_inspection_results_ellipsis;
            updateTitle(msg);
            updateMessage(msg);
            // Every later step works from this list, and its size sets both the planned progress
            // steps and the time estimate.
            List<TaskResult> taskResults = ReportService.getTaskResults(taskPackage.getId());
            LOGGER.info(InspectNLSMessage.inspect_fetch_inspection_results_success);//获取任务执行结果完成
            // Must run before the build steps: progressDefine fills progressTotal and the
            // estimate, and for statistic reports it also runs the extraction pass whose temp
            // files createStatisticReport reads later.
            setReportCount();
            progressDefine(taskResults);
            stepStart = DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_calculate_total_progress_successful);//计算报告总进度完成
            LOGGER.info(InspectNLSMessage.inspect_calculate_total_progress_successful);

            // 开始生成报告
            if (CollUtil.isNotEmpty(taskResults)) {
                LOGGER.info(InspectNLSMessage.inspect_generate_summary_report);//生成汇总报告
                // Setting this system property to true skips createMainReport entirely, so its
                // planned progress step and estimate share are never used up; the other
                // pctool.report.skip properties work the same way for their steps.
                if (!Boolean.parseBoolean(System.getProperty("pctool.report.skip.main", Boolean.toString(false)))) {
                    stepStart = System.currentTimeMillis();
                    createMainReport(taskResults);
                    DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_summary_report_generated);//生成汇总报告完成
                }
                stepStart = DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_generate_summary_report);

                reportFinishCount.incrementAndGet();
                // Either the old or the V2 per-device option triggers createReport, which checks
                // each option again for every device before writing that kind of report.
                if (this.options.contains("oneInjectReport") || this.optionsV2.contains(STR_ONE_INJECT_REPORT_V2)) {
                    LOGGER.info(InspectNLSMessage.inspect_report_per_device_generation);//生成每台设备独立规则报告
                    createReport(taskPackage.getId(), taskResults);
                    stepStart = DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_report_per_device_generation);//生成每台设备独立规则报告完成
                    reportFinishCount.incrementAndGet();
                }

                if (this.extraFiles.contains(STR_INJECT_REPORT)) {
                    LOGGER.info(InspectNLSMessage.inspect_inspection_detail_sheet_generation);//生成巡检任务详情
                    createTasksCSV(taskResults);
                    stepStart = DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_inspection_detail_sheet_generation);
                    reportFinishCount.incrementAndGet();
                }

                LOGGER.info(InspectNLSMessage.inspect_generate_engineer_report);//生成工程师报告
                if (!Boolean.parseBoolean(System.getProperty("pctool.report.skip.engineer", Boolean.toString(false)))) {
                    createEngineerReport(taskResults, this.taskPackage);
                }
                DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_generate_engineer_report);
                reportFinishCount.incrementAndGet();
            }

            // Checked even when no task results exist; in that case progressDefine extracted
            // nothing, so postReportBuild finds an empty temp folder and returns.
            if (Boolean.TRUE.equals(this.taskPackage.getGenerateStatisticsReport())) {
                LOGGER.info(InspectNLSMessage.inspect_gen_stat_report);//生成统计报告
                if (!Boolean.parseBoolean(System.getProperty("pctool.report.skip.statistic", Boolean.toString(false)))) {
                    createStatisticReport();
                }
            }
            reportFinishCount.incrementAndGet();

            // Opening the folder and closing the dialog happen only on the normal path; an
            // exception from any step skips both.
            RuntimeUtils.openDir(reportsDir);
            if (this.progressDialog != null) {
                this.progressDialog.requestClose();
            }
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_report_generation_failed, e);//报告生成失败
            throw e;
        }
    }

    /**
     * Counts only the old per-device option, not its V2 counterpart, plus the task CSV option.
     */
    private void setReportCount(){
        if (options.contains(STR_ONE_INJECT_REPORT)) {
            reportCount.incrementAndGet();
        }
        if (extraFiles.contains(STR_INJECT_REPORT)) {
            reportCount.incrementAndGet();
        }
    }

    /**
     * 定义各进度耗时均值
     *
     * @param taskResults 设备数量，用于计算进度
     */
    private void progressDefine(List<TaskResult> taskResults) throws Exception {
        // Each block below mirrors a build step call() will run: it adds planned steps to
        // progressTotal and a weight times device count to milliseconds, and the matching step
        // later subtracts the same share. The statistic block also performs the real extraction,
        // because its entry count is needed up front as progress steps.
        int taskResultCount = taskResults.size();
        if (CollUtil.isNotEmpty(taskResults)) {
            updateMessage(InspectNLSMessage.inspect_calc_summary);//计算汇总统计报告数量
            this.progressTotal++;
            // milliseconds is still 0 here, so addAndGet returns exactly count × weight, and that
            // product replaces the SUMMARY_REPORT weight for createMainReport to subtract in one
            // go. With 10 devices and weight 1, both become 10.
            this.secMap.put(EngineerReportConstants.SUMMARY_REPORT, this.milliseconds.addAndGet(taskResultCount * this.secMap.get(EngineerReportConstants.SUMMARY_REPORT)));
        }

        //2.工程师报告操作
        if (CollUtil.isNotEmpty(engineerReport)) {
            updateMessage(InspectNLSMessage.inspect_calculate_engineer_report_count);//计算工程师报告数量
            // One step per selected section plus one for the closing update in
            // createEngineerReport, and problemSummary and problemItemSummary each add one more.
            // Selecting problemSummary and checkedItemDesc gives 2 + 1 + 1 = 4 steps.
            this.progressTotal += engineerReport.size() + 1;
            if (engineerReport.contains("problemSummary")) {
                this.progressTotal++;
            }
            if (engineerReport.contains("problemItemSummary")) {
                this.progressTotal++;
            }
            // HOME_PAGE is always estimated. A set of exactly four sections is treated as the full
            // selection and estimates all six remaining keys; otherwise each selected section adds
            // only its own keys.
            milliSecCalc(taskResultCount, EngineerReportConstants.HOME_PAGE);
            if (engineerReport.size() == 4) {
                milliSecCalc(taskResultCount, EngineerReportConstants.DEVICE_VERSION_INFO);
                milliSecCalc(taskResultCount, EngineerReportConstants.PROBLEM_SUMMARY);
                milliSecCalc(taskResultCount, EngineerReportConstants.MESSAGE_ECHO);
                milliSecCalc(taskResultCount, EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
                milliSecCalc(taskResultCount, EngineerReportConstants.CHECKED_ITEM_DETAIL);
                milliSecCalc(taskResultCount, EngineerReportConstants.CHECKED_ITEM_DESC);
            } else {
                if (engineerReport.contains("deviceVersionInfo")) {
                    milliSecCalc(taskResultCount, EngineerReportConstants.DEVICE_VERSION_INFO);
                }
                // problemSummary also covers the MESSAGE_ECHO step, and problemItemSummary below
                // also covers the CHECKED_ITEM_DETAIL step.
                if (engineerReport.contains("problemSummary")) {
                    milliSecCalc(taskResultCount, EngineerReportConstants.PROBLEM_SUMMARY);
                    milliSecCalc(taskResultCount, EngineerReportConstants.MESSAGE_ECHO);
                }
                if (engineerReport.contains("problemItemSummary")) {
                    milliSecCalc(taskResultCount, EngineerReportConstants.PROBLEM_ITEM_SUMMARY);
                    milliSecCalc(taskResultCount, EngineerReportConstants.CHECKED_ITEM_DETAIL);
                }
                if (engineerReport.contains("checkedItemDesc")) {
                    milliSecCalc(taskResultCount, EngineerReportConstants.CHECKED_ITEM_DESC);
                }
            }
        }

        if (this.options.contains(STR_ONE_INJECT_REPORT)) {
            updateMessage(InspectNLSMessage.inspect_calculate_each_device_report);//计算单设备独立报告数量
            // One step per device. The weight is added per device but left unchanged in secMap, so
            // each finished device in createReport subtracts 60; ten devices add 10 steps and 600
            // to the estimate.
            this.progressTotal += taskResultCount;
            this.milliseconds.addAndGet(taskResultCount * this.secMap.get(EngineerReportConstants.EACH_DEVICE_REPORT));
        }

        if (this.extraFiles.contains(STR_INJECT_REPORT)) {
            this.progressTotal++;
            milliSecCalc(taskResultCount, EngineerReportConstants.CSV);
        }

        // 4.统计报告
        if (Boolean.TRUE.equals(this.taskPackage.getGenerateStatisticsReport()) && !Boolean.parseBoolean(System.getProperty("pctool.report.skip.statistic", Boolean.toString(false)))) {
            updateMessage(InspectNLSMessage.inspect_calculate_summary_report_count);//计算汇总统计报告数量
            long statStart = System.currentTimeMillis();
            final File tempDir = java.nio.file.Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
                    taskPackage.getId(), STR_REPORTS, "temp", "statistic").toFile();
            if (!tempDir.exists()) {
                Files.createDirectories(tempDir.toPath());
            }
            final List<String> taskIds = new ArrayList<>();
            Set<String> features = new HashSet<>();
            getHasReportTrueFeature(taskResults, taskIds, features);
            Map<String, TaskResult> taskResultMap =
                    taskResults.stream().collect(Collectors.toMap(TaskResult::getTaskId, Function.identity(), (a, b) -> a));
            int total = getReportInfoList(taskIds, taskResultMap, this.engineManager, features, tempDir);
            DeviceLoginService.printCostTime(statStart, InspectNLSMessage.inspect_extract_statistics_report_data);//提取统计报告数据
            this.statisticReportCount = total;
            this.progressTotal += total;
            // Each extracted entry weighs 40 and the weight stays in secMap, so every entry
            // written in writeCsv or fillRow takes 40 back off. 250 entries add 250 steps and
            // 10000 to the estimate.
            this.milliseconds.addAndGet(total * this.secMap.get(EngineerReportConstants.STATISTIC_REPORT));
        }
    }

    /**
     * 计算耗费时间
     *
     * @param taskResultCount 结果集大小
     * @param key             步骤
     */
    private void milliSecCalc(int taskResultCount, String key) {
        // Stores count × weight back under the key so the matching step can later subtract the
        // whole share at once. With 10 devices and CHECKED_ITEM_DETAIL weight 2, 20 is added and
        // the key then holds 20; a second call for the same key would multiply again, so each key
        // is used at most once per run.
        final long tempMilliSec = taskResultCount * this.secMap.get(key);
        this.milliseconds.addAndGet(tempMilliSec);
        this.secMap.put(key, tempMilliSec);
    }

    /**
     * Writes the statistic files straight into reportsDir. Failures are logged and shown in the
     * message rather than rethrown, so call() still opens the folder; an interrupt restores the
     * flag and returns the same way.
     */
    private void createStatisticReport() {
        if (isCancelled()) {
            updateMessage(STR_CANCEL_MSG);
            return;
        }
        updateTitle(InspectNLSMessage.inspect_inspection_report_generating_statistics);
        updateMessage(InspectNLSMessage.inspect_gen_stat_report + getFilteredEstimateTimeStr());
        final File statisticDir = reportsDir;
        try {
            if (!statisticDir.exists()) {
                Files.createDirectories(statisticDir.toPath());
            }
            postReportBuild(statisticDir);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("createStatisticReport", e);
        } catch (Exception e) {
            updateMessage(InspectNLSMessage.inspect_generate_statistics_report_failed);
            LOGGER.error(InspectNLSMessage.inspect_generate_statistics_report_failed, e);
        }
    }

    /**
     * Writes one script-produced row into a sheet row. Device columns are taken from the task
     * result first, then the row's own values are laid over them, so a script value under the same
     * header name wins. Empty cells fall back to the sheet's OGNL default expression; any failure
     * is logged with the sheet name and loses only this row.
     */
    private void rowHandle(TaskResult taskResult, ReportExportInfo.Sheet sheet,
                           Bindings row, Integer rowNum,
                           SXSSFSheet currentSheet, SXSSFWorkbook workbook,
                           Map<String, CellStyle> cellStyleCache, DeviceInfo deviceInfo) {

        try {
            //表头顺序数据
            LinkedHashMap<String, Object> currentRow = new LinkedHashMap<>();
            List<String> headers = sheet.getHeader();
            // Only columns named in the header are filled; a blank IP shows as "-" and a missing
            // device type as the text of DeviceType.UNKNOWN.
            if (headers.contains(InspectNLSMessage.inspect_device_name_exclamation)) {
                currentRow.put(InspectNLSMessage.inspect_device_name_exclamation, taskResult.getDeviceName());
            }
            if (headers.contains(InspectNLSMessage.inspect_ip_address)) {
                currentRow.put(InspectNLSMessage.inspect_ip_address, CharSequenceUtil.isBlank(taskResult.getDeviceIp()) ? "-" : taskResult.getDeviceIp());
            }
            if (headers.contains(InspectNLSMessage.inspect_device_type)) {
                currentRow.put(InspectNLSMessage.inspect_device_type, ObjectUtil.defaultIfNull(taskResult.getDeviceType(), DeviceType.UNKNOWN).getText());
            }
            if (headers.contains(InspectNLSMessage.inspect_device_model)) {
                currentRow.put(InspectNLSMessage.inspect_device_model, taskResult.getDeviceModel());
            }
            if (headers.contains(InspectNLSMessage.inspect_software_version)) {
                currentRow.put(InspectNLSMessage.inspect_software_version, taskResult.getSoftwareVersion());
            }

            Map<String, String> defaultValues = sheet.getDefaultValues();
            // The row index comes from the per-sheet counter in fillRow, which starts at 1 because
            // row 0 holds the header.
            currentSheet.createRow(rowNum);
            Map<String, Object> attributes = new HashMap<>();
            //知识库匹配日志内容需要把数据拼接在map中
            buildCellByLogContent(headers, row);
            currentRow.putAll(row);

            for (int i = 0; i < headers.size(); i++) {
                Cell cell = currentSheet.getRow(rowNum).createCell(i);
                String columnName = headers.get(i);
                Object val = currentRow.get(columnName);
                // Only null values use a default expression; a blank string is not null, so it
                // skips the expression and is printed as "-" by convertVal2String.
                if (val == null && CollUtil.isNotEmpty(defaultValues)) {
                    String expression = defaultValues.get(columnName);
                    if (!CharSeqUtils.isBlank(expression)) {
                        try {
                            attributes.put("row", row);
                            attributes.put("rowNum", rowNum);
                            attributes.put("device", deviceInfo);
                            // The expression sees three root keys: row (the script row), rowNum
                            // and device (the DeviceInfo of this task). An OgnlException leaves
                            // val null, which is written as "-".
                            val = Ognl.getValue(Ognl.parseExpression(expression), attributes);
                        } catch (OgnlException e) {
                            LOGGER.error(InspectNLSMessage.inspect_ognl_exec_error, e);//ognl表达式执行错误
                        }
                    }
                }
                cell.setCellValue(convertVal2String(val));

                // Styling is chosen from the raw row value, not from any default computed above; a
                // null style leaves the cell with the workbook default.
                CellStyle cellStyle = getReportCellStyle(cellStyleCache, workbook, sheet, row, rowNum, columnName);
                if (cellStyle != null) {
                    cell.setCellStyle(cellStyle);
                }
            }

        } catch (Throwable e) {
            LOGGER.error(InspectNLSMessage.inspect_file_write_exception, sheet.getName(), e);
        }
    }

    /**
     * Adds exception message, suggestion and explanation to a log-statistics row by matching its
     * log content against the syslog items held in the thread-local for the current device. Worker
     * threads carry their output file name, so the thread-name check applies the four-column
     * requirement only to the log statistics file. Rows of other files pass that check but stop at
     * the empty thread-local.
     */
    private void buildCellByLogContent(List<String> headers,Bindings row){
        //日志信息统计文件要求全量表头必须包含
        if (Thread.currentThread().getName().contains(InspectNLSMessage.inspect_switch_log_info_statistics) && (!headers.contains(InspectNLSMessage.inspect_log_content) || !headers.contains(InspectNLSMessage.inspect_exception_message)
        || !headers.contains(InspectNLSMessage.inspect_chinese_explanation) || !headers.contains(InspectNLSMessage.inspect_suggestion))){
            return;
        }
        //表格不存在数据
        if (THREAD_LOCAL_MODEL_LOG_INFO.get() == null){
            return;
        }
        //获取线程级变量数据处理
        Object val = row.get(InspectNLSMessage.inspect_log_content);
        // convertVal2String turns null and blank into "-", so a missing log column and a literal
        // "-" both end here.
        String logVal = convertVal2String(val);
        //"-" 没有日志数据 直接返回
        if ("-".equals(logVal)){
            return;
        }
        List<String> srcList = CrtLogUtils.preDealLogData(logVal);
        List<SyslogItem> list = (List<SyslogItem>) THREAD_LOCAL_MODEL_LOG_INFO.get();
        // Items are sorted by token count, longest first. Items more than 5 tokens longer than the
        // source are skipped, and the first item more than 5 shorter ends the loop because all
        // later ones are shorter still. With 10 source tokens, only items of 5 to 15 tokens are
        // compared.
        for (SyslogItem syslogItem : list) {
            String msg = syslogItem.getExceptionMessage();
            List<String> msgList = syslogItem.getMsgList();
            double threshold = 0.85;
            if (msgList.size() > srcList.size() + 5){
                continue;
            }
            if (msgList.size() < srcList.size() - 5 ){
                break;
            }
            // The first item passing the 0.85 similarity threshold wins; its note goes to the
            // suggestion column and its explanation to the explanation column.
            if (CrtLogUtils.compareLogContent(srcList,msgList,syslogItem,threshold)){
                row.put(InspectNLSMessage.inspect_exception_message,msg);
                row.put(InspectNLSMessage.inspect_suggestion,syslogItem.getChineseNote());
                row.put(InspectNLSMessage.inspect_chinese_explanation,syslogItem.getChineseExplain());
                break;
            }
        }

    }

    /**
     * CSV counterpart of rowHandle: one string per header column, the five device columns from the
     * task result and the rest from the row, with "-" for absent values. No OGNL defaults or
     * styles apply here, and values are written with toString, so numbers keep their decimals,
     * unlike the Excel path. A failure is logged and loses only this row.
     */
    private void csvRowHandle(TaskResult taskResult, ReportExportInfo.Sheet sheet, Bindings row,
                              AtomicReference<CsvWriter> currentWriter) {
        try {
            List<String> headers = sheet.getHeader();
            // 获取表头第一行长度
            String[] arr = new String[headers.size()];
            //知识库匹配日志内容需要把数据拼接在map中
            buildCellByLogContent(headers, row);
            for (int i = 0; i < headers.size(); i++) {
                String column = headers.get(i);
                if (CharSequenceUtil.equals(column, InspectNLSMessage.inspect_device_name_exclamation)) {
                    arr[i] = taskResult.getDeviceName();
                } else if (CharSequenceUtil.equals(column, InspectNLSMessage.inspect_ip_address)) {
                    arr[i] = CharSequenceUtil.isBlank(taskResult.getDeviceIp()) ? "-" : taskResult.getDeviceIp();
                } else if (CharSequenceUtil.equals(column, InspectNLSMessage.inspect_device_type)) {
                    arr[i] = ObjectUtil.defaultIfNull(taskResult.getDeviceType(), DeviceType.UNKNOWN).getText();
                } else if (CharSequenceUtil.equals(column, InspectNLSMessage.inspect_device_model)) {
                    arr[i] = taskResult.getDeviceModel();
                } else if (CharSequenceUtil.equals(column, InspectNLSMessage.inspect_software_version)) {
                    arr[i] = taskResult.getSoftwareVersion();
                } else {
                    arr[i] = row.get(column) == null ? "-" : row.get(column).toString();
                }
            }
            // The writer is read for each row because writeCsv may swap in a split file's writer
            // between rows.
            currentWriter.get().writeLine(arr);
        } catch (Throwable e) {
            LOGGER.error(InspectNLSMessage.inspect_file_write_exception, sheet.getName(), e);
        }
    }

    /**
     * Picks a style for one cell from the sheet's formatter for that column. The OGNL condition
     * runs against row, rowNum and value, and the string form of its result keys the formatter's
     * style map. A missing formatter, blank condition, null result, unmatched key or blank colour
     * gives null. Colours are IndexedColors constant names; an unknown name makes valueOf throw,
     * which is logged and gives null.
     */
    private CellStyle getReportCellStyle(Map<String, CellStyle> cellStyleCache, SXSSFWorkbook workbook, ReportExportInfo.Sheet sheet,
                                         Bindings row, Integer rowNum, String columnName) {
        Map<String, ReportExportInfo.Formatter> map = sheet.getFormatters();
        ReportExportInfo.Formatter formatter = map.get(columnName);
        if (formatter == null) {
            return null;
        }
        Map<String, ReportExportInfo.CellStyle> styles = formatter.getStyles();
        String condition = formatter.getCondition();
        if (StringUtils.isBlank(condition) || MapUtils.isEmpty(styles)) {
            return null;
        }
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("row", row);
        attributes.put("rowNum", rowNum);
        // value is the raw script value for the column, not the default-expression result computed
        // in rowHandle.
        attributes.put("value", row.get(columnName));
        try {
            Object val = Ognl.getValue(condition, attributes);
            if (val == null) {
                return null;
            }
            ReportExportInfo.CellStyle cellStyle = styles.get(val.toString());
            if (cellStyle == null) {
                return null;
            }
            String bkcolor = cellStyle.getBkcolor();
            String color = cellStyle.getColor();
            if (StringUtils.isBlank(bkcolor) || StringUtils.isBlank(color)) {
                return null;
            }
            // Caching by "background&font" lets every cell with the same colour pair share one
            // CellStyle instead of adding a new style to the workbook for each cell; the cache map
            // lives for one fillData call.
            return cellStyleCache.computeIfAbsent(bkcolor + "&" + color, key -> {
                CellStyle cs = workbook.createCellStyle();
                if (StringUtils.isNotBlank(bkcolor)) {
                    cs.setFillForegroundColor(IndexedColors.valueOf(bkcolor).getIndex());
                    cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                }
                if (StringUtils.isNotBlank(color)) {
                    Font font = workbook.createFont();
                    font.setFontName(InspectNLSMessage.inspect_songti);//宋体
                    font.setColor(IndexedColors.valueOf(color).getIndex());
                    cs.setFont(font);
                }
                return cs;
            });
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_style_error, condition, row.get(columnName), e);//样式错误
            return null;
        }
    }

    /**
     * Null or blank values become "-". Any Number is cut to its int part, so 3.7 prints as "3" and
     * a script double 12.0 as "12" rather than "12.0".
     */
    private String convertVal2String(Object val) {
        if (null == val || StringUtils.isBlank(val.toString())) {
            return "-";//为空返回-;
        }
        try {
            if (val instanceof Number) {
                // intValue truncates toward zero, so -2.9 becomes -2.
                val = ((Number) val).intValue();
            }
            return val.toString();
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_data_fetch_failed, e);//数据获取失败
            return "-";
        }
    }

    /**
     * Second statistic pass. Each subfolder of temp/statistic is named after one output file and
     * holds one BSON file per extracted entry. One pool job per subfolder writes that file into
     * statisticDir, and this method waits on a latch for all of them, then copies the shared
     * progress counter back and deletes the temp folder. A cancelled task, or a missing or empty
     * temp folder, returns without writing anything.
     */
    public void postReportBuild(File statisticDir) throws Exception {
        LOGGER.info(InspectNLSMessage.inspect_extract_statistics_from_temp_file);
        long stepStart = System.currentTimeMillis();
        this.updateMessage(InspectNLSMessage.inspect_extract_statistics_report_data_ellipsis + getFilteredEstimateTimeStr());
        // 填充数据
        if (isCancelled()) {
            this.updateMessage(STR_CANCEL_MSG);
            return;
        }
        // Counts on from the steps already done, so statistic progress continues from where the
        // earlier reports left the bar.
        final AtomicInteger atomicDone = new AtomicInteger(progressDone);
        final File tempDir = java.nio.file.Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(), this.taskPackage.getId(),
                STR_REPORTS, "temp", "statistic").toFile();
        File[] listFiles = tempDir.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return;
        }
        final String msg = InspectNLSMessage.inspect_summary_statistics_report;
        // Groups entry files by output file name; the latch below gets one count per non-empty
        // subfolder.
        Map<String, List<File>> collectReportInfo = new HashMap<>();
        for (File filenameDir : listFiles) {
            File[] files = filenameDir.listFiles();
            if (files != null && files.length > 0) {
                if (collectReportInfo.containsKey(filenameDir.getName())) {
                    collectReportInfo.get(filenameDir.getName()).addAll(Arrays.asList(files));
                } else {
                    collectReportInfo.put(filenameDir.getName(), Lists.newArrayList(files));
                }

            }
        }
        AtomicInteger current = new AtomicInteger(0);
        stepStart = DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_extract_statistics_from_temp_file);//统计报告数据临时文件提取统计信息完成
        // Each file job counts this down exactly once, either in its early-return catch or in its
        // finally block.
        CountDownLatch countDownLatch = new CountDownLatch(collectReportInfo.size());
        ConcurrentHashMap<String, AtomicInteger> fileRowCount = new ConcurrentHashMap<>();
        stepStart = DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_init_stat_report_pool);
        for (File filenameDir : listFiles) {

            // Each job owns one output file and renames its thread to that file's name.
            // fileRowCount, sheetRowNumMap keys, buildCellByLogContent and split numbering all
            // read the thread name, so the name must be set before any row is written.
            executor.execute(() -> {
                long fileStart = System.currentTimeMillis();
                String finalFilename = StringUtils.EMPTY;
                String filename = filenameDir.getName();
                Thread.currentThread().setName(filename);
                // 增加判断，有些统计报告需要对单个sheet生成的统计报告大小进行限制，生成csv格式
                String csvJson = System.getProperty("pctool.statistic.report.csv", StringUtils.EMPTY);
                if (CharSequenceUtil.isNotBlank(csvJson)) {
                    List<String> csvArr = JsonUtils.toList(csvJson, String.class);
                    if (csvArr.contains(filename)) {
                        finalFilename = filename.replace("xlsx", "csv");
                    }
                }
                if (CharSequenceUtil.isBlank(finalFilename)) {
                    finalFilename = filename;
                }
                // Set again after the CSV decision so the thread name is the final output name,
                // which is also the fileRowCount key used below.
                Thread.currentThread().setName(finalFilename);
                // 下面将filename 统一替换为finalFilename
                AtomicReference<File> currentFile = new AtomicReference<>(new File(statisticDir, finalFilename));
                FileOutputStream out = null;
                ConcurrentHashMap<String, AtomicInteger> sheetRowNumMap = null;
                AtomicReference<CsvWriter> currentWriter = new AtomicReference<>();
                AtomicReference<SXSSFWorkbook> currentWorkbook = new AtomicReference<>();
                if(finalFilename.endsWith(".csv")) {
                    // Row counts start at 0 and become 1 once the header line is written.
                    fileRowCount.putIfAbsent(finalFilename, new AtomicInteger(0));
                    CsvWriter writer = CsvUtil.getWriter(currentFile.get(), Charset.forName("gbk"));
                    currentWriter.set(writer);
                } else {
                    // A workbook file starts its count at 1 for the header row written by
                    // fillHeaderAndSheet. Files.createFile fails when the file already exists in
                    // statisticDir, and the whole file is then skipped.
                    try {
                        fileRowCount.putIfAbsent(finalFilename, new AtomicInteger(1));
                        currentWorkbook.set(new SXSSFWorkbook(new XSSFWorkbook()));
                        Files.createFile(currentFile.get().toPath());
                        sheetRowNumMap = new ConcurrentHashMap<>();
                    } catch (Exception e) {
                        LOGGER.error(InspectNLSMessage.inspect_file_creation_failed, finalFilename, e);
                        // The job returns before its try block, so its finally does not run on
                        // this path and the latch is counted down here.
                        countDownLatch.countDown();
                        return;
                    }
                }

                // 开始处理粗略统计数据
                try (final DirectoryStream<Path> dirStream = Files.newDirectoryStream(filenameDir.toPath())) {
                    List<ReportExportInfoExt> dataList = new ArrayList<>();
                    LOGGER.info(InspectNLSMessage.inspect_start_generating_file, filename);

                    // Entries are handled one at a time; dataList is reused holding only the
                    // current entry, so fillHeaderAndSheet and the writers see one entry per call.
                    for (Path processPath : dirStream) {
                        // A shut-down pool means the task was cancelled or has ended; returning
                        // here still runs the finally block, which counts the latch down.
                        if (this.executor.isShutdown()) {
                            return;
                        }
                        File bsonFile = processPath.toFile();
                        ReportExportInfoExt reportExportInfo =
                                (ReportExportInfoExt) BsonUtils.readFormBsonFile(bsonFile, ReportExportInfoExt.class);
                        dataList.clear();
                        dataList.add(reportExportInfo);
                        //日志信息详情 对比日志数据匹配
                        if (filename.contains(InspectNLSMessage.inspect_switch_log_info_statistics)){
                            THREAD_LOCAL_MODEL_LOG_INFO.remove();
                            List<SyslogItem> list = getLogInfoByDeviceInfo(reportExportInfo.getTaskResult().getDeviceModel(),
                                    reportExportInfo.getTaskResult().getSoftwareVersion());
                            if (list != null && !list.isEmpty()){
                                THREAD_LOCAL_MODEL_LOG_INFO.set(list);
                            }
                        }
                        // 如果是csv文件
                        if (finalFilename.endsWith(".csv")) {
                            writeCsv(fileRowCount, statisticDir, dataList, msg, current, statisticReportCount, atomicDone,
                                    engineManager, currentWriter);
                        } else {
                            writeExcel(fileRowCount, statisticDir, dataList, msg, current, statisticReportCount, atomicDone,
                                    engineManager,currentWorkbook,currentFile,sheetRowNumMap);
                        }
                    }
                    // The workbook is written only here, to whichever file is current after any
                    // splits; earlier split files were written when they rolled over.
                    if(finalFilename.endsWith(".csv")) {
                        CsvWriter csvWriter = currentWriter.get();
                        csvWriter.flush();
                        csvWriter.close();
                    } else {
                        out = new FileOutputStream(currentFile.get());
                        currentWorkbook.get().write(out);
                    }
                    // Only a CSV whose header was never written keeps a count of 0, since workbook
                    // and split counts start at 1; such an empty file is deleted.
                    if (fileRowCount.get(currentFile.get().getName()).get() == 0){
                        FileUtils.deleteQuietly(currentFile.get());
                        LOGGER.info(InspectNLSMessage.inspect_no_content_delete,currentFile.get().getName());
                    }
                } catch (Exception e) {
                    LOGGER.error(InspectNLSMessage.inspect_report_generation_failed_braces, finalFilename, e);
                } finally {
                    //父线程销毁子线程后 线程变量不会被清除。因此手动在销毁时释放内存
                    THREAD_LOCAL_MODEL_LOG_INFO.remove();
                    try {
                        IoUtil.close(out);
                        if (currentWorkbook.get() != null) {
                            IoUtil.close(currentWorkbook.get());
                        }
                        // The count is looked up by the current thread name, which after splits is
                        // the last split file's name.
                        LOGGER.info(InspectNLSMessage.inspect_file_generation_successful,
                                finalFilename, System.currentTimeMillis() - fileStart, fileRowCount.get(Thread.currentThread().getName()).get());
                    } catch (Exception e) {
                        LOGGER.error(InspectNLSMessage.inspect_report_complete_error, finalFilename, e);
                    }
                    countDownLatch.countDown();
                }
            });
        }
        // Blocks the Task thread until every file job has counted down. tempDir's parent is the
        // whole temp folder, so all extracted BSON files are removed once the output files exist.
        countDownLatch.await();
        this.progressDone = atomicDone.get();
        LOGGER.info(InspectNLSMessage.inspect_report_completion_progress, atomicDone.get());
        FileUtils.deleteQuietly(tempDir.getParentFile());
        DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_stat_report_complete);
    }

    /**
     * Fetches the syslog knowledge items for one device model and software version from a remote
     * service and prepares them for matching: each item with a message gets its token list and
     * brace count, and the list is sorted by token count, then message length, both descending. A
     * non-200 status or missing data gives an empty list, a missing item list gives null, and any
     * other failure is logged and returns the list as built so far.
     */
    private List<SyslogItem> getLogInfoByDeviceInfo(String model,String softVersion){
        List<SyslogItem> logList = new ArrayList<>();
        try {
            // URL-encodes both values so spaces and symbols survive as query parameters; a null
            // model or version throws NullPointerException here, which the catch logs.
            model = URLEncoder.encode(model, "UTF-8");
            softVersion = URLEncoder.encode(softVersion,"UTF-8");
            String url = String.format("https://search.vendor.example/syslog/anno/api/syslog/syslogData?productModel=%s&software=%s",model,softVersion);
            HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(url);
            if (response.statusCode() != 200) {
                LOGGER.error(InspectNLSMessage.inspect_fetch_software_info_failed);
                return logList;
            }
            ApiResponse apiResponse = JsonUtils.toBean(response.body(), ApiResponse.class);
            if (Objects.isNull(apiResponse.getData())) {
                return logList;
            }
            logList = apiResponse.getData().getSyslogItems();
            if (logList == null){
                return null;
            }
            for (SyslogItem syslogItem : logList) {
                String msg = syslogItem.getExceptionMessage();
                if (StringUtils.isNotBlank(msg)){
                    List<String> list = CrtLogUtils.preDealLogData(msg);
                    syslogItem.setMsgList(list);
                    syslogItem.setBraceNum(CrtLogUtils.countBraceNum(msg));
                }
            }
            // This descending order is what lets buildCellByLogContent stop at the first item that
            // is far shorter than the source.
            Collections.sort(logList, (item1, item2) -> {
                int lengthComparison = Integer.compare(item2.getMsgList().size(), item1.getMsgList().size());
                if (lengthComparison != 0) {
                    return lengthComparison;
                }
                return Integer.compare(item2.getExceptionMessage().length(), item1.getExceptionMessage().length());
            });
        }catch (Throwable e){
            LOGGER.error(InspectNLSMessage.inspect_software_version_info_fetch_failed, e.toString());
        }
        return logList;
    }


    /**
     * Fills one CSV from a report entry. The header line is written first into an empty file, then the sheet row
     * function is run, with each row pushed through __RowConsumer__. The file rolls over to a new
     * split file at maxRowNum lines.
     */
    private void writeCsv(ConcurrentHashMap<String, AtomicInteger> fileRowCount, File statisticDir,
                          List<ReportExportInfoExt> dataList, String msg,
                          AtomicInteger current, long total, AtomicInteger atomicDone,
                          ScriptEngineManager engineManager,
                          AtomicReference<CsvWriter> currentWriter) throws ScriptException, IOException {
        // The header comes from the first sheet of the first entry in dataList.
        List<String> header = dataList.get(0).getSheets().get(0).getHeader();
        if (fileRowCount.get(Thread.currentThread().getName()).compareAndSet(0, 1)) {
            currentWriter.get().writeLine(header.toArray(new String[0]));
        }
        // A fresh engine per call keeps this worker's bindings apart from other jobs; bindings is
        // that engine's engine-scope map and is cleared for every entry.
        ScriptEngine threadEngine = getNewEngine(engineManager);
        Bindings bindings = threadEngine.getBindings(ScriptContext.ENGINE_SCOPE);
        // The limit counts lines including the header: with the default 500000, a file holds the
        // header plus 499999 data rows before the next row goes to a new file.
        int maxRowNum = Integer.parseInt(System.getProperty("REPORT_MAX_ROW_NUM_KEY", "500000"));
        dataList.forEach(reportExportInfoExt -> {
            bindings.clear();
            if (isCancelled()) {
                return;
            }
            // 由于需要对单个sheet进行分拆，因此每次处理每条数据，都判断当前数据sheet行数不超过maxRowNum,超过则创建新的writer
            final TaskResult taskResult = reportExportInfoExt.getTaskResult();
            StatisticFeatureEntry featureEntry = reportExportInfoExt.getFeatureEntry();
            java.nio.file.Path taskDirPath = InspectUtils.getTaskDirPath(taskResult);
            File collectFile = new File(taskDirPath.toFile(), "collect.bin");
            // The task's collected command output is opened per entry and closed after all its
            // sheets have run; scripts reach it as "$" and commandResultMap.
            try (LogMap logMap = LogMapFactory.loadMap(collectFile)){
                // Bindings are cleared again before the common header and the feature script are
                // evaluated, so variables left by the previous entry's feature do not carry over.
                threadEngine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
                threadEngine.eval(RiipJSHeaders.getCommonHeader());
                threadEngine.eval(featureEntry.getScript());
                bindingAdd(threadEngine, logMap);
                reportExportInfoExt.getSheets().forEach(sheet -> {
                    //存入rowFunction的消费函数
                    bindings.put("__RowConsumer__", (Consumer<Bindings>) row -> {
                        if (isCancelled()) {
                            return;
                        }
                        fileRowCount.get(Thread.currentThread().getName()).incrementAndGet();
                        csvRowHandle(taskResult, sheet, row, currentWriter);
                        // Rolls over after the row that reaches the limit. The next file number
                        // comes from an "_N.csv" suffix on the thread name, or is 0 if there is
                        // none, and the split name is built from the entry's xlsx file name. So
                        // "x.csv" continues in "x_0.csv", then "x_1.csv".
                        if (fileRowCount.get(Thread.currentThread().getName()).get() >= maxRowNum) {
                            try {
                                currentWriter.get().flush();
                                currentWriter.get().close();
                                LOGGER.info(InspectNLSMessage.inspect_reached_max_rows_new_split_file,
                                        Thread.currentThread().getName(), maxRowNum);
                                Pattern reg =
                                        Pattern.compile("_(\\d+)\\.csv");
                                Matcher matcher = reg.matcher(Thread.currentThread().getName());
                                String fileSeqStr = StringUtils.EMPTY;
                                if (matcher.find()) {
                                    fileSeqStr = matcher.group(1);
                                }
                                int fileSeq = 0;

                                if (CharSequenceUtil.isNotBlank(fileSeqStr)) {
                                    fileSeq = Integer.parseInt(fileSeqStr) + 1;
                                }
                                File splitFile = new File(statisticDir,
                                        reportExportInfoExt.getFilename().replace(".xlsx",
                                                "_" + fileSeq + ".csv"));
                                Thread.currentThread().setName(splitFile.getName());
                                // The new file's count starts at 1 for the header line written
                                // just below.
                                fileRowCount.putIfAbsent(splitFile.getName(), new AtomicInteger(1));
                                Files.createFile(splitFile.toPath());
                                CsvWriter splitWriter = CsvUtil.getWriter(splitFile, Charset.forName("gbk"));
                                currentWriter.set(splitWriter);
                                splitWriter.writeLine(sheet.getHeader().toArray(new String[0]));
                            } catch (Throwable e) {
                                LOGGER.error(InspectNLSMessage.inspect_new_split_file_failed, e);
                            }
                        }
                    });
                    try {
                        threadEngine.eval(sheet.getRowFunction() + "()");
                    } catch (Throwable e) {
                        LOGGER.error(InspectNLSMessage.inspect_js_execution_failed,
                                Thread.currentThread().getName(), featureEntry.getId(),
                                sheet.getRowFunction(), taskResult.getDeviceName(), buildStackTrace(e));
                    }
                });
            } catch (Throwable e) {
                LOGGER.error(InspectNLSMessage.inspect_data_filling_failed, reportExportInfoExt.getFilename(), e);
                return;
            } finally {
                // The finally runs even when the entry failed, so every processed entry takes its
                // 40 off the estimate and moves both the x/total message and the bar on by one;
                // entries skipped as cancelled change neither.
                this.milliseconds.set(this.milliseconds.get() - this.secMap.get(EngineerReportConstants.STATISTIC_REPORT));
                updateMessage(CharSequenceUtil.format(msg, current.incrementAndGet(), total) + getFilteredEstimateTimeStr());
                updateProgress(atomicDone.incrementAndGet(), progressTotal);
            }
        });
    }
    /**
     * Makes sure the current workbook has a sheet with a header row for each sheet of the entry,
     * then fills that entry's rows.
     */
    private void writeExcel(ConcurrentHashMap<String, AtomicInteger> fileRowCount, File statisticDir,
                                   List<ReportExportInfoExt> dataList, String msg,
                                   AtomicInteger current, long total, AtomicInteger atomicDone,
                                   ScriptEngineManager engineManager,
                                   AtomicReference<SXSSFWorkbook> currentWorkbook,
                                   AtomicReference<File> currentFile,
                                   ConcurrentHashMap<String, AtomicInteger> sheetRowNumMap)
            throws Exception {
        fillHeaderAndSheet(currentWorkbook.get(), dataList);
        fillData(engineManager, dataList, msg, current, total, atomicDone, statisticDir,
                fileRowCount, currentWorkbook, currentFile, sheetRowNumMap);
    }

    /**
     * @param taskIds    需要统计的任务ID
     * @param features   有输出报告的特征
     * @param tempDir    临时文件输出目录
     * @param taskResultMap   任务结果Map
     * @param engineManager 脚本引擎
     * @return 需要统计的总数据
     */
    private int getReportInfoList(List<String> taskIds,
                                  Map<String, TaskResult> taskResultMap,
                                  ScriptEngineManager engineManager, Set<String> features, File tempDir) throws Exception {
        // First statistic pass: one pool job per task runs its template's statistic features and
        // saves the resulting entries as BSON files under tempDir. The method blocks until every
        // job has counted down and returns the number of entries saved; tasks seen after
        // cancellation count down without a job.
        CountDownLatch countDownLatch = new CountDownLatch(taskIds.size());
        AtomicInteger total = new AtomicInteger(0);
        // The core and maximum sizes are doubled while extracting many tasks, and set back after the wait.
        if (taskIds.size() > this.poolSize) {
            executor.setMaximumPoolSize(this.poolSize * 2);
            executor.setCorePoolSize(this.poolSize * 2);
        }

        for (String taskId : taskIds) {
            try {
                // taskResultMap holds every task ID collected by getHasReportTrueFeature, since
                // both come from the same list.
                TaskResult taskResult = taskResultMap.get(taskId);
                String templateId = taskResult.getAppPluginId();
                if (isCancelled()) {
                    countDownLatch.countDown();
                    continue;
                }
                // The template is resolved on this thread, so a missing one throws
                // BusinessException before any job is queued; the catch below logs it.
                TemplateDto templateDto =
                        TemplateBsonDataLoader.getInstance()
                                .getTemplateById(templateId)
                                .orElseThrow(() -> new BusinessException(InspectNLSMessage.inspect_template_parsing_failed_when_generating_report));//生成报告时模板解析失败
                java.nio.file.Path taskDirPath = InspectUtils.getTaskDirPath(taskResult);
                File collectFile = new File(taskDirPath.toFile(), "collect.bin");
                // Rechecks cancellation inside the job because jobs may wait in the queue long
                // after being submitted.
                executor.execute(() -> {
                    if (isCancelled() || executor.isShutdown()) {
                        countDownLatch.countDown();
                        return;
                    }
                    try {
                        getReportInfo(collectFile, engineManager, templateDto, features, taskResult, tempDir, total);
                    } finally {
                        countDownLatch.countDown();
                    }
                });
            } catch (Exception e) {
                LOGGER.error(InspectNLSMessage.inspect_extract_report_info_position_error, e);
            }
        }
        countDownLatch.await();
        executor.setCorePoolSize(poolSize);
        executor.setMaximumPoolSize(poolSize);
        return total.get();
    }

    /**
     * Runs each statistic feature of the task's template against the task's collected output: the
     * feature script is evaluated, then its listReportInfo() function returns a map whose values
     * each describe one report entry. Each entry is saved as tempDir/<entry file name>/<task
     * result id>.bson and counted in total. Missing or unreadable collect files are logged and
     * give no entries.
     */
    private void getReportInfo(File collectFile,
                               ScriptEngineManager engineManager,
                               TemplateDto templateDto,
                               Set<String> features, TaskResult taskResult,
                               File tempDir, AtomicInteger total) {
        try (LogMap logMap = LogMapFactory.loadMap(collectFile);) {
            ScriptEngine scriptEngine = getNewEngine(engineManager);

            for (StatisticFeatureEntry featureEntry : templateDto.getStatisticFeatureEntries()) {
                if (isCancelled()) {
                    updateMessage(STR_CANCEL_MSG);
                    break;
                }
                //当前数据任务结果没有报告的直接不处理 (当前返回数据模板算法已经计算过)
                if (!features.contains(featureEntry.getId())) {
                    continue;
                }
                Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
                bindings.clear();
                bindings = bindingAdd(scriptEngine, logMap);
                scriptEngine.eval(featureEntry.getScript(), bindings);
                Bindings eval = null;
                try {
                    // A script error here skips only this feature; the remaining features of the
                    // template still run.
                    eval = (Bindings) scriptEngine.eval("listReportInfo()", bindings);
                } catch (ScriptException e) {
                    LOGGER.error(InspectNLSMessage.inspect_listReportInfo_execution_failed, featureEntry.getId(), e);
                }
                if (eval == null || eval.isEmpty()) {
                    continue;
                }
                for (Object value : eval.values()) {
                    ReportExportInfoExt info = new ReportExportInfoExt();
                    info.convert((Bindings) value);
                    info.setTaskResult(taskResult);
                    info.setFeatureEntry(featureEntry);

                    File dir = new File(tempDir, info.getFilename());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File bsonFile = new File(dir, taskResult.getId() + ".bson");
                    // A second entry for the same output file and task gets an objectId suffix, so
                    // it is kept beside the first instead of overwriting it.
                    if (bsonFile.exists()) {
                        bsonFile = new File(dir, taskResult.getId() + "_" + IdUtil.objectId() + ".bson");
                    }
                    BsonUtils.saveToBsonFile(bsonFile, info);
                    total.incrementAndGet();
                }
            }
        } catch (FileNotFoundException e) {
            LOGGER.error(InspectNLSMessage.inspect_file_not_found_colon, collectFile.getPath());
        } catch (IOException e) {
            LOGGER.error(InspectNLSMessage.inspect_file_info, collectFile.getPath());
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_extract_report_filename_failed, e);
        }

    }

    /**
     * Fills taskIds and features in place. Each template is fetched once; a task is kept only if
     * its template loaded and has statistic features, and all those feature IDs are added to the
     * shared set. A template that fails to load is logged and its tasks are left out of the
     * statistic report.
     */
    private void getHasReportTrueFeature(List<TaskResult> taskResults,
                                         List<String> taskIds, Set<String> features) {
        Map<String, List<TaskResult>> collect =
                taskResults.stream().collect(Collectors.groupingBy(TaskResult::getAppPluginId));
        TemplateBsonDataLoader templateBsonDataLoader = TemplateBsonDataLoader.getInstance();
        Map<String, TemplateDto> mapCache = new HashMap<>();
        collect.keySet().forEach(templateId -> {
            if (!mapCache.containsKey(templateId)) {
                try {
                    mapCache.put(templateId, templateBsonDataLoader.getTemplateById(templateId).orElseThrow(() -> new BusinessException(InspectNLSMessage.inspect_fetch_template_failed)));
                } catch (Exception e) {
                    LOGGER.error(InspectNLSMessage.inspect_template_fetch_failed, templateId, e);
                }
            }
        });
        for (TaskResult result : taskResults) {
            TemplateDto cachedTemplate = mapCache.get(result.getAppPluginId());
            if (cachedTemplate == null) {
                continue;
            }
            List<StatisticFeatureEntry> statisticFeatureEntries = cachedTemplate.getStatisticFeatureEntries();
            if (CollUtil.isNotEmpty(statisticFeatureEntries)) {
                Set<String> featureIdSet = statisticFeatureEntries.stream().map(StatisticFeatureEntry::getId).collect(Collectors.toSet());
                taskIds.add(result.getTaskId());
                features.addAll(featureIdSet);
            }
        }
    }

    /**
     * Creates each missing sheet by name with the header in row 0; a sheet that already exists is
     * left as it is, so later entries with the same sheet name add rows under the first header.
     */
    private void fillHeaderAndSheet(SXSSFWorkbook workbook, List<ReportExportInfoExt> dataList) {
        dataList.forEach(reportExportInfoExt -> {
            reportExportInfoExt.getSheets().forEach(sheet -> {
                List<String> header = sheet.getHeader();
                // Sheet names are unique within a workbook, so the name alone decides whether the
                // sheet was already set up.
                if (workbook.getSheet(sheet.getName()) == null) {
                    workbook.createSheet(sheet.getName());
                    SXSSFSheet currentSheet = workbook.getSheet(sheet.getName());
                    currentSheet.createRow(0);
                    for (int i = 0; i < header.size(); i++) {
                        Cell cell = currentSheet.getRow(0).createCell(i);
                        cell.setCellValue(header.get(i));
                    }
                }
            });
        });
    }

    /**
     * Sets up one engine, one row limit and one style cache per call, then hands each entry to
     * fillRow together with its task's collect file.
     */
    private void fillData(ScriptEngineManager engineManager,
                          List<ReportExportInfoExt> dataList, String msg,
                          AtomicInteger current, long total, AtomicInteger atomicDone, File statisticDir,
                          ConcurrentHashMap<String, AtomicInteger> fileRowCount,
                          AtomicReference<SXSSFWorkbook> currentWorkbook,
                          AtomicReference<File> currentFile, ConcurrentHashMap<String, AtomicInteger> sheetRowNumMap)
            throws ScriptException, IOException {
        ScriptEngine threadEngine = getNewEngine(engineManager);
        Bindings bindings = threadEngine.getBindings(ScriptContext.ENGINE_SCOPE);
        int maxRowNum = Integer.parseInt(System.getProperty("REPORT_MAX_ROW_NUM_KEY", "500000"));
        Map<String, CellStyle> cellStyleCache = new HashMap<>();
        dataList.forEach(reportExportInfoExt -> {
            bindings.clear();
            if (isCancelled()) {
                return;
            }
            SXSSFWorkbook sxssfWorkbook = currentWorkbook.get();
            final TaskResult taskResult = reportExportInfoExt.getTaskResult();
            // The DeviceInfo is exposed as "device" to the OGNL default expressions in rowHandle.
            DeviceInfo deviceInfo = convertDeviceInfo(taskResult);
            StatisticFeatureEntry featureEntry = reportExportInfoExt.getFeatureEntry();
            java.nio.file.Path taskDirPath = InspectUtils.getTaskDirPath(taskResult);
            File collectFile = new File(taskDirPath.toFile(), "collect.bin");
            fillRow(collectFile, threadEngine, featureEntry, reportExportInfoExt,
                    sheetRowNumMap, bindings, fileRowCount, sxssfWorkbook,
                    taskResult, cellStyleCache, maxRowNum, statisticDir,
                    currentWorkbook, dataList, msg, current, total, atomicDone,
                    deviceInfo, currentFile);
        });
    }


    /**
     * Excel counterpart of writeCsv's per-entry work. Rows go to the current workbook's sheet of
     * the same name, at the index kept in sheetRowNumMap under thread name plus sheet name,
     * starting at 1 below the header. fileRowCount counts rows over all sheets of the file, and
     * reaching the limit writes and closes the workbook and continues in a new split file.
     */
    private void fillRow(File collectFile,
                         ScriptEngine threadEngine,
                         StatisticFeatureEntry featureEntry,
                         ReportExportInfoExt reportExportInfoExt,
                         ConcurrentHashMap<String, AtomicInteger> sheetRowNumMap,
                         Bindings bindings,
                         ConcurrentHashMap<String, AtomicInteger> fileRowCount,
                         SXSSFWorkbook sxssfWorkbook, TaskResult taskResult,
                         Map<String, CellStyle> cellStyleCache,
                         int maxRowNum,
                         File statisticDir,
                         AtomicReference<SXSSFWorkbook> currentWorkbook,
                         List<ReportExportInfoExt> dataList, String msg,
                         AtomicInteger current, long total, AtomicInteger atomicDone,
                         DeviceInfo deviceInfo, AtomicReference<File> currentFile) {
        try (LogMap logMap = LogMapFactory.loadMap(collectFile);){
            threadEngine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
            threadEngine.eval(RiipJSHeaders.getCommonHeader());
            threadEngine.eval(featureEntry.getScript());
            bindingAdd(threadEngine, logMap);
            reportExportInfoExt.getSheets().forEach(sheet -> {
                // putIfAbsent keeps the index already reached when several entries feed the same
                // sheet of one file.
                sheetRowNumMap.putIfAbsent(Thread.currentThread().getName() + sheet.getName(), new AtomicInteger(1));
                //存入rowFunction的消费函数
                bindings.put("__RowConsumer__", (Consumer<Bindings>) row -> {
                    if (isCancelled()) {
                        return;
                    }
                    String fileSheetName = Thread.currentThread().getName() + sheet.getName();
                    // 判断文件行数
                    fileRowCount.get(Thread.currentThread().getName()).incrementAndGet();
                    // The sheet is fetched from the current workbook for every row because a split
                    // may have replaced the workbook since the last row.
                    SXSSFSheet currentSheet = currentWorkbook.get().getSheet(sheet.getName());
                    rowHandle(taskResult, sheet, row, sheetRowNumMap.get(fileSheetName).get(), currentSheet, sxssfWorkbook, cellStyleCache, deviceInfo);
                    sheetRowNumMap.get(fileSheetName).incrementAndGet();
                    // With the default limit and the count starting at 1, the split comes after
                    // 499999 data rows in total across sheets. The next number comes from an
                    // "_N.xlsx" suffix on the thread name, so "x.xlsx" continues in "x_0.xlsx",
                    // then "x_1.xlsx".
                    if (fileRowCount.get(Thread.currentThread().getName()).get() >= maxRowNum) {
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(currentFile.get());
                            currentWorkbook.get().write(fileOutputStream);
                            IoUtil.close(fileOutputStream);
                            IoUtil.close(currentWorkbook.get());
                            // 超过最大行数重新建一个workbook
                            SXSSFWorkbook workbook = new SXSSFWorkbook(new XSSFWorkbook());
                            Pattern reg =
                                    Pattern.compile("_(\\d+)\\.xlsx");
                            Matcher matcher = reg.matcher(Thread.currentThread().getName());
                            String fileSeqStr = StringUtils.EMPTY;
                            if (matcher.find()) {
                                fileSeqStr = matcher.group(1);
                            }
                            long fileSeq = 0L;

                            if (CharSequenceUtil.isNotBlank(fileSeqStr)) {
                                fileSeq = Long.parseLong(fileSeqStr) + 1L;
                            }
                            File splitFile = new File(statisticDir,
                                    reportExportInfoExt.getFilename().replace(".xlsx",
                                            "_" + fileSeq + ".xlsx"));
                            Thread.currentThread().setName(splitFile.getName());
                            Files.createFile(splitFile.toPath());
                            currentFile.set(splitFile);
                            currentWorkbook.set(workbook);
                            // The new workbook gets the current entry's sheets and headers, and
                            // the counters for the new file name restart at 1, so the next row
                            // lands on row 1 of the new file.
                            fillHeaderAndSheet(workbook, dataList);
                            fileRowCount.put(splitFile.getName(), new AtomicInteger(1));
                            sheetRowNumMap.putIfAbsent(Thread.currentThread().getName() + sheet.getName(),
                                    new AtomicInteger(1));
                        } catch (Throwable e) {
                            LOGGER.error(InspectNLSMessage.inspect_new_split_file_failed, e);
                        }
                    }
                });
                try {
                    threadEngine.eval(sheet.getRowFunction() + "()");
                } catch (Throwable e) {
                    LOGGER.error(InspectNLSMessage.inspect_js_execution_failed,
                            Thread.currentThread().getName(), featureEntry.getId(), sheet.getRowFunction(),
                            taskResult.getDeviceName(), buildStackTrace(e));
                }
            });
        } catch (Throwable e) {
            LOGGER.error(InspectNLSMessage.inspect_data_filling_failed, reportExportInfoExt.getFilename(), e);
            return;
        } finally {
            // Runs even when the entry failed, so each processed entry takes its 40 off the
            // estimate and advances the message and the bar by one.
            this.milliseconds.set(this.milliseconds.get() - this.secMap.get(EngineerReportConstants.STATISTIC_REPORT));
            updateMessage(CharSequenceUtil.format(msg, current.incrementAndGet(), total) + getFilteredEstimateTimeStr());
            updateProgress(atomicDone.incrementAndGet(), progressTotal);
        }
    }

    /**
     * Builds a compact trace for the log line: ";" followed by at most the first three frames,
     * each ending in ";". Five frames give ";f0;f1;f2;", one frame gives ";f0;".
     */
    private String buildStackTrace(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(";");
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (null == stackTrace) {
            return sb.toString();
        }
        if (stackTrace.length >= 3) {
            for (int i = 0; i < 3; i++) {
                sb.append(stackTrace[i]).append(";");
            }
        } else {
            for (StackTraceElement stackTraceElement : stackTrace) {
                sb.append(stackTraceElement).append(";");
            }
        }
        return sb.toString();
    }


    /**
     * Copies the six device fields that default expressions read as "device".
     */
    private DeviceInfo convertDeviceInfo(TaskResult taskResult) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setName(taskResult.getDeviceName());
        deviceInfo.setModel(taskResult.getDeviceModel());
        deviceInfo.setIp(taskResult.getDeviceIp());
        deviceInfo.setHardwareVersion(taskResult.getHardwareVersion());
        deviceInfo.setSoftwareVersion(taskResult.getSoftwareVersion());
        deviceInfo.setSerialNumber(taskResult.getSerialNumber());
        return deviceInfo;
    }

    /**
     * Puts the log map under both "$" and "commandResultMap" plus a console object into the engine
     * scope, and returns that same engine-scope map.
     */
    private Bindings bindingAdd(ScriptEngine scriptEngine, LogMap logMap) {
        Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
        bindings.put("$", logMap);
        bindings.put("commandResultMap", logMap);
        bindings.put("console", SimpleConsole.INSTANCE);
        return bindings;
    }

    /**
     * Each call asks the manager for a JavaScript engine by the "js" extension and preloads the
     * common header into it before returning.
     */
    private ScriptEngine getNewEngine(ScriptEngineManager engineManager) throws IOException, ScriptException {
        ScriptEngine scriptEngine = engineManager.getEngineByExtension("js");
        scriptEngine.eval(RiipJSHeaders.getCommonHeader());
        return scriptEngine;
    }


    /**
     * Builds the old and the V2 summary reports, each in its own try so one failing does not stop
     * the other, then takes the summary share off the estimate and advances one step whether or
     * not anything was written.
     */
    public void createMainReport(List<TaskResult> taskResults) {
        updateTitle(InspectNLSMessage.inspect_inspection_report_generating_summary);
        updateMessage(InspectNLSMessage.inspect_summary_report_count_zero + getFilteredEstimateTimeStr());
        updateProgress(progressDone, progressTotal);
        try {
            // The old summary needs at least one option other than the per-device option alone and
            // no more results than REPORT_MAX_SIZE. Results without rule results are left out,
            // keeping results and ruleResultSummaries aligned by index; if every result is left
            // out, results.get(0) throws and the catch logs it.
            if (!options.isEmpty() && (options.size() != 1 || !options.contains(STR_ONE_INJECT_REPORT)) && taskResults.size() <= ReportService.REPORT_MAX_SIZE) {
                String fileName = InspectNLSMessage.inspect_summary_report_doc;
                // 这里要去掉规则结果为空的设备结果,巡检报告需要按照设备数量循环展示
                List<TaskResult> results = new ArrayList<>(taskResults.size() + 1);
                List<List<CmdFeatureResult>> ruleResultSummaries = new ArrayList<>(taskResults.size() + 1);
                for (TaskResult taskResult : taskResults) {
                    List<CmdFeatureResult> ruleResult = InspectService.getRuleResult(taskResult.getTaskPackageId(), taskResult.getTaskId());
                    if (CollectionUtils.isEmpty(ruleResult)) {
                        continue;
                    }
                    results.add(taskResult);
                    ruleResultSummaries.add(ruleResult);
                }
                File dir =
                        ReportService.generateFile(reportsDir.getCanonicalPath(),
                                results.get(0).getTaskCreatedDate(),
                                customer.getName(),
                                InspectNLSMessage.inspect_customer_report);
                File docFile = new File(dir, fileName);
                ReportService.generateMainReport(taskPackage, customer, results, ruleResultSummaries, docFile, options);
            }
        } catch (Throwable exp2) {
            LOGGER.error(InspectNLSMessage.inspect_summary_report_generation_failed_1, exp2);
        }

        try {
            // Uses the first result's creation date for the folder and for the yyyy-MM-dd part of
            // the file name, and a customer name whose illegal file-name characters are replaced
            // by "_".
            if (optionsV2.contains("overviewV2") && taskResults.size() <= ReportService.REPORT_MAX_SIZE_V2) {
                Date taskCreatedDate = taskResults.get(0).getTaskCreatedDate();
                String customerName = com.prirarix.pctool.framework.util.file.FileUtils.replaceIllegalChars(customer.getName(), "_");
                TotalReportService totalReportService = DIUtils.get(TotalReportService.class);
                File dirNew = ReportService.generateFile(reportsDir.getCanonicalPath(),
                        taskCreatedDate, customerName, InspectNLSMessage.inspect_new_version_customer_report);
                String dateFormat = LocalDateTime.ofInstant(taskCreatedDate.toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                String fileName = String.format(InspectNLSMessage.inspect_customer_prirarix_network_inspection_report,customerName,dateFormat);
                totalReportService.generateReport(taskPackage.getId(), null, new File(dirNew, fileName).getAbsolutePath(), taskPackage, taskResults);
            }
        } catch (Throwable exp2) {
            LOGGER.error(InspectNLSMessage.inspect_summary_report_generation_failed_2, exp2);
        }
        // Subtracts the whole summary share stored by progressDefine, which is device count × 1.
        this.milliseconds.set(this.milliseconds.get() - this.secMap.get(EngineerReportConstants.SUMMARY_REPORT));
        updateMessage(InspectNLSMessage.inspect_summary_report_done + getFilteredEstimateTimeStr());
        updateProgress(++progressDone, progressTotal);
    }

    /**
     * Writes the engineer workbook "<customer>_<report name>_<yyyy-MM-dd>.xlsx", using the first
     * result's creation date. The closing step after generation matches the extra step planned in
     * progressDefine and is taken even when generation throws.
     */
    public void createEngineerReport(List<TaskResult> taskResults, TaskPackageHistory taskPackage) {
        // Returning early here uses up none of the engineer steps planned in progressDefine.
        if (CollUtil.isEmpty(engineerReport) || isCancelled()) {
            return;
        }
        long stepStart = System.currentTimeMillis();
        updateTitle(InspectNLSMessage.inspect_inspection_report_generating_engineer);
        updateMessage(InspectNLSMessage.inspect_reading_engineer_report_data + getFilteredEstimateTimeStr());//正在读取工程师报告数据
        updateProgress(progressDone, progressTotal);
        String taskCreateDate =
                LocalDateTime.ofInstant(taskResults.get(0).getTaskCreatedDate().toInstant(), ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String fileName = CharSequenceUtil.format("{}_{}_{}{}",
                customer.getName(), EngineerReportConstants.ENGINEER_REPORT_NAME, taskCreateDate, ".xlsx");
        try {
            File dir =
                    ReportService.generateFile(reportsDir.getCanonicalPath(), taskResults.get(0).getTaskCreatedDate(),
                            customer.getName(), EngineerReportConstants.ENGINEER_REPORT_NAME);
            final File xlsxFile = new File(dir, fileName);
            DeviceLoginService.printCostTime(stepStart, InspectNLSMessage.inspect_engineer_report_file_creation_successful);
            EngineerReportGenerator.generateEngineerReport(taskResults, xlsxFile, engineerReport, deviceDao,
                    taskPackage, (msg, secMapKey) -> {
                        // A non-empty step key takes that step's estimated share off, or 0 for
                        // keys never estimated, and advances the bar; an empty key only updates
                        // the message.
                        if (!secMapKey.equals("")) {
                            this.milliseconds.set(this.milliseconds.get() - this.secMap.getOrDefault(secMapKey, 0L));
                            updateProgress(++progressDone, progressTotal);
                        }
                        updateMessage(msg + getFilteredEstimateTimeStr());
                    }, this.statisticReportCount, dir);


        } catch (Exception exp2) {
            LOGGER.error(InspectNLSMessage.inspect_engineer_report_generation_failed_exclamation, exp2);
        }
        updateMessage(InspectNLSMessage.inspect_engineer_report_done + getFilteredEstimateTimeStr());
        updateProgress(++progressDone, progressTotal);

    }


    /**
     * Writes one rule report per device on the pool and waits on a latch for all jobs. Each job
     * reads the device's rule-result.bin through InvertByteInputStream, decodes it as UTF-8 and
     * treats each non-blank line as one JSON CmdFeatureResult, then writes the old report, the V2
     * report, or both, depending on the options.
     */
    public void createReport(String packageId, List<TaskResult> taskResults) throws InterruptedException {
        AtomicInteger currentCount = new AtomicInteger(0);
        final int total = taskResults.size();
        updateTitle(InspectNLSMessage.inspect_inspection_report_generating_device_independent_rule);
        updateMessage(InspectNLSMessage.inspect_device_independent_rule_reports_generated_zero + getFilteredEstimateTimeStr());
        updateProgress(progressDone, progressTotal);
        // Only the core size changes. With the unbounded queue, the pool adds threads only up to
        // the core size, so about five device reports run at once, and the core size stays at 5
        // for the rest of this run.
        executor.setCorePoolSize(5);
        CountDownLatch countDownLatch = new CountDownLatch(taskResults.size());
        for (TaskResult taskResult : taskResults) {
            // On cancellation the loop stops queuing and returns without waiting for jobs already
            // queued.
            if (isCancelled() || executor.isShutdown()) {
                updateMessage(STR_CANCEL_MSG);
                return;
            }
            executor.execute(() -> {
                try {
                    if (isCancelled() || executor.isShutdown()) {
                        updateMessage(STR_CANCEL_MSG);
                        return;
                    }
                    List<CmdFeatureResult> ruleResultSummary = new ArrayList<>();
                    java.nio.file.Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
                            packageId, "tasks", taskResult.getTaskId(), "rule-result.bin");
                    // Each line is parsed on its own, so a blank line is skipped rather than
                    // failing the whole file.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new InvertByteInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (StringUtils.isBlank(line)) {
                                continue;
                            }
                            ruleResultSummary.add(JsonUtils.toBean(line, CmdFeatureResult.class));
                        }
                    } catch (Exception exp) {
                        LOGGER.error(InspectNLSMessage.inspect_rule_result_read_failed, path, exp);//规则结果文件读取异常
                    } catch (Error exp) {
                        LOGGER.error(InspectNLSMessage.inspect_view_rule_result_bin_failed, packageId, taskResult.getTaskId(), exp);//获取查看规则结果文件数据失败
                        CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_data_too_large_to_read, "error");//数据过大，读取失败
                        throw exp;
                    }

                    // The extension text is appended directly to the returned name, "doc" for the
                    // old report and "docx" for V2; both use the first result's date for their
                    // folders.
                    String fileName = ReportService.generateFileName(taskResult, "");
                    try {
                        Date taskCreatedDate = taskResults.get(0).getTaskCreatedDate();
                        if (options.contains(STR_ONE_INJECT_REPORT)) {
                            File dir = ReportService.generateFile(reportsDir.getCanonicalPath(), taskCreatedDate, customer.getName(), InspectNLSMessage.inspect_customer_report);
                            File docFile = new File(dir, fileName + "doc");
                            ReportService.generateReport(this.taskPackage, this.customer, taskResult, ruleResultSummary, docFile);
                        }
                        if (optionsV2.contains(STR_ONE_INJECT_REPORT_V2)) {
                            SingleDeviceReportService singleDeviceReportService = DIUtils.get(SingleDeviceReportService.class);
                            File dirNew = ReportService.generateFile(reportsDir.getCanonicalPath(), taskCreatedDate, customer.getName(), InspectNLSMessage.inspect_new_version_customer_report);
                            singleDeviceReportService.generateReport(taskResult, ruleResultSummary, new File(dirNew, fileName + "docx").getAbsolutePath());
                        }
                    } catch (Exception exp2) {
                        LOGGER.error(InspectNLSMessage.inspect_gen_device_rule_report, exp2);//生成设备规则报告异常
                    }
                    // The counter and estimate change only when this point is reached, while the
                    // finally always advances the bar and counts down, so a failed device still
                    // moves the progress on.
                    currentCount.incrementAndGet();
                    this.milliseconds.set(this.milliseconds.get() - this.secMap.get(EngineerReportConstants.EACH_DEVICE_REPORT));
                } catch (Exception e) {
                    LOGGER.error(InspectNLSMessage.inspect_device_independent_rule_report_unknown_exception, e);
                } finally {
                    updateMessage(InspectNLSMessage.inspect_device_independent_rule_reports_generated + currentCount + "/" + total + getFilteredEstimateTimeStr());
                    updateProgress(++progressDone, progressTotal);
                    countDownLatch.countDown();
                }
            });
        }
        countDownLatch.await();
    }

    /**
     * Writes the task detail CSV straight into reportsDir; a failure is logged, and the CSV share
     * and one step are used up either way.
     */
    private void createTasksCSV(List<TaskResult> taskResults) {
        updateTitle(InspectNLSMessage.inspect_inspection_report_generating);
        updateMessage(InspectNLSMessage.inspect_inspection_task_detail_file_generated_zero + getFilteredEstimateTimeStr());
        updateProgress(progressDone, progressTotal);
        String fileName = InspectNLSMessage.inspect_task_detail_csv;
        try {
            File csvFile = new File(reportsDir, fileName);
            ReportService.generateTasksCSV(taskResults, csvFile);
        } catch (Exception exp2) {
            LOGGER.error(InspectNLSMessage.inspect_task_detail_gen_failed, exp2);//巡检任务详情生成异常
        }
        this.milliseconds.set(this.milliseconds.get() - this.secMap.get(EngineerReportConstants.CSV));
        updateMessage(InspectNLSMessage.inspect_inspection_task_detail_file_generated + getFilteredEstimateTimeStr());//任务详细文件生成完成
        updateProgress(++progressDone, progressTotal);
    }

    /**
     * Runs on the JavaFX thread after call() returns normally: shuts the pool down and logs the
     * total time since call() started.
     */
    @Override
    protected void succeeded() {
        updateTitle(InspectNLSMessage.inspect_generate_report);
        updateMessage(InspectNLSMessage.inspect_report_complete);
        executor.shutdown();
        DeviceLoginService.printCostTime(start, InspectNLSMessage.inspect_report_complete);
    }

    /**
     * Sets ReportService's shared cancel flag and shuts the pool down. Running jobs stop at their
     * next isCancelled or isShutdown check, and queued jobs still start but return early at those
     * checks.
     */
    @Override
    protected void cancelled() {
        updateMessage(STR_CANCEL_MSG);
        ReportService.setCancel(true);
        executor.shutdown();
    }

    /**
     * Shuts the pool down so jobs still queued return early at their shutdown checks.
     */
    @Override
    protected void failed() {
        updateMessage(InspectNLSMessage.inspect_report_generation_failed_exclamation);
        executor.shutdown();
    }

    /**
     * 过滤后的预估时间
     *
     * @return 时间
     */
    public String getFilteredEstimateTimeStr() {
        // Treats the estimate as milliseconds, with negatives counted as 0. Hours wrap at 24 and
        // minutes at 60, and a zero minute part shows as 1: 5400000 gives 1 hour 30 minutes,
        // 3600000 gives 1 hour 1 minute, and anything under two minutes, including 0, gives 1
        // minute.
        long milliSec = this.milliseconds.get();
        if (milliSec <= 0) {
            milliSec = 0;
        }
        final long hours = (milliSec / (60 * 60 * 1000)) % 24;
        long minutes = (milliSec / (60 * 1000)) % 60;
        if (minutes <= 0) {
            minutes = 1;
        }
        if (hours <= 0) {
            return CharSequenceUtil.format(InspectNLSMessage.inspect_minutes_remaining, minutes);
        }
        return CharSequenceUtil.format(InspectNLSMessage.inspect_hours_minutes_remaining, hours, minutes);
    }

    /**
     * Set it before the task runs so call() can close the dialog when the reports are done.
     */
    public void setProgressDialog(CefDialog progressDialog) {
        this.progressDialog = progressDialog;
    }
}
