/*
 * Builds the combined Word report for one inspection package. It gathers per-device data from the
 * INSPECT_TASK_RESULT table and from each task's rule-result.bin and collect.bin files, then
 * renders them into a bundled docx template. generateReport is the entry point: it queries
 * completed tasks, loads or accepts rule results keyed by task id, derives level, class and
 * highest-fault summaries plus syslog and configuration check lists, and puts everything into one
 * data map. buildReport binds row-loop table policies and writes the document, either with a
 * rendered table of contents or through a temporary file that gets a generated one. Static sort
 * maps built at class load order fault types, result classes and fault levels in every summary.
 */
package com.prirarix.pctool.plugins.inspect.service.report.v2;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.file.PathUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.data.ChartMultiSeriesRenderData;
import com.deepoove.poi.data.SeriesRenderData;
import com.deepoove.poi.plugin.table.LoopRowTableRenderPolicy;
import com.deepoove.poi.plugin.toc.TOCRenderPolicy;
import com.fasterxml.jackson.core.type.TypeReference;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.Pair;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.inspect.constants.ReportV2Constants;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.DeviceExceptionSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.KeywordInfoVo;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single.CheckIndexException;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.CachedFeatureResult;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.CheckSyslogSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.CriticalConfigCheck;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.Customer;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DateMark;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DeviceFaultLevelSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DeviceLifeCycleSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DeviceMaintenance;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DeviceRuleCount;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DeviceUsage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.FaultClassSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.FaultHighestProblemSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.InsDeviceLifeCycleInfo;
import com.prirarix.pctool.plugins.inspect.service.ProblemItemAndCheckedItemDescSheets;
import com.prirarix.pctool.plugins.inspect.util.CustomerTOCUtils;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton built by the Eclipse e4 injector. Its two DAO fields are injected, so instance
 * methods that use them need the injected instance, while the static helpers work on their own.
 */
@Creatable
@Singleton
public class TotalReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TotalReportService.class);

    /**
     * Captures the CPU percentage after "five seconds:" in show cpu output, ignoring case and
     * spaces around the colon. For "CPU utilization in five seconds: 12.5%" group 1 is "12.5%". An
     * integer such as "7%" also matches because the fraction part is optional.
     */
    private static final Pattern PATTERN_CPU_5S =
            Pattern.compile("five seconds\\s*:\\s*(\\d+\\.?(?:\\d+)?%)",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Same number form for the one-minute figure; group 1 keeps the percent sign, so "one
     * minute:3%" yields "3%".
     */
    private static final Pattern PATTERN_CPU_1M =
            Pattern.compile("one minute\\s*:\\s*(\\d+\\.?(?:\\d+)?%)", Pattern.CASE_INSENSITIVE);
    /**
     * Five-minute figure; its literal differs from PATTERN_CPU_5S, so the "five seconds" text
     * cannot match here.
     */
    private static final Pattern PATTERN_CPU_5M =
            Pattern.compile("five minutes\\s*:\\s*(\\d+\\.?(?:\\d+)?%)",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Primary memory pattern, reading the value after "Used Rate:"; for "Used Rate : 63%" group 1
     * is "63%".
     */
    private static final Pattern PATTERN_MEM_RATE =
            Pattern.compile("Used Rate\\s*:\\s*(\\d+\\.?(?:\\d+)?%)", Pattern.CASE_INSENSITIVE);
    /**
     * Fallback memory pattern with the value before the label, so " 45.2% used rate" gives
     * "45.2%". getDeviceUsage tries it only when PATTERN_MEM_RATE finds nothing.
     */
    private static final Pattern PATTERN_MEM_RATE_2 = Pattern
            .compile("\\s*(\\d+\\.?(?:\\d+)?%)\\s*used rate", Pattern.CASE_INSENSITIVE);

    /**
     * Parameter name bound to the #bundleId# placeholder in the SQL text of generateReport; the
     * key and the placeholder must stay identical for the queries to get their argument.
     */
    private static final String STR_BUNDLE_ID = "bundleId";

    /**
     * 判断目录生成方式是否直接生成，否-通过生成函数生成。
     */
    public static final boolean IS_ACCURATE_TOC =
            Boolean.getBoolean("rssp.inspect.report.accurate-toc");

    /**
     * Fault-type order used by the summaries. A type's position becomes its rank in RANK_MAP, so
     * inspect_hardware_warning ranks 0, "EOX" 12 and inspect_compatibility_check 13.
     * buildFaultClassSummaryList walks this list, so a fault type not in it gets no section in the
     * class summary list.
     */
    static final List<String> RANK = Arrays.asList( //
            InspectNLSMessage.inspect_hardware_warning, InspectNLSMessage.inspect_hardware_warning_vulnerability,
            InspectNLSMessage.inspect_software_warning_vulnerability, InspectNLSMessage.inspect_resource_utilization, InspectNLSMessage.inspect_hardware_operational_status,
            InspectNLSMessage.inspect_software_running_status, InspectNLSMessage.inspect_reliability_inspection, InspectNLSMessage.inspect_configuration_check,
            InspectNLSMessage.inspect_environment_check, InspectNLSMessage.inspect_security_compliance, InspectNLSMessage.inspect_product_limitation,
            InspectNLSMessage.inspect_network_health, "EOX", InspectNLSMessage.inspect_compatibility_check);

    /**
     * Maps a fault type to its position in RANK. Comparators fall back to Integer.MAX_VALUE on a
     * miss, which puts unknown types after every known one.
     */
    public static final Map<String, Integer> RANK_MAP;

    /**
     * Maps fault-level text to a sort weight, from inspect_highest at 0 to inspect_minimum at 3;
     * used to order fault classes inside a section.
     */
    public static final Map<String, Integer> LEVEL_SORT_MAP;

    /**
     * Maps result-type text to a weight, issues 0 and risks 1. It is compared with
     * CmdFeatureResult.getResultText output so issues are listed before risks.
     */
    public static final Map<String, Integer> CLASS_SORT_MAP;

    /**
     * Log message for a rule-result.bin that does not exist; it is logged with the path as its
     * argument, and MSG_READ_RULE_BIN_FAILED below covers every other read failure.
     */
    private static final String MSG_NO_EXISTS_FILE = InspectNLSMessage.inspect_file_not_found_chinese_comma;

    private static final String MSG_READ_RULE_BIN_FAILED = InspectNLSMessage.inspect_read_rule_result_bin_failed;

    static {
        // 按"故障类问题汇总"排序
        Map<String, Integer> map = new HashMap<>(RANK.size());
        // The rank follows list order; if two entries had equal text, the later index would
        // overwrite the earlier one. Every weight in these maps, and the MAX_VALUE fallback, is
        // between 0 and Integer.MAX_VALUE, so the comparators' subtraction of two weights cannot
        // overflow.
        for (int i = 0; i < RANK.size(); i++) {
            map.put(RANK.get(i), i);
        }
        // Wrapped as unmodifiable because the maps are public and shared by every caller.
        RANK_MAP = Collections.unmodifiableMap(map);

        Map<String, Integer> classSortMap = new HashMap<>(2);
        classSortMap.put(InspectNLSMessage.inspect_issue, 0); // 异常优先排序
        classSortMap.put(InspectNLSMessage.inspect_risk, 1);
        CLASS_SORT_MAP = Collections.unmodifiableMap(classSortMap);

        Map<String, Integer> levelSortMap = new HashMap<>(4);
        levelSortMap.put(InspectNLSMessage.inspect_highest, 0);
        levelSortMap.put(InspectNLSMessage.inspect_medium, 1);
        levelSortMap.put(InspectNLSMessage.inspect_minor, 2);
        levelSortMap.put(InspectNLSMessage.inspect_minimum, 3);
        LEVEL_SORT_MAP = Collections.unmodifiableMap(levelSortMap);
    }

    /**
     * Loads the package record in generateReport; the result DAO below supplies the SQL manager
     * that runs the raw queries against INSPECT_TASK_RESULT.
     */
    @Inject
    private TaskPackageHistoryDao taskPackageHistoryDao;

    @Inject
    private TaskResultDao taskResultDao;

    // 总报告
    public void generateReport(String bundleId,
                               Map<String, List<CachedFeatureResult>> ruleResultMap, String outputWordFile,
                               TaskPackageHistory taskPackage, List<TaskResult> taskResults) throws IOException {
        // 查询基本信息
        final TaskPackageHistory bundle = taskPackageHistoryDao.getById(bundleId);
        // The report date is the package's creation time converted in the system time zone, not
        // the current time, so generating the report again keeps the same date.
        final Date createTime = bundle.getCreateTime();
        final LocalDateTime now = LocalDateTime.ofInstant(createTime.toInstant(), ZoneId.systemDefault());

        final Customer customer = new Customer(bundle.getCustomerName());
        // Year, month and day are passed separately to the template's date fields.
        final DateMark dateMark = new DateMark(now.getYear(), now.getMonthValue(), now.getDayOfMonth());

        // Maps task id to device name for completed tasks. If a task id appeared twice, the merge
        // function keeps the first name instead of throwing IllegalStateException. The next
        // queries repeat the same completed-task filter, so devices, rule counts, usage rows and
        // task ids come from one set of tasks. The normal count is derived in SQL as all items
        // minus problems, risks and items to be confirmed, for example 50 - 3 - 2 - 1 = 44.
        final Map<String, String> deviceNameMap = taskResultDao.getSQLManager().execute("SELECT task_id, device_name FROM " +
                        "INSPECT_TASK_RESULT WHERE task_package_id=#bundleId# AND task_end_state = '" + BaseTask.State.COMPLETED + "' ", TaskResult.class,
                Collections.singletonMap(STR_BUNDLE_ID, bundleId)).stream()
                .collect(Collectors.toMap(TaskResult::getTaskId, TaskResult::getDeviceName, (a, b) -> a));

        // 该巡检包下设备的基本信息
        final List<DeviceMaintenance> deviceMaintenances = taskResultDao.getSQLManager().execute(
                "SELECT device_name as name, device_model as model, software_version, serial_number FROM INSPECT_TASK_RESULT" +
                        " WHERE task_package_id=#bundleId# AND task_end_state = '" + BaseTask.State.COMPLETED + "' ",
                DeviceMaintenance.class, Collections.singletonMap(STR_BUNDLE_ID, bundleId));

        // 维保状态
        final DeviceLifeCycleSummary lifeCycleSummary = buildMaintenanceStatus(deviceMaintenances);

        // 该巡检包下设备的巡检规则个数
        final List<DeviceRuleCount> deviceRuleCounts = taskResultDao
                .getSQLManager().execute(
                        "SELECT device_name, RULE_RESULT_PROBLEM_ITEMS_COUNT as problems, RULE_RESULT_RISK_ITEMS_COUNT as " +
                                "risks, (RULE_RESULT_ALL_ITEMS_COUNT - RULE_RESULT_PROBLEM_ITEMS_COUNT - RULE_RESULT_RISK_ITEMS_COUNT - RULE_RESULT_TO_BE_COMFIRED_ITEMS_COUNT) as normals, " +
                        "RULE_RESULT_SCORE as score FROM INSPECT_TASK_RESULT WHERE task_package_id = #bundleId# AND task_end_state = '" + BaseTask.State.COMPLETED + "'",
                        DeviceRuleCount.class, Collections.singletonMap(STR_BUNDLE_ID, bundleId));

        // 巡检包下任务ID列表
        List<String> taskIds = taskResultDao.getSQLManager().execute("SELECT task_id FROM INSPECT_TASK_RESULT WHERE " +
                        "task_package_id=#bundleId# AND task_end_state = '" + BaseTask.State.COMPLETED + "' ",
                String.class, Collections.singletonMap(STR_BUNDLE_ID, bundleId));

        // 该巡检包下设备的cpu和内存使用率情况
        List<DeviceUsage> deviceUsages = listDeviceUsage(bundleId, taskIds);

        // A caller may pass pre-loaded results; only when the map is null or empty are they read
        // from disk, with fresh text and normal-result caches for this one call. Tasks whose file
        // is missing or yields nothing are left out, so the level summary's device count can be
        // lower than the number of completed tasks.
        if (CollUtil.isEmpty(ruleResultMap)) {
            Map<String, String> cache = new HashMap<>(256);
            Map<String, CachedFeatureResult> resultCache = new HashMap<>(256);
            ruleResultMap = getRuleResultMap(bundleId, taskIds, cache, resultCache);
        }

        // 巡检结果分级数据
        final DeviceFaultLevelSummary faultLevelSummary = buildFaultLevelSummary(ruleResultMap);

        // 巡检结果分级图表
        ChartMultiSeriesRenderData faultLevelSummaryChart = buildFaultSummaryChart(faultLevelSummary);

        // 故障类分级结果
        List<Pair<String, Integer>> faultClassSummaries = buildFaultClassSummary(ruleResultMap);

        // 故障类问题汇总文字
        String faultClassSummaryText = buildFaultClassSummaryText(faultClassSummaries);

        // 故障类问题汇总图表
        ChartMultiSeriesRenderData faultClassSummaryChart = buildFaultClassSummaryChart(faultClassSummaries);

        // 设备中高风险问题汇总
        List<FaultHighestProblemSummary> faultHighestProblemSummaries = buildFaultHighestProblemSummary(ruleResultMap);

        // 故障类问题汇总列表
        List<FaultClassSummary> faultClassSummaryList = buildFaultClassSummaryList(deviceNameMap, ruleResultMap);

        //高风险配置检查
        final Map<String, Object> map = new HashMap<>();
        // Puts criticalConfigCheckList, configCommandCheckList and their Mark flags into the same
        // map that later receives the other keys. It reads the caller's taskResults rather than
        // the queried task ids, so the two inputs decide different parts of the report.
        getCmsFeatureResult(taskPackage, taskResults, map);

        // 巡检规则异常检查单
        List<CheckIndexException> checkIndexExceptionList = buildCheckIndexException(taskPackage, taskResults);

        // syslog日志异常检查单
        List<CheckSyslogSummary> checkSyslogSummaryList = this.checkSyslogReportList(taskPackage, taskResults);

        // 保留目录占位符，由生成函数生成目录
        if (!IS_ACCURATE_TOC) {
            // With generated contents, the literal placeholder is rendered back into the document,
            // so CustomerTOCUtils can find the "toc" tag in the temporary file and build the
            // contents there.
            map.put("toc", "{{toc}}");
        }

        // Running section number for the optional trailing lists. It starts at 6, and each
        // non-empty list takes the current value and advances it. With both lists present, the
        // device check list gets 6, the syslog list 7 and endLevel 8. With only the syslog list,
        // that list gets 6 and endLevel is 7. With neither, endLevel stays 6.
        int index = 6;
        // The two flags are complements, so the template shows either the empty-state text or the
        // detailed section for abnormal results.
        map.put("showC3Empty", faultLevelSummary.getAbnormal() <= 0);
        map.put("showC3", faultLevelSummary.getAbnormal() > 0);
        map.put("showC3_3", CollUtil.isNotEmpty(faultHighestProblemSummaries));
        map.put("showC4Empty", CollUtil.isEmpty(faultClassSummaryList));
        map.put("customer", customer);
        map.put("now", dateMark);
        map.put("deviceLifeCycleSummary", lifeCycleSummary);
        map.put("deviceBaseInfoList", deviceMaintenances);
        map.put("deviceRuleCountInfoList", deviceRuleCounts);
        map.put("deviceCpuMemoryUsageInfoList", deviceUsages);
        map.put("faultLevelSummary", faultLevelSummary);
        map.put("faultLevelSummaryChart", faultLevelSummaryChart);
        map.put("faultClassSummary", faultClassSummaryText);
        map.put("faultClassSummaryChart", faultClassSummaryChart);
        map.put("faultHighestProblemList", faultHighestProblemSummaries);
        map.put("faultClassSummaryList", faultClassSummaryList);
        // The configuration chapter sits one level deeper when the highest-fault table exists: 4
        // instead of 3.
        map.put("configTitleLevel", CollUtil.isNotEmpty(faultHighestProblemSummaries) ? 4 : 3);

        // Both the flag and the list are put even when the list is empty, so the template can test
        // the flag while the list key stays defined.
        map.put("deviceCheckListMark", !CollUtil.isEmpty(checkIndexExceptionList));
        map.put("deviceCheckList", checkIndexExceptionList);
        if (!CollUtil.isEmpty(checkIndexExceptionList)) {
            for (CheckIndexException checkIndexException : checkIndexExceptionList) {
                // Every item carries the same number as its list, so rows rendered inside the
                // template loop can refer to their section.
                checkIndexException.setDeviceCheckListLevel(index);
            }
            // The post-increment stores the current number and moves on for the next optional
            // list.
            map.put("deviceCheckListLevel", index++);
        }

        // Same flag-and-list pattern as the device check list; a section number is assigned only
        // when the syslog list has rows.
        map.put("checkSyslogSummaryListMark", !CollUtil.isEmpty(checkSyslogSummaryList));
        map.put("checkSyslogSummaryList", checkSyslogSummaryList);
        if (!CollUtil.isEmpty(checkSyslogSummaryList)) {
            for (CheckSyslogSummary checkSyslogSummary : checkSyslogSummaryList) {
                checkSyslogSummary.setCheckSyslogSummaryListLevel(index);
            }
            map.put("checkSyslogSummaryListLevel", index++);
        }

        // One past the last number used, for the template sections that follow the optional lists.
        map.put("endLevel", index);

        // Rendering comes last, after every key is in the map; a key added after this call would
        // not reach the document.
        buildReport(outputWordFile, map);

    }

    /**
     * 当前不提供生命周期信息，始终返回空映射。
     */
    public static Map<String, InsDeviceLifeCycleInfo> getLifeCycleInfo(Collection<String> models) {
        // Because of this, buildMaintenanceStatus finds no entry for any model and marks every
        // device "GA" with "--" as its end-of-service text.
        return Collections.emptyMap();
    }

    /**
     * Reads a bundled BSON list of lifecycle records and keeps those matching the requested
     * models. A leading "RG-" or "rg-" is dropped from each requested model first. A record
     * matches when its model or its tl9000Model equals a request, ignoring case. Any failure while
     * reading or matching is logged, and the empty map is returned.
     */
    private static Map<String, InsDeviceLifeCycleInfo> getLifeCycleInfoFormLocal(
            Collection<String> models) {
        Map<
                String,
                InsDeviceLifeCycleInfo> lifeCycleInfoMap = Collections.emptyMap();
        try (InputStream is =
                     TotalReportService.class.getResourceAsStream("/inspect-report/device" +
                             "-lifecycle_20240513.bson")) { // 内置的库
            List<InsDeviceLifeCycleInfo> list = BsonUtils.readFormStream(is,
                    new TypeReference<List<InsDeviceLifeCycleInfo>>() {
                    });
            //开始匹配
            models = models.stream().map(it -> {
                if (it.startsWith("RG-") || it.startsWith("rg-")) {
                    return it.substring(3);
                }
                return it;
            }).collect(Collectors.toSet());
            // The copy is needed because a lambda can capture only an effectively final variable,
            // and models was reassigned above.
            Collection<String> finalModels = models;
            list = list.stream().filter(it -> {
                for (String model : finalModels) {
                    // Null names compare as the empty string, so a record lacking one of its two
                    // model names can still match by the other.
                    String m = ObjectUtil.defaultIfNull(it.getModel(), "");
                    if (m.equalsIgnoreCase(model)) {
                        return true;
                    }
                    m = ObjectUtil.defaultIfNull(it.getTl9000Model(), "");
                    if (m.equalsIgnoreCase(model)) {
                        return true;
                    }
                }
                return false;
            }).collect(Collectors.toList());

            // Each kept record is stored under both of its names, so a lookup by either name finds
            // it; when two records share a name, the later one wins.
            lifeCycleInfoMap = new HashMap<>();
            for (InsDeviceLifeCycleInfo insDeviceLifeCycleInfo : list) {
                lifeCycleInfoMap.put(insDeviceLifeCycleInfo.getModel(),
                        insDeviceLifeCycleInfo);
                lifeCycleInfoMap.put(insDeviceLifeCycleInfo.getTl9000Model(),
                        insDeviceLifeCycleInfo);
            }
        } catch (Exception e) {
            LOGGER.error(InspectNLSMessage.inspect_maintenance_info_query_failed_retry, e);
        }

        return lifeCycleInfoMap;
    }

    // 维保状态
    private DeviceLifeCycleSummary buildMaintenanceStatus(
            List<DeviceMaintenance> deviceMaintenances) {
        // Collects the distinct models for the lifecycle lookup, so several devices of one model
        // need one lookup entry.
        Set<String> models = deviceMaintenances //
                .stream() //
                .map(DeviceMaintenance::getModel) //
                .collect(Collectors.toSet());
        Map<String, InsDeviceLifeCycleInfo> lifeCycleInfoMap = getLifeCycleInfo(models);
        for (DeviceMaintenance deviceMaintenance : deviceMaintenances) {
            String model = deviceMaintenance.getModel();
            // 兼容rg-开头的需求
            if (model.startsWith("RG-") || model.startsWith("rg-")) {
                model = model.substring(3);
            }
            // Without an entry, a device gets "GA" and "--" text and no Date values, so it cannot
            // count toward endOfService or endOfMarketing below.
            InsDeviceLifeCycleInfo info = lifeCycleInfoMap.get(model);
            if (info == null) {
                deviceMaintenance.setLifeCycleStatus("GA");
                deviceMaintenance.setEosDateText("--");
                continue;
            }
            // Status text is mapped to codes: inspect_service_stopped becomes "EOS",
            // inspect_discontinued becomes "EOM", and anything else becomes "GA".
            if (InspectNLSMessage.inspect_service_stopped.equals(info.getStatus())) {
                deviceMaintenance.setLifeCycleStatus("EOS"); // 停止服务
            } else if (InspectNLSMessage.inspect_discontinued.equals(info.getStatus())) {
                deviceMaintenance.setLifeCycleStatus("EOM"); // 停产
            } else {
                deviceMaintenance.setLifeCycleStatus("GA"); // 正常销售
            }
            // The Date objects are kept alongside the text because the counting loop below
            // compares them with the current time.
            java.sql.Date eosDate = info.getEosDate();
            if (eosDate != null) {
                deviceMaintenance.setEosDate(eosDate);
                deviceMaintenance.setEosDateText(eosDate.toString());
            } else {
                deviceMaintenance.setEosDateText("--");
            }
            java.sql.Date eomDate = info.getEomDate();
            if (eomDate != null) {
                deviceMaintenance.setEomDate(eomDate);
            }
        }

        // Serial numbers are de-duplicated before the warranty lookup. The returned map is read by
        // serial number, and each value holds warrantyType and warrantyEndDate.
        Set<String> sns = deviceMaintenances.stream() //
                .map(DeviceMaintenance::getSerialNumber)//
                .collect(Collectors.toSet());

        final Map<String, Map<String, String>> deviceSN =
                ProblemItemAndCheckedItemDescSheets.getMaintainInfoByDeviceSN(sns);
        // Today comes from the system clock here, unlike the report date, which comes from the
        // package creation time.
        java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
        final DeviceLifeCycleSummary summary = new DeviceLifeCycleSummary();
        int inInsurance = 0;
        int outOfWarranty = 0;
        int endOfMarketing = 0;
        int endOfService = 0;

        for (DeviceMaintenance maintenance : deviceMaintenances) {
            String serialNumber = maintenance.getSerialNumber();
            Map<String, String> map = deviceSN.get(serialNumber);
            // A device without warranty data shows "--" for both fields and counts in neither
            // warranty bucket.
            if (map == null || map.isEmpty()) {
                maintenance.setOowStatus("--");
                maintenance.setOowDate("--");
            } else {
                maintenance.setOowStatus(map.getOrDefault("warrantyType", "--"));
                maintenance.setOowDate(map.getOrDefault("warrantyEndDate", "--"));
            }
            // Only the two named status texts are counted; any other warranty type leaves both
            // counters unchanged.
            if (InspectNLSMessage.inspect_under_maintenance.equals(maintenance.getOowStatus())) {
                inInsurance++;
            } else if (InspectNLSMessage.inspect_out_of_warranty.equals(maintenance.getOowStatus())) {
                outOfWarranty++;
            }

            // The else-if puts a device that is past both dates into endOfService only. If its EOS
            // and EOM dates are both in the past, it adds 1 to endOfService and 0 to
            // endOfMarketing.
            if (maintenance.getEosDate() != null && now.after(maintenance.getEosDate())) {
                endOfService++;
            } else if (maintenance.getEomDate() != null && now.after(maintenance.getEomDate())) {
                endOfMarketing++;
            }

        }
        // Percentages use the device count as the denominator and two decimals in the default
        // locale, so 3 in warranty out of 8 devices gives "37.50". A zero counter leaves its field
        // unset, which also means an empty device list never divides by zero.
        summary.setTotal(deviceMaintenances.size());
        if (inInsurance != 0) {
            summary.setInInsurance(String.format("%.2f", inInsurance * 100.0 / summary.getTotal()));
        }
        if (outOfWarranty != 0) {
            summary.setOutOfWarranty(String.format("%.2f", outOfWarranty * 100.0 / summary.getTotal()));
        }
        if (endOfMarketing != 0) {
            summary.setEndOfMarketing(String.format("%.2f", endOfMarketing * 100.0 / summary.getTotal()));
        }
        if (endOfService != 0) {
            summary.setEndOfService(String.format("%.2f", endOfService * 100.0 / summary.getTotal()));
        }

        return summary;
    }

    /**
     * Builds the path <taskPackagesDir>/<bundleId>/tasks/<taskId>/rule-result.bin and delegates
     * parsing. The two cache maps are passed through unchanged, so the caller decides how long
     * they live and which tasks share them.
     */
    private static List<CachedFeatureResult> getRuleResult(String bundleId,
                                                           String taskId, Map<String, String> cacheMap, Map<String, CachedFeatureResult> normalResultCacheMap) {
        Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getPath(),
                bundleId, "tasks", taskId, "rule-result.bin");
        return getFeatureResults(path, cacheMap, normalResultCacheMap);
    }

    /**
     * Parses a rule-result file line by line. Each non-blank line is one JSON CmdFeatureResult,
     * read through InvertByteInputStream and decoded as UTF-8. A missing file, or any exception
     * while reading or mapping, is logged and returns an empty list, which discards results
     * already read from that file.
     */
    private static List<CachedFeatureResult> getFeatureResults(Path path, Map<String, String> cacheMap,
                                                               Map<String, CachedFeatureResult> normalResultCacheMap) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new BufferedInputStream(new InvertByteInputStream(Files.newInputStream(path))),
                StandardCharsets.UTF_8))) {
            String line;
            List<CachedFeatureResult> results = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                CmdFeatureResult source = JsonUtils
                        .toBean(line, CmdFeatureResult.class);
                // 结果为 0、3、4 的项去掉描述与建议后，按功能项共用同一缓存对象
                if (source.getResult() != 0 && source.getResult() != 3 && source.getResult() != 4) {
                    // Result codes other than 0, 3 and 4 get their own object per line with
                    // description and suggestion kept, since the fault summaries read those texts
                    // from these results.
                    CachedFeatureResult target = new CachedFeatureResult(cacheMap);
                    BeanUtil.copyProperties(source, target);
                    results.add(target);
                    continue;
                }
                // The texts are cleared before the copy, so the shared object holds neither.
                // computeIfAbsent builds the object from the first line seen for a feature id.
                // Later lines and tasks with that id reuse it with the first line's other fields,
                // including its result code. Changing one of these objects changes it for every
                // task that holds it.
                source.setSuggestion(null);
                source.setDescription(null);
                CachedFeatureResult result = normalResultCacheMap.computeIfAbsent(source.getFeatureId(), k -> {
                    CachedFeatureResult target = new CachedFeatureResult(cacheMap);
                    BeanUtil.copyProperties(source, target);
                    return target;
                });
                results.add(result);
            }
            return results;
        } catch (NoSuchFileException exp) {
            LOGGER.error(MSG_NO_EXISTS_FILE, path);
        } catch (Exception exp) {
            LOGGER.error(MSG_READ_RULE_BIN_FAILED, path, exp);
        }
        return Collections.emptyList();
    }

    // 根据长度，截取文本
    public static String maxLength(String string, int length) {
        // Rejects a non-positive length with hutool's IllegalArgumentException before the null
        // check, so maxLength(null, 0) still throws. Strings within the limit are returned
        // unchanged. Longer ones are cut to length characters and followed by a fixed message
        // text, so ("abcdef", 4) starts with "abcd".
        Assert.isTrue(length > 0);
        if (string == null) {
            return null;
        }
        return string.length() <= length ? string
                : string.substring(0, length) + InspectNLSMessage.inspect_device_lifecycle;
    }

    /**
     * 强制使用MD5效验
     *
     * @param texts 合并基数组
     * @return 效验码
     */
    public static String compileMd5(String... texts) {
        // Feeds all texts into one MD5 digest in order, so ("a", "b") and ("ab") give the same
        // hash, and null is hashed as the four characters "null". The digest is rendered as
        // unsigned hexadecimal without leading zeros, so the result can be shorter than 32
        // characters. Any exception is logged and returns null.
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            char[] buff = new char[1024];
            for (String text : texts) {
                text = text == null ? "null" : text;
                StringReader reader = new StringReader(text);
                int len;
                while ((len = reader.read(buff)) != -1) {
                    instance.update(new String(buff, 0, len).getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] digest = instance.digest();
            return new BigInteger(1, digest)
                    .toString(16);
        } catch (Exception e) {
            LOGGER.error("compileMd5", e);
            return null;
        }
    }

    /**
     * Produces one section per fault type present, in RANK order, numbering them 1, 2 and so on in
     * h1. Inside a type, each fault class is one combination of level and feature name. Its rows
     * merge results whose fault type, description and suggestion are identical, and list the
     * merged devices' names joined by ",\n".
     */
    private List<FaultClassSummary> buildFaultClassSummaryList(Map<String, String> deviceNameMap, Map<String, List<CachedFeatureResult>> ruleResultMap) {
        Map<String, Map<String, List<Pair<String, CachedFeatureResult>>>> rootMap = buildFaultClassSummaryListRootMap(ruleResultMap);
        List<FaultClassSummary> faultClassSummaryList = new ArrayList<>();

        int h = 0;
        for (String s : RANK) {
            Map<String, List<Pair<String, CachedFeatureResult>>> faultMap
                    = rootMap.get(s);
            if (faultMap == null) {
                continue;
            }
            FaultClassSummary summary = new FaultClassSummary();
            List<FaultClassSummary.FaultClass> faultClassList = new ArrayList<>();
            for (Map.Entry<String, List<Pair<String, CachedFeatureResult>>> faultClassMap : faultMap.entrySet()) {
                String faultClassMapKey = faultClassMap.getKey();
                List<Pair<String, CachedFeatureResult>> pairs = faultClassMap.getValue();
                // 准备数据
                FaultClassSummary.FaultClass faultClass = new FaultClassSummary.FaultClass();
                // The key was built as fault level followed by feature name, so splitting at index
                // 2 relies on the level text being exactly two characters long.
                faultClass.setFaultLevel(faultClassMapKey.substring(0, 2));
                faultClass.setFeatureName(faultClassMapKey.substring(2));
                List<FaultClassSummary.Device> devices = new ArrayList<>();

                // 按故障类型、描述、建议分组
                Map<String, List<Pair<String, CachedFeatureResult>>> groupMap = new HashMap<>();

                for (Pair<String, CachedFeatureResult> pair : pairs) {
                    CachedFeatureResult featureResult = pair.getValue();
                    // The hash of type, description and suggestion is the grouping key, so two
                    // results that differ only in their task fall into one row.
                    String repeatTestKey = compileMd5(featureResult.getFaultType(), "#", featureResult.getDescription(),
                            "#", featureResult.getSuggestion());
                    groupMap.computeIfAbsent(repeatTestKey, key -> new ArrayList<>()).add(pair);
                }

                for (Map.Entry<String, List<Pair<String, CachedFeatureResult>>> entry : groupMap.entrySet()) {
                    List<Pair<String, CachedFeatureResult>> value = entry.getValue();
                    // Each group holds at least one pair, because computeIfAbsent creates a list
                    // only right before adding to it, so the orElseThrow is not reached. The first
                    // pair supplies description, suggestion and result text for the whole row.
                    Pair<String, CachedFeatureResult> pair = value.stream().findFirst().orElseThrow(NullPointerException::new);
                    CachedFeatureResult featureResult = pair.getValue();
                    FaultClassSummary.Device device = new FaultClassSummary.Device();
                    // A task id with no entry in deviceNameMap contributes an empty string to the
                    // joined names.
                    device.setDeviceName(value.stream().map(it -> deviceNameMap.getOrDefault(it.getKey(), "")).collect(Collectors.joining(",\n")));
                    device.setSuggestion(featureResult.getSuggestion());
                    device.setDescription(featureResult.getDescription());
                    device.setResultType(CmdFeatureResult.getResultText(featureResult.getResult()));
                    devices.add(device);
                }

                // Issues sort before risks by their result text. Other texts share
                // Integer.MAX_VALUE and keep their HashMap order, because List.sort is stable.
                devices.sort((a, b) -> {
                    Integer aResult = CLASS_SORT_MAP.getOrDefault(a.getResultType(), Integer.MAX_VALUE);
                    Integer bResult = CLASS_SORT_MAP.getOrDefault(b.getResultType(), Integer.MAX_VALUE);
                    return aResult - bResult;
                });
                faultClass.setFaultClassSummaryDeviceList(devices);
                faultClassList.add(faultClass);
            }

            // Orders fault classes from inspect_highest to inspect_minimum, with unknown levels
            // last.
            faultClassList.sort((a, b) -> {
                Integer aResult = LEVEL_SORT_MAP.getOrDefault(a.getFaultLevel(), Integer.MAX_VALUE);
                Integer bResult = LEVEL_SORT_MAP.getOrDefault(b.getFaultLevel(), Integer.MAX_VALUE);
                return aResult - bResult;
            });

            summary.setTitle(s);
            summary.setDescription(ReportV2Constants.FAULT_CLASS_DESCRIPTION_MAP.get(s));
            // h counts only the types present, so section numbers have no gaps when RANK entries
            // are skipped.
            h++;
            summary.setH1(Integer.toString(h));
            summary.setFaultClassList(faultClassList);
            // One-element arrays serve as counters the lambdas can change. h2 restarts at 1 in
            // each section, and row indexes restart at 1 in each fault class; for example, the
            // second class of section "2" gets h1 "2" and h2 "2".
            final int[] fih = {0};
            faultClassList.forEach(it -> {
                it.setH1(summary.getH1());
                it.setH2(++fih[0] + "");
                final int[] idx = {0};
                it.getFaultClassSummaryDeviceList().forEach(item -> {
                    item.setIndex(++idx[0]);
                });
            });
            faultClassSummaryList.add(summary);
        }

        return faultClassSummaryList;
    }

    /**
     * Lists rule results with result code 4 from each task's rule-result.bin as exception-check
     * rows, numbered from 1 in reading order across tasks. A deducted score of 0 is shown as the
     * inspect_no_deduction_on_inspection_failure text. A missing or unreadable file is logged and
     * skipped. An Error, such as running out of memory on a large file, shows a dialog and is
     * rethrown, which stops the report.
     */
    @SuppressWarnings("squid:S134")
    private List<CheckIndexException> buildCheckIndexException(TaskPackageHistory taskPackage, List<TaskResult> taskResults) {
        List<CheckIndexException> checkIndexExceptionList = new ArrayList<>();
        int index = 0;
        List<DeviceExceptionSummary> deviceExceptionSummaryDataContainer = new ArrayList<>();
        for (TaskResult taskResult : taskResults) {
            Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
                    taskPackage.getId(), "tasks", taskResult.getTaskId(), "rule-result.bin");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new InvertByteInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    CmdFeatureResult featureResult = JsonUtils.toBean(line, CmdFeatureResult.class);

                    if (featureResult.getResult() != 4) {
                        continue;
                    }

                    List<DeviceExceptionSummary> deviceExceptionSummaryList = new ArrayList<>();
                    DeviceExceptionSummary ps = new DeviceExceptionSummary();
                    ps.setRuleId(featureResult.getRuleId());
                    ps.setErrorMessage(featureResult.getDescription());
                    ps.setDescription(InspectUtils.getFeatureName(featureResult));

                    String value = String.valueOf(featureResult.getDeductedScore());
                    ps.setSignalDeckPoint(Objects.equals(value, "0") ? InspectNLSMessage.inspect_no_deduction_on_inspection_failure : value);
                    ps.setExplain(featureResult.getSuggestion());

                    ps.setDeviceIp(taskResult.getDeviceIp());
                    ps.setDeviceName(taskResult.getDeviceName());
                    ps.setFaultLevel(featureResult.getFaultLevel());
                    // Commands not collected for the rule are joined with "、" when there are any.
                    Set<String> unCollectCommands = featureResult.getUnCollectCommands();
                    if (CollUtil.isNotEmpty(unCollectCommands)) {
                        ps.setDeviceCmd(String.join("、", unCollectCommands));
                    }

                    deviceExceptionSummaryList.add(ps);
                    Map<String, List<DeviceExceptionSummary>> listMap = deviceExceptionSummaryList.stream().collect(Collectors.groupingBy(DeviceExceptionSummary::getRuleId));
                    listMap.forEach((key, deviceExceptionSummaries) -> {
                        DeviceExceptionSummary deviceExceptionSummary = deviceExceptionSummaries.get(0);
                        String values = String.valueOf(deviceExceptionSummaries.size());
                        deviceExceptionSummary.setDeviceNum(values);
                        deviceExceptionSummary.setDevice(deviceExceptionSummary.addDevice(deviceExceptionSummaries));
                        deviceExceptionSummaryDataContainer.add(deviceExceptionSummary);
                    });

                }
            } catch (NoSuchFileException exp) {
                LOGGER.error(MSG_NO_EXISTS_FILE, path);
            } catch (Exception exp) {
                LOGGER.error(MSG_READ_RULE_BIN_FAILED, path, exp);
            } catch (Error exp) {
                LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed_package_task,
                        taskPackage.getId(), taskResult.getTaskId(), exp);
                CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_data_too_large_to_read, "error");
                throw exp;
            }
        }
        for (DeviceExceptionSummary result : deviceExceptionSummaryDataContainer) {
            CheckIndexException summary = new CheckIndexException();
            index++;
            summary.setDeviceCheckLevel(index);
            summary.setDescription(result.getDescription());
            summary.setExplain(result.getExplain());
            summary.setFaultLevel(result.getFaultLevel());
            summary.setErrorMessage(result.getErrorMessage());

            String value = String.valueOf(result.getSignalDeckPoint());
            summary.setDeckPoint(Objects.equals(value, "0") ? InspectNLSMessage.inspect_no_deduction_on_inspection_failure : value);

            summary.setDevice(result.getDevice());
            checkIndexExceptionList.add(summary);
        }
        return checkIndexExceptionList;
    }

    /**
     * Turns syslog keyword hits from every task into one summary per keyword match. Each
     * KeywordInfo on any rule line is copied into a KeywordInfoVo labelled "name(IP:ip)", with the
     * unknown text in place of a blank IP. The hit also gets the rule's log filter time when both
     * value and unit are set. Hits are then grouped by keywordMatch, and each group becomes a
     * numbered CheckSyslogSummary with filled-in reason and advice text and a per-device
     * breakdown.
     */
    public List<CheckSyslogSummary> checkSyslogReportList(TaskPackageHistory taskPackage, List<TaskResult> taskResults) {
        List<KeywordInfoVo> keywordInfoVoList = new ArrayList<>();
        List<CheckSyslogSummary> checkSyslogSummaryList = new ArrayList<>();

        for (TaskResult taskResult : taskResults) {
            Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
                    taskPackage.getId(), "tasks", taskResult.getTaskId(), "rule-result.bin");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new InvertByteInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    CmdFeatureResult featureResult = JsonUtils
                            .toBean(line, CmdFeatureResult.class);
                    // Any rule line may carry keyword hits, whatever its result; lines without
                    // hits add nothing.
                    List<CmdFeatureResult.KeywordInfo> keywordInfoList = featureResult.getKeywordInfoList();
                    if (CollUtil.isNotEmpty(keywordInfoList)) {
                        List<KeywordInfoVo> keywordInfoVos = keywordInfoList.stream().map(k -> {
                            KeywordInfoVo keywordInfoVo = new KeywordInfoVo();
                            BeanUtil.copyProperties(k, keywordInfoVo);
                            String ip = StringUtils.isNotBlank(taskResult.getDeviceIp()) ? taskResult.getDeviceIp() : InspectNLSMessage.inspect_unknown_exclamation;
                            keywordInfoVo.setDevice(taskResult.getDeviceName() + "(IP:" + ip + ")");
                            if (StringUtils.isNotBlank(featureResult.getLogFilterTimeVal())
                                    && StringUtils.isNotBlank(featureResult.getLogFilterTimeUnit())) {
                                keywordInfoVo.initLogFilterTime(featureResult.getLogFilterTimeVal(), featureResult.getLogFilterTimeUnit());
                            }

                            return keywordInfoVo;
                        }).collect(Collectors.toList());
                        keywordInfoVoList.addAll(keywordInfoVos);
                    }
                }
            } catch (NoSuchFileException exp) {
                LOGGER.error(InspectNLSMessage.inspect_file_not_found, path);
            } catch (Exception exp) {
                LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed, path, exp);
            } catch (Error exp) {
                LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed_package_task,
                        taskPackage.getId(), taskResult.getTaskId(), exp);
                CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_data_too_large_to_read, "error");
                throw exp;
            }
        }

        // Grouping uses a HashMap, so the summary numbering follows the map's iteration order of
        // keyword matches, not file order.
        Map<String, List<KeywordInfoVo>> keywordInfoByMatchMap = keywordInfoVoList.stream()
                .collect(Collectors.groupingBy(KeywordInfoVo::getKeywordMatch));
        int index = 0;
        for (Map.Entry<String, List<KeywordInfoVo>> stringListEntry : keywordInfoByMatchMap.entrySet()) {
            List<KeywordInfoVo> value = stringListEntry.getValue();
            // The first hit of the group supplies the keyword text, the log example, the reason
            // and advice templates, and the filter time used further down.
            KeywordInfoVo keywordInfoVo = value.get(0);
            CheckSyslogSummary checkSyslogSummary = new CheckSyslogSummary();
            index++;
            checkSyslogSummary.setSyslogLevel(index);
            checkSyslogSummary.setKeywordMatch(keywordInfoVo.getKeywordMatch());
            checkSyslogSummary.setLogExample(keywordInfoVo.getLogExample());

            // Distinct extracts strings are split on commas into field arrays; a null extracts
            // splits to null and is filtered out below. For "Gi0/1,up" and "Gi0/2,down" the arrays
            // are [Gi0/1, up] and [Gi0/2, down]. They are held in a HashSet, whose order decides
            // the joined order. Commons StringUtils.split drops empty tokens, so "a,,b" puts "b"
            // at index 1.
            Set<String[]> extractsList = value.stream().map(KeywordInfoVo::getExtracts)
                    .collect(Collectors.toSet()).stream()
                    .map(u -> StringUtils.split(u, ",")).collect(Collectors.toSet());//提取项集合

            String errorReasonSource = keywordInfoVo.getErrorReasonSource();
            // Each $$<…>$$ placeholder, in order of appearance, is replaced by field n of every
            // array long enough to have one, joined with ",". With the arrays above, "port $$<p>$$
            // is $$<s>$$" becomes "port Gi0/1,Gi0/2 is up,down", in set order.
            Matcher matcherErrorReason = Pattern.compile("\\$\\$<[^>]+>\\$\\$").matcher(errorReasonSource);
            int indexDex = 0;
            while (matcherErrorReason.find()) {
                String group = matcherErrorReason.group();
                int finalIndex = indexDex++;
                errorReasonSource = errorReasonSource.replace(group, extractsList.stream()
                        .filter(strings -> strings != null && strings.length > finalIndex)
                        .map(strings -> strings[finalIndex]).collect(Collectors.joining(",")));
            }

            // The advice text is filled the same way, with the field index restarting at 0.
            String adviceSource = keywordInfoVo.getAdviceSource();
            Matcher matcherAdvice = Pattern.compile("\\$\\$<[^>]+>\\$\\$").matcher(adviceSource);
            indexDex = 0;
            while (matcherAdvice.find()) {
                String group = matcherAdvice.group();
                int finalIndex = indexDex++;
                adviceSource = adviceSource.replace(group, extractsList.stream()
                        .filter(strings -> strings != null && strings.length > finalIndex)
                        .map(strings -> strings[finalIndex]).collect(Collectors.joining(",")));
            }

            checkSyslogSummary.setErrorReason(errorReasonSource);
            checkSyslogSummary.setAdvice(adviceSource);

            // The device count is the number of distinct "name(IP:ip)" labels in the keyword
            // group.
            Map<String, List<KeywordInfoVo>> keywordByDeciceMap = value.stream().collect(Collectors.groupingBy(KeywordInfoVo::getDevice));
            checkSyslogSummary.setDeviceNum(keywordByDeciceMap.keySet().size());
            StringBuffer stringBuffer = new StringBuffer();

            keywordByDeciceMap.forEach((device, keywordInfoVos) -> {
                stringBuffer.append(device).append("\n");
                //每个设备内的  提取项为""或null 的算一条；所有有相同提取项的、算一条
                Map<String, List<KeywordInfoVo>> keywordByExtracts = keywordInfoVos.stream().collect(Collectors.groupingBy(extracts -> ((extracts.getExtracts() != null && !extracts.getExtracts().isEmpty()) ? extracts.getExtracts() : "")));
                // Each extracts group writes one line: the largest timestamp by natural order,
                // then the extracts when they are not blank. When the group's first hit has a log
                // filter time, the line adds that time and the number of hits. For example, three
                // hits with extracts "Gi0/1" on one device produce one line counting 3.
                keywordByExtracts.entrySet().forEach(extractsEntry -> {
                    //在每个提取项内，获取最新的timestamp
                    Optional<KeywordInfoVo> max = extractsEntry.getValue().stream().max(Comparator.comparing(KeywordInfoVo::getTimeStamp));
                    max.ifPresent(infoVo -> stringBuffer.append("  ").append(InspectNLSMessage.inspect_timestamp).append(infoVo.getTimeStamp()).append("】"));

                    //提取项不为空时展示提取项
                    if (StringUtils.isNotBlank(extractsEntry.getKey()) && !(Objects.equals(extractsEntry.getKey(), ""))) {
                        stringBuffer.append(InspectNLSMessage.inspect_device_prefix).append(extractsEntry.getKey()).append("】");
                    }

                    if (StringUtils.isNotBlank(keywordInfoVo.getLogFilterTime())) {
                        stringBuffer.append("（").append(keywordInfoVo.getLogFilterTime()).append(InspectNLSMessage.inspect_occurrence_count_comma).append(extractsEntry.getValue().size()).append(InspectNLSMessage.inspect_times);
                    }
                    //每行之间，是换行分隔符
                    stringBuffer.append("\n");
                });
            });

            checkSyslogSummary.setDevice(stringBuffer.toString());
            checkSyslogSummaryList.add(checkSyslogSummary);
        }
        return checkSyslogSummaryList;
    }

    /**
     * Groups faulty results by fault type, then by fault level plus feature name, keeping the task
     * id with each result. Only a hasFault value equal to Boolean.FALSE skips a result. For
     * example, two tasks with the same rule at the same level land in one list of two pairs under
     * their fault type.
     */
    private Map<String, Map<String, List<Pair<String, CachedFeatureResult>>>> buildFaultClassSummaryListRootMap(Map<String, List<CachedFeatureResult>> ruleResultMap) {
        // 故障类问题汇总: {`故障类型`: }
        Map<String, Map<String, List<Pair<String, CachedFeatureResult>>>> rootMap = new HashMap<>();
        for (Map.Entry<String, List<CachedFeatureResult>> entry : ruleResultMap.entrySet()) {
            String taskId = entry.getKey();
            List<CachedFeatureResult> featureResultList = entry.getValue();

            for (CachedFeatureResult result : featureResultList) {
                if (Boolean.FALSE.equals(result.hasFault())) {
                    continue;
                }

                rootMap.computeIfAbsent(result.getFaultType(), k -> new HashMap<>())
                        .computeIfAbsent(result.getFaultLevel() + InspectUtils.getFeatureName(result), k -> new ArrayList<>())
                        .add(new Pair<>(taskId, result));
            }
        }
        return rootMap;
    }

    /**
     * Counts inspect_highest results whose code is neither 0 nor 3, one entry per feature id and
     * result code. The first result seen for a key supplies its texts, and count is the number of
     * results sharing that key across all tasks. The list is ordered by result code, then by count
     * with smaller first, then by the RANK position of the fault type.
     */
    private List<FaultHighestProblemSummary> buildFaultHighestProblemSummary(Map<String, List<CachedFeatureResult>> ruleResultMap) {
        // 设备中高风险问题汇总  (根据「FeatureResult」.「FaultLevel」==InspectConst.FAULT_LEVEL_HIGHEST and 「FeatureResult」.「Result」!=0 and 「FeatureResult」.「Result」!=3 分组)
        final Map<String, FaultHighestProblemSummary> summaryMap = new HashMap<>();
        for (List<CachedFeatureResult> featureResults : ruleResultMap.values()) {
            for (CachedFeatureResult featureResult : featureResults) {
                if (featureResult.getResult() != 0 &&
                        featureResult.getResult() != 3 &&
                        InspectNLSMessage.inspect_highest
                                .equals(featureResult.getFaultLevel())) {
                    FaultHighestProblemSummary data = summaryMap.computeIfAbsent(
                            // 功能项ID+功能项结果
                            featureResult.getFeatureId() + featureResult.getResult(),
                            k -> {
                                FaultHighestProblemSummary summary
                                        = new FaultHighestProblemSummary();
                                summary.setFaultLevel(featureResult.getFaultLevel());
                                summary.setFaultType(featureResult.getFaultType());
                                summary.setDescription(featureResult.getDescription());
                                summary.setSuggestion(featureResult.getSuggestion());
                                summary.setName(InspectUtils.getFeatureName(featureResult));
                                summary.setFaultResult(featureResult.getResult());
                                summary.setResultType(
                                        CmdFeatureResult.getResultText(featureResult.getResult()));
                                summary.setCount(0);
                                return summary;
                            });
                    // The count is incremented after creation, so a key seen once ends with count
                    // 1.
                    data.setCount(data.getCount() + 1);

                }
            }
        }

        List<FaultHighestProblemSummary> list = new ArrayList<>(summaryMap.values());
        list.sort((a, b) -> {
            int aResult = a.getFaultResult();
            int bResult = b.getFaultResult();
            if (aResult != bResult) {
                return aResult - bResult;
            }
            if (a.getCount() != b.getCount()) {
                return a.getCount() - b.getCount();
            }

            Integer aRank = RANK_MAP.getOrDefault(a.getFaultType(), Integer.MAX_VALUE);
            Integer bRank = RANK_MAP.getOrDefault(b.getFaultType(), Integer.MAX_VALUE);

            return aRank - bRank;
        });
        // Indexes start at 1 and follow the sorted order.
        int index = 0;
        for (FaultHighestProblemSummary summary : list) {
            summary.setIndex(++index);
        }
        return list;
    }

    /**
     * Sorts a copy by count, largest first, so the caller's list keeps its order. The chart has
     * one series named "total" whose values line up with the categories; counts {A:2, B:5} give
     * categories [B, A] and values [5, 2].
     */
    static ChartMultiSeriesRenderData buildFaultClassSummaryChart(List<Pair<String, Integer>> faultClassSummaries) {
        ChartMultiSeriesRenderData deviceFaultClassSummaryChart = new ChartMultiSeriesRenderData();
        deviceFaultClassSummaryChart.setChartTitle(InspectNLSMessage.inspect_device_issue_category_summary);

        Comparator<Pair<String, Integer>> comparator = Comparator.comparing(Pair::getValue);
        List<Pair<String, Integer>> list = faultClassSummaries.stream()
                .sorted(comparator.reversed())
                .collect(Collectors.toList());

        String[] keys = list.stream().map(Pair::getKey)
                .toArray(String[]::new);
        Integer[] values = list.stream().map(Pair::getValue).toArray(Integer[]::new);

        deviceFaultClassSummaryChart.setCategories(keys);
        deviceFaultClassSummaryChart.setSeriesDatas(
                Collections.singletonList(new SeriesRenderData("total", values)));
        return deviceFaultClassSummaryChart;
    }

    /**
     * Appends type name, count and the inspect_items text for each entry, then removes the last
     * character of the whole string, which belongs to the last inspect_items text. With no
     * entries, the inspect_no_data text is returned instead.
     */
    static String buildFaultClassSummaryText(List<Pair<String, Integer>> faultClassSummaries) {
        StringBuilder builder = new StringBuilder(128);
        for (Pair<String, Integer> pair : faultClassSummaries) {
            builder.append(pair.getKey()).append(pair.getValue())
                    .append(InspectNLSMessage.inspect_items);
        }
        if (builder.length() == 0) {
            return InspectNLSMessage.inspect_no_data;
        }
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    /**
     * Counts results with codes other than 0 and 3 per fault type across all tasks; unlike the
     * level summary, it does not look at hasFault. Entries are ordered by count, and ties fall
     * back to RANK position with unknown types last.
     */
    private List<Pair<String, Integer>> buildFaultClassSummary(Map<String, List<CachedFeatureResult>> ruleResultMap) {
        // 故障类问题汇总 (除「FeatureResult」.「Result」为 0 或 3 的「FeatureResult」根据「FaultType」分块统计)
        Map<String, AtomicInteger> map = new HashMap<>(ruleResultMap.size() + 1);
        for (List<CachedFeatureResult> featureResults : ruleResultMap.values()) {
            for (CachedFeatureResult featureResult : featureResults) {
                if (featureResult.getResult() != 0
                        && featureResult.getResult() != 3) {
                    map.computeIfAbsent(featureResult.getFaultType(), k -> new AtomicInteger(0)).incrementAndGet();
                }
            }
        }
        return map.entrySet().stream()
                .map(entry -> new Pair<>(entry.getKey(), entry.getValue().get()))
                .sorted((a, b) -> {
                    // 先按异常数量，再按RANK排序
                    if (!Objects.equals(b.getValue(), a.getValue())) {
                        return a.getValue() - b.getValue();
                    }
                    Integer aRank = RANK_MAP.getOrDefault(a.getKey(), Integer.MAX_VALUE);
                    Integer bRank = RANK_MAP.getOrDefault(b.getKey(), Integer.MAX_VALUE);
                    return aRank - bRank;
                })
                .collect(Collectors.toList());
    }

    /**
     * Two series, issues from result 2 and risks from result 1, each hold four values in the
     * category order highest, medium, minor, minimum. The value arrays must keep the same order as
     * the categories.
     */
    static ChartMultiSeriesRenderData buildFaultSummaryChart(DeviceFaultLevelSummary faultLevelSummary) {
        ChartMultiSeriesRenderData deviceFaultLevelSummaryChart = new ChartMultiSeriesRenderData();
        deviceFaultLevelSummaryChart.setChartTitle(InspectNLSMessage.inspect_severity_level_summary);
        deviceFaultLevelSummaryChart.setCategories(
                new String[]{InspectNLSMessage.inspect_highest, InspectNLSMessage.inspect_medium, InspectNLSMessage.inspect_minor, InspectNLSMessage.inspect_minimum});

        List<SeriesRenderData> seriesRenderDataList = new ArrayList<>();
        seriesRenderDataList.add(new SeriesRenderData(InspectNLSMessage.inspect_issue, new Integer[]{
                faultLevelSummary.getProblemHighest(),
                faultLevelSummary.getProblemMedium(),
                faultLevelSummary.getProblemMinor(),
                faultLevelSummary.getProblemLowest()
        }));
        seriesRenderDataList.add(new SeriesRenderData(InspectNLSMessage.inspect_risk, new Integer[]{
                faultLevelSummary.getRiskHighest(),
                faultLevelSummary.getRiskMedium(),
                faultLevelSummary.getRiskMinor(),
                faultLevelSummary.getRiskLowest()
        }));

        deviceFaultLevelSummaryChart.setSeriesDatas(seriesRenderDataList);
        return deviceFaultLevelSummaryChart;
    }

    /**
     * Reads each task's rule results in taskIds order. A task that yields nothing is not added as
     * a key, so later summaries see only tasks with results.
     */
    private Map<String, List<CachedFeatureResult>> getRuleResultMap(String bundleId, List<String> taskIds, Map<String
            , String> textCacheMap, Map<String, CachedFeatureResult> normalResultCacheMap) {
        // 逐个任务读取规则结果
        final Map<String, List<CachedFeatureResult>> map
                = new HashMap<>(taskIds.size() + 1);
        for (String taskId : taskIds) {
            List<CachedFeatureResult> ruleResult = getRuleResult(bundleId, taskId, textCacheMap, normalResultCacheMap);
            if (CollectionUtils.isEmpty(ruleResult)) { // 没有结果的不添加。
                continue;
            }
            map.put(taskId, ruleResult);
        }

        return map;
    }

    /**
     * deviceCount is the number of tasks in the map, not the number of completed tasks. abnormal
     * counts every faulty result, while setFaultLevel0 fills a cell only for the four known levels
     * and codes 1 or 2, so abnormal can exceed the sum of the cells. generateReport shows the
     * detailed section when abnormal is above zero.
     */
    private DeviceFaultLevelSummary buildFaultLevelSummary(Map<String, List<CachedFeatureResult>> ruleResultMap) {
        // 巡检结果分级
        final DeviceFaultLevelSummary faultLevelSummary = new DeviceFaultLevelSummary();
        faultLevelSummary.setDeviceCount(ruleResultMap.size());
        for (List<CachedFeatureResult> featureResults : ruleResultMap.values()) {
            for (CachedFeatureResult result : featureResults) {
                if (Boolean.FALSE.equals(result.hasFault())) {
                    continue;
                }

                faultLevelSummary.setAbnormal(faultLevelSummary.getAbnormal() + 1);
                setFaultLevel0(result, faultLevelSummary);
            }
        }
        return faultLevelSummary;
    }

    /**
     * 没有使用枚举，缺少类型安全性。
     *
     * @param result           数据
     * @param faultLevelSummary 累加对象
     */
    static void setFaultLevel0(CachedFeatureResult result, DeviceFaultLevelSummary faultLevelSummary) {
        // Dispatches on the level text; a level matching none of the four texts adds nothing.
        final String faultLevel = result.getFaultLevel();
        if (InspectNLSMessage.inspect_minimum.equals(faultLevel)) { // 最低
            setFaultLevelLowest0(result, faultLevelSummary);
        } else if (InspectNLSMessage.inspect_minor.equals(faultLevel)) { // 轻微
            setFaultLevelMinor0(result, faultLevelSummary);
        } else if (InspectNLSMessage.inspect_medium.equals(faultLevel)) { // 中等
            setFaultLevelMedium0(result, faultLevelSummary);
        } else if (InspectNLSMessage.inspect_highest.equals(faultLevel)) { // 最高
            setFaultLevelHighest0(result, faultLevelSummary);
        }
    }

    /**
     * 没有使用枚举，缺少类型安全性。
     *
     * @param featureResult    当前规则结果
     * @param faultLevelSummary 累加对象
     */
    static void setFaultLevelLowest0(CachedFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        // Code 1 counts as a risk and code 2 as a problem, and any other code is ignored; the
        // minor, medium and highest variants below follow the same rule for their own cells.
        final int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskLowest(faultLevelSummary.getRiskLowest() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemLowest(faultLevelSummary.getProblemLowest() + 1);
        }
    }

    /**
     * 没有使用枚举，缺少类型安全性。
     *
     * @param featureResult    当前规则结果
     * @param faultLevelSummary 累加对象
     */
    static void setFaultLevelMinor0(CachedFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        final int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskMinor(faultLevelSummary.getRiskMinor() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemMinor(faultLevelSummary.getProblemMinor() + 1);
        }
    }

    /**
     * 没有使用枚举，缺少类型安全性。
     *
     * @param featureResult    当前规则结果
     * @param faultLevelSummary 累加对象
     */
    static void setFaultLevelMedium0(CachedFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        final int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskMedium(faultLevelSummary.getRiskMedium() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemMedium(faultLevelSummary.getProblemMedium() + 1);
        }
    }

    /**
     * 没有使用枚举，缺少类型安全性。
     *
     * @param featureResult    当前规则结果
     * @param faultLevelSummary 累加对象
     */
    static void setFaultLevelHighest0(CachedFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        final int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskHighest(faultLevelSummary.getRiskHighest() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemHighest(faultLevelSummary.getProblemHighest() + 1);
        }
    }

    /**
     * Keeps task order and drops tasks whose usage could not be read, so the usage table can have
     * fewer rows than there are completed tasks.
     */
    private List<DeviceUsage> listDeviceUsage(String bundleId, List<String> taskIds) {
        List<DeviceUsage> deviceUsages = new ArrayList<>();
        for (String taskId : taskIds) {
            DeviceUsage deviceUsage = getDeviceUsage(bundleId, taskId);
            if (deviceUsage != null) {
                deviceUsages.add(deviceUsage);
            }
        }

        return deviceUsages;
    }

    /**
     * Reads collect.bin for one task through LogMapFactory, closing the map afterwards. It takes
     * the device name from the extended field "string.deviceName" and the raw text stored under
     * "show cpu" and "show memory", or "" when a key is absent. Values not found in the text
     * become "--". Any exception is logged and returns null.
     */
    public static DeviceUsage getDeviceUsage(String bundleId, String taskId) {
        Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
                bundleId, "tasks", taskId, "collect.bin");
        try (LogMap logMap = LogMapFactory.loadMap(path.toFile())) {
            String name = logMap.getExtended("string.deviceName");
            String showCpu = logMap.getOrDefault("show cpu", "");
            String showMemory = logMap.getOrDefault("show memory", "");

            DeviceUsage deviceUsage = getDeviceUsage(name, showCpu, showMemory);
            deviceUsage.setMem(StringUtils.defaultIfBlank(deviceUsage.getMem(), "--"));
            deviceUsage.setCpu5s(StringUtils.defaultIfBlank(deviceUsage.getCpu5s(), "--"));
            deviceUsage.setCpu1m(StringUtils.defaultIfBlank(deviceUsage.getCpu1m(), "--"));
            deviceUsage.setCpu5m(StringUtils.defaultIfBlank(deviceUsage.getCpu5m(), "--"));
            return deviceUsage;
        } catch (Exception e) {
            LOGGER.error("listDeviceUsage", e);
            return null;
        }
    }

    /**
     * Parses raw command output without touching files, and sets each field only when its pattern
     * matches, so the caller supplies defaults. cpu "five seconds: 4%, one minute: 6%, five
     * minutes: 5%" with memory "Used Rate: 63%" gives 4%, 6%, 5% and 63%. Both texts must be
     * non-null; the file-based overload passes "" for missing output.
     */
    public static DeviceUsage getDeviceUsage(String deviceName, String cpu, String memory) {
        DeviceUsage usage = new DeviceUsage();
        usage.setName(deviceName);

        Matcher matcher = PATTERN_CPU_5S.matcher(cpu);
        if (matcher.find()) {
            usage.setCpu5s(matcher.group(1));
        }
        matcher = PATTERN_CPU_1M.matcher(cpu);
        if (matcher.find()) {
            usage.setCpu1m(matcher.group(1));
        }
        matcher = PATTERN_CPU_5M.matcher(cpu);
        if (matcher.find()) {
            usage.setCpu5m(matcher.group(1));
        }
        // 内存使用率：先匹配 "Used Rate: x%"，否则匹配 "x% used rate"
        matcher = PATTERN_MEM_RATE.matcher(memory);
        if (matcher.find()) {
            usage.setMem(matcher.group(1));
        } else {
            matcher = PATTERN_MEM_RATE_2.matcher(memory);
            if (matcher.find()) {
                usage.setMem(matcher.group(1));
            }
        }
        return usage;
    }

    /**
     * Binds LoopRowTableRenderPolicy to each table tag so the template repeats a row for each list
     * element; these names must match the tags in the template and the keys of the data map. The
     * toc tag gets TOCRenderPolicy only in accurate mode.
     */
    private void buildReport(String outputWordFile, Map<String, Object> dataMap) throws IOException {
        // 行循环策略
        final ConfigureBuilder builder = Configure.builder();
        if (IS_ACCURATE_TOC) {
            builder.bind("toc", new TOCRenderPolicy());
        }
        builder.bind("deviceBaseInfoList", new LoopRowTableRenderPolicy())
                .bind("deviceRuleCountInfoList", new LoopRowTableRenderPolicy())
                .bind("deviceCpuMemoryUsageInfoList", new LoopRowTableRenderPolicy())
                .bind("faultHighestProblemList", new LoopRowTableRenderPolicy())
                .bind("faultClassSummaryDeviceList", new LoopRowTableRenderPolicy())
                .bind("criticalConfigCheckList", new LoopRowTableRenderPolicy())
                .bind("configCommandCheckList", new LoopRowTableRenderPolicy())
                .bind("checkSyslogSummaryList", new LoopRowTableRenderPolicy())
                .bind("deviceCheckList", new LoopRowTableRenderPolicy()); // 行遍序策略
        final Configure config = builder.build(); // 生成配置

        try {
            // Lowers POI's zip-bomb threshold. Entries whose compressed-to-uncompressed ratio
            // falls below the minimum are rejected, so a very small value lets highly compressed
            // document parts load. The setting is static and stays in force for all later POI use
            // in the JVM; a failure to set it is only logged.
            ZipSecureFile.setMinInflateRatio(9E-6);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
        }

        // 输出
        if (IS_ACCURATE_TOC) {
            // In accurate mode the bundled template is rendered straight into the output file.
            try (InputStream inputStream = TotalReportService.class
                    .getResourceAsStream("/inspect-report/template/v2/summary-template.docx")) {
                assert inputStream != null;
                XWPFTemplate.compile(inputStream, config).render(dataMap)
                        .writeToFile(outputWordFile);
            }
        } else {
            // Otherwise the rendered document goes to a temporary file first. It is reopened as an
            // XWPFDocument so CustomerTOCUtils can generate the contents at the "toc" tag, then
            // written to the output path, replacing any existing file, and the temporary file is
            // deleted in the finally block.
            Path tpl = Files.createTempFile("rssp", ".tpl");
            try (InputStream inputStream = TotalReportService.class
                    .getResourceAsStream("/inspect-report/template/v2/summary-template.docx")) {
                assert inputStream != null;
                XWPFTemplate.compile(inputStream, config).render(dataMap)
                        .writeToFile(tpl.toAbsolutePath().toString());
            }
            try (XWPFDocument xwpfDocument = new XWPFDocument(
                    Files.newInputStream(tpl));
                 OutputStream outputStream = Files.newOutputStream(Paths.get(outputWordFile),
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                CustomerTOCUtils.automaticGenerateTOC(3, "toc", xwpfDocument);
                xwpfDocument.write(outputStream);
            } finally {
                PathUtil.del(tpl);
            }
        }

    }

    /**
     * 高风险配置检查汇总
     *
     * @param taskPackage 巡检包
     * @param taskResults 巡检结果集
     * @param map         map
     */
    private void getCmsFeatureResult(TaskPackageHistory taskPackage, List<TaskResult> taskResults, Map<String, Object> map) {
        // Parses every rule-result.bin line of each task and builds two tables. Each
        // configTemplateRule entry becomes a critical-config row, numbered consecutively across
        // all tasks. Each item of each configTemplateModule becomes a config-command row whose
        // number restarts at 1 for every parsed result. Read failures are handled as in the other
        // readers, but results parsed before an Exception are still used.
        List<CriticalConfigCheck> criticalConfigCheckList = new ArrayList<>();
        List<CriticalConfigCheck> configCommandCheckList = new ArrayList<>();
        int criticalNum = 0;
        for (TaskResult taskResult : taskResults) {
            List<CmdFeatureResult> featureResultList = new ArrayList<>();
            Path path = Paths.get(InspectPathUtilsExt.getTaskPackagesDir().getAbsolutePath(),
                    taskPackage.getId(), "tasks", taskResult.getTaskId(), "rule-result.bin");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new InvertByteInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    // Every line is kept whatever its result code, because the configuration data
                    // sit in nested lists that any result may carry.
                    CmdFeatureResult featureResult = JsonUtils.toBean(line, CmdFeatureResult.class);
                    featureResultList.add(featureResult);
                }
            } catch (NoSuchFileException exp) {
                LOGGER.error(MSG_NO_EXISTS_FILE, path);
            } catch (Exception exp) {
                LOGGER.error(MSG_READ_RULE_BIN_FAILED, path, exp);
            } catch (Error exp) {
                LOGGER.error(InspectNLSMessage.inspect_read_rule_result_bin_failed_package_task,
                        taskPackage.getId(), taskResult.getTaskId(), exp);
                CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_data_too_large_to_read, "error");
                throw exp;
            }

            for (CmdFeatureResult cmdFeatureResult : featureResultList) {
                // 高风险配置检查
                List<CmdFeatureResult> configTemplateRule = cmdFeatureResult.getConfigTemplateRule();
                if (CollUtil.isNotEmpty(configTemplateRule)) {
                    for (CmdFeatureResult templateRuleResult : configTemplateRule) {
                        CriticalConfigCheck criticalConfigCheck = new CriticalConfigCheck();
                        criticalNum++;
                        criticalConfigCheck.setIndex(criticalNum);
                        criticalConfigCheck.setName(taskResult.getDeviceName());
                        criticalConfigCheck.setSuggestion(templateRuleResult.getSuggestion());
                        criticalConfigCheck.setDescription(templateRuleResult.getDescription());
                        criticalConfigCheckList.add(criticalConfigCheck);
                    }
                }

                //配置模板检查
                List<CmdFeatureResult.ConfigTemplateModule> configTemplateModules = cmdFeatureResult.getConfigTemplateModule();
                if (CollUtil.isNotEmpty(configTemplateModules)) {
                    // index is declared per parsed result, so two results with modules on one
                    // device both start their rows at 1.
                    int index = 1;
                    for (CmdFeatureResult.ConfigTemplateModule configTemplateModule : configTemplateModules) {
                        for (CmdFeatureResult.ConfigTemplateItem item : configTemplateModule.getItems()) {
                            CriticalConfigCheck configCommandCheck = new CriticalConfigCheck();
                            String type = item.getType();
                            StringBuilder desc = new StringBuilder("");
                            configCommandCheck.setIndex(index++);
                            // The item type selects the description and suggestion: "more" and
                            // "error" suggest removing commands, and "miss" suggests adding the
                            // correct one. Any other type leaves an empty description and no
                            // suggestion.
                            if (type.equals("more")) {
                                desc.append(InspectNLSMessage.inspect_module).append(configTemplateModule.getModule()).append(InspectNLSMessage.inspect_redundant_command_hint).append(item.getCmd());
                                configCommandCheck.setSuggestion(InspectNLSMessage.inspect_remove_extra_commands);
                            } else if (type.equals("miss")) {
                                desc.append(InspectNLSMessage.inspect_module).append(configTemplateModule.getModule()).append(InspectNLSMessage.inspect_maybe_missing_command).append(item.getCmd());
                                configCommandCheck.setSuggestion(InspectNLSMessage.inspect_add_correct_command);
                            } else if (type.equals("error")) {
                                desc.append(InspectNLSMessage.inspect_module).append(configTemplateModule.getModule()).append(InspectNLSMessage.inspect_wrong_command_config).append(item.getCmd());
                                configCommandCheck.setSuggestion(InspectNLSMessage.inspect_remove_extra_commands);
                            }
                            // Every row from one task carries that task's device name.
                            configCommandCheck.setName(taskResult.getDeviceName());
                            configCommandCheck.setDescription(desc.toString());
                            configCommandCheckList.add(configCommandCheck);
                        }
                    }
                }
            }

        }
        // The Mark flags let the template hide each table when it has no rows, while the list keys
        // stay defined.
        map.put("configCommandCheckListMark", !configCommandCheckList.isEmpty());
        map.put("configCommandCheckList", configCommandCheckList);
        map.put("criticalConfigCheckListMark", !criticalConfigCheckList.isEmpty());
        map.put("criticalConfigCheckList", criticalConfigCheckList);
    }
}
