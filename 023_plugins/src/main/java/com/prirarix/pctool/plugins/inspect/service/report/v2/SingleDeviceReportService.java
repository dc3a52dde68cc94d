/*
 * Builds a one-device inspection report as a Word document from a task's details and its list of
 * rule results. generateReport is the entry point. It runs private builders over the same result
 * list, and each builder keeps a subset by result code: pass-rate rows, failed-check rows, log
 * keyword rows, fault counts by level and by type, grouped fault tables and config-check rows. All
 * of these go into one map keyed by template tag names. buildReport then fills the bundled docx
 * template from that map, in one pass or in two passes that add the table of contents afterwards.
 */
package com.prirarix.pctool.plugins.inspect.service.report.v2;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.file.PathUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.data.ChartMultiSeriesRenderData;
import com.deepoove.poi.plugin.table.LoopRowTableRenderPolicy;
import com.deepoove.poi.plugin.toc.TOCRenderPolicy;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.Pair;
import com.prirarix.pctool.plugins.inspect.constants.ReportV2Constants;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single.CheckIndexException;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single.CheckSyslogReport;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single.Device;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single.FaultClassSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.single.InspectPassRateSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.CriticalConfigCheck;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DateMark;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DeviceFaultLevelSummary;
import com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total.DeviceUsage;
import com.prirarix.pctool.plugins.inspect.util.CustomerTOCUtils;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Eclipse e4 injector creates this on demand and keeps a single instance; the class has no
 * mutable fields, so calls share no state.
 */
@Creatable
@Singleton
public class SingleDeviceReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SingleDeviceReportService.class);

    /**
     * ruleResults is read many times and never changed here; IOException comes from rendering the
     * template or writing the output file, which is created or overwritten.
     */
    public void generateReport(TaskResult taskResult, List<CmdFeatureResult> ruleResults, String outputWordFile) throws IOException {
        Date createTime = taskResult.getTaskCreatedDate();
        // The report date comes from the task's creation time, not the current time, converted in
        // the JVM default zone, so the shown day can differ between zones.
        LocalDateTime now = LocalDateTime.ofInstant(createTime.toInstant(), ZoneId.systemDefault());
        DateMark dateMark = new DateMark(now.getYear(), now.getMonthValue(), now.getDayOfMonth());
        // 设置设备信息
        Device device = new Device();
        BeanUtil.copyProperties(taskResult, device);
        DeviceUsage deviceUsage = TotalReportService.getDeviceUsage(taskResult.getTaskPackageId(), taskResult.getTaskId());
        // 如果没有设备使用数据，展示默认数据
        if (deviceUsage == null) {
            deviceUsage = new DeviceUsage(null, "--", "--", "--", "--");
        }
        // 设置故障等级统计
        DeviceFaultLevelSummary faultLevelSummary = buildFaultLevelSummary(ruleResults);
        // These per-type counts feed both the summary text and the class chart, so the two share
        // the same order.
        List<Pair<String, Integer>> faultClassSummaries = buildFaultClassSummary(ruleResults);
        String faultClassSummaryText = TotalReportService.buildFaultClassSummaryText(faultClassSummaries);
        // 故障等级统计图
        ChartMultiSeriesRenderData faultLevelSummaryChart = TotalReportService.buildFaultSummaryChart(faultLevelSummary);
        //故障分类统计图
        ChartMultiSeriesRenderData faultClassSummaryChart = TotalReportService.buildFaultClassSummaryChart(faultClassSummaries);
        //故障统计列表
        List<FaultClassSummary> faultClassSummaryList = buildFaultClassSummaryList(ruleResults);

        //配置文件检查和命令行规范性检查
        Map<String, Object> map = new HashMap<>();
        // Puts the config-check lists and configTitleLevel into the map; faultClassSummaryList
        // must already be built, because the heading number is derived from its size.
        getCmsFeatureResult(taskResult, ruleResults, map, faultClassSummaryList);
        //巡检通过率汇总列表
        List<InspectPassRateSummary> inspectPassRateSummaryList = buildInspectPassRate(ruleResults);
        //设备巡检失败列表
        List<CheckIndexException> checkIndexExceptionList = buildCheckIndexException(ruleResults);
        //错误日志比对汇总列表
        List<CheckSyslogReport> checkSyslogReports = buildCheckSyslogReport(ruleResults);

        if (!TotalReportService.IS_ACCURATE_TOC) {
            // Without the accurate TOC policy the tag's value is its own text, so rendering writes
            // {{toc}} back into the document and the second pass in buildReport can find it by the
            // name toc.
            map.put("toc", "{{toc}}");
        }
        // Section numbers are handed out in order from 5, and the failed-check and syslog sections
        // take a number only when they have rows. Example: with both present,
        // deviceCheckListLevel=5, faultPassLevel=6 and checkSyslogSummaryListLevel=7; with no
        // failed checks, faultPassLevel=5 and syslog gets 6.
        int index = 5;
        // The two flags are complements, so exactly one of the empty text and the content for that
        // part is shown, depending on whether any counted fault exists.
        map.put("showC3Empty", faultLevelSummary.getAbnormal() <= 0);
        map.put("showC3", faultLevelSummary.getAbnormal() > 0);
        map.put("showC4Empty", CollUtil.isEmpty(faultClassSummaryList));
        map.put("now", dateMark);
        map.put("device", device);
        map.put("deviceUsage", deviceUsage);
        map.put("faultLevelSummary", faultLevelSummary);
        map.put("faultLevelSummaryChart", faultLevelSummaryChart);
        map.put("faultClassSummary", faultClassSummaryText);
        map.put("faultClassSummaryChart", faultClassSummaryChart);
        map.put("faultClassSummaryList", faultClassSummaryList);
        map.put("faultPassList", inspectPassRateSummaryList);
        map.put("deviceCheckListMark", !CollUtil.isEmpty(checkIndexExceptionList));
        if (!CollUtil.isEmpty(checkIndexExceptionList)){
            for (CheckIndexException checkIndexException : checkIndexExceptionList) {
                // Every row gets the same number that is stored under deviceCheckListLevel just
                // below.
                checkIndexException.setDeviceCheckListLevel(index);
            }
            map.put("deviceCheckListLevel", index++);
        }
        // faultPassLevel always takes a number, even when the pass list is empty.
        map.put("faultPassLevel", index++);
        map.put("deviceCheckList", checkIndexExceptionList);
        map.put("checkSyslogReportListMark", !CollUtil.isEmpty(checkSyslogReports));
        map.put("checkSyslogReportList", checkSyslogReports);
        if (!CollUtil.isEmpty(checkSyslogReports)){
            for (CheckSyslogReport checkSyslogReport : checkSyslogReports) {
                // Every syslog row carries the same number as checkSyslogSummaryListLevel.
                checkSyslogReport.setCheckSyslogSummaryListLevel(index);
            }
            map.put("checkSyslogSummaryListLevel", index++);
        }
        buildReport(outputWordFile, map);
    }

    /**
     * 巡检通过率汇总列表
     */
    private List<InspectPassRateSummary> buildInspectPassRate(List<CmdFeatureResult> results) {
        // Keeps only results whose code is 0 or 3 and numbers them 1, 2, 3… in list order; the
        // initial capacity is only an upper bound.
        List<InspectPassRateSummary> inspectPassRateSummaryList = new ArrayList<>(results.size() + 1);
        int index = 0;
        for (CmdFeatureResult result : results) {
            if (result.getResult() != 0 && result.getResult() != 3) {
                continue;
            }
            InspectPassRateSummary summary = new InspectPassRateSummary();
            index++;
            summary.setIndex(index);
            summary.setFaultType(result.getFaultType());
            summary.setFeatureName(InspectUtils.getFeatureName(result));
            summary.setSuggestion(result.getSuggestion());
            inspectPassRateSummaryList.add(summary);
        }
        return inspectPassRateSummaryList;
    }

    /**
     * 设备巡检失败检查项
     */
    private List<CheckIndexException> buildCheckIndexException(List<CmdFeatureResult> results) {
        // Only results with code 4 become rows; deviceCheckLevel is a running 1-based number over
        // these rows alone.
        List<CheckIndexException> checkIndexExceptionList = new ArrayList<>(results.size() + 1);
        int index = 0;
        for (CmdFeatureResult result : results) {
            if (result.getResult() != 4) {
                continue;
            }
            CheckIndexException summary = new CheckIndexException();
            index++;
            summary.setDeviceCheckLevel(index);
            summary.setDescription(InspectUtils.getFeatureName(result));
            summary.setExplain(result.getSuggestion());
            summary.setFaultLevel(result.getFaultLevel());
            summary.setErrorMessage(result.getDescription());
            // When the score's text form is exactly "0", the localized no-deduction message is
            // shown instead; any other value, such as 5, is shown as the text "5".
            String value = String.valueOf(result.getDeductedScore());
            summary.setDeckPoint(Objects.equals(value, "0") ? InspectNLSMessage.inspect_no_deduction_on_inspection_failure : value);
            checkIndexExceptionList.add(summary);
        }
        return checkIndexExceptionList;
    }

    /**
     * 错误日志比对汇总列表
     */
    private List<CheckSyslogReport> buildCheckSyslogReport(List<CmdFeatureResult> results) {
        List<CheckSyslogReport> checkSyslogReportList = new ArrayList<>(results.size() + 1);
        int index = 0;
        // Gathers the keyword entries of every result into one set, so an entry that is equal by
        // equals() in several results counts once; results whose list is null or empty add
        // nothing.
        Set<CmdFeatureResult.KeywordInfo> keywordInfoSet = results.stream()
                .map(CmdFeatureResult::getKeywordInfoList)
                .filter(CollUtil::isNotEmpty)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Each distinct keywordMatch gives one report row, and rows are numbered in the HashMap's
        // iteration order, which need not follow input order.
        Map<String, List<CmdFeatureResult.KeywordInfo>> keywordByMatchMap =
                keywordInfoSet.stream().collect(Collectors.groupingBy(CmdFeatureResult.KeywordInfo::getKeywordMatch));
        for (Map.Entry<String, List<CmdFeatureResult.KeywordInfo>> keywordByMatchEntry : keywordByMatchMap.entrySet()) {
            List<CmdFeatureResult.KeywordInfo> resultList = keywordByMatchEntry.getValue();
            // The group's first entry supplies the log example and both templates; the other
            // entries only add their extracts.
            CmdFeatureResult.KeywordInfo result = resultList.get(0);
            CheckSyslogReport summary = new CheckSyslogReport();
            index++;
            summary.setSyslogLevel(index);
            summary.setKeywordMatch(result.getKeywordMatch());
            summary.setLogExample(result.getLogExample());
            // Each distinct extracts string is split on commas into an array. StringUtils.split
            // returns null for null input, which the filters below skip. It also treats adjacent
            // commas as one separator, so an empty field shifts the later fields down one
            // position.
            Set<String[]> extractsList = resultList.stream()
                    .map(CmdFeatureResult.KeywordInfo::getExtracts)
                    .collect(Collectors.toSet())
                    .stream().map(u -> StringUtils.split(u, ","))
                    .collect(Collectors.toSet());
            String errorReasonSource = result.getErrorReasonSource();
            // Fills each $$<name>$$ placeholder by position: the n-th match gets field n of every
            // extract array, joined with commas, and arrays too short for that field are left out.
            // Example: extracts "a,b" and "c,d" with "X $$<p>$$ Y $$<q>$$" give "X a,c Y b,d";
            // join order follows set iteration.
            Matcher matcherErrorReason = Pattern.compile("\\$\\$<[^>]+>\\$\\$").matcher(errorReasonSource);
            int indexDex = 0;
            while (matcherErrorReason.find()) {
                // The matcher scans the original template while replace changes the copy, so a
                // repeated placeholder is replaced everywhere by its first position's value; later
                // matches of it change nothing but still use up an index.
                String group = matcherErrorReason.group();
                int finalIndex = indexDex++;
                errorReasonSource = errorReasonSource.replace(group, extractsList.stream()
                        .filter(strings -> strings != null && strings.length > finalIndex)
                        .map(strings -> strings[finalIndex]).collect(Collectors.joining(",")));
            }
            // The advice template gets the same positional filling, with the index restarted at 0
            // so its placeholders are counted on their own.
            String adviceSource = result.getAdviceSource();
            Matcher matcherAdvice = Pattern.compile("\\$\\$<[^>]+>\\$\\$").matcher(adviceSource);
            indexDex = 0;
            while (matcherAdvice.find()) {
                String group = matcherAdvice.group();
                int finalIndex = indexDex++;
                adviceSource = adviceSource.replace(group, extractsList.stream()
                        .filter(strings -> strings != null && strings.length > finalIndex)
                        .map(strings -> strings[finalIndex]).collect(Collectors.joining(",")));
            }
            summary.setErrorReason(errorReasonSource);
            summary.setAdvice(adviceSource);
            checkSyslogReportList.add(summary);
        }
        return checkSyslogReportList;
    }

    /**
     * Groups failing results (codes other than 0, 3 and 4) by fault type, then by fault level
     * joined with feature name; results that share both keys go into one list.
     */
    private Map<String, Map<String, List<CmdFeatureResult>>> buildFaultClassSummaryListRootMap(List<CmdFeatureResult> cmdFeatureResults) {
        Map<String, Map<String, List<CmdFeatureResult>>> rootMap = new HashMap<>();
        for (CmdFeatureResult cmdFeatureResult : cmdFeatureResults) {
            if (cmdFeatureResult.getResult() == 0
                    || cmdFeatureResult.getResult() == 3
                    || cmdFeatureResult.getResult() == 4) {
                continue;
            }
            rootMap.computeIfAbsent(cmdFeatureResult.getFaultType(), k -> new HashMap<>())
                    .computeIfAbsent(
                            cmdFeatureResult.getFaultLevel() + InspectUtils.getFeatureName(cmdFeatureResult),
                            k -> new ArrayList<>()
                    ).add(cmdFeatureResult);
        }
        return rootMap;
    }

    /**
     * Produces one section per fault type that has at least one failing result, each holding a
     * flat table of that type's results.
     */
    private List<FaultClassSummary> buildFaultClassSummaryList(List<CmdFeatureResult> cmdFeatureResults) {
        Map<String, Map<String, List<CmdFeatureResult>>> rootMap = buildFaultClassSummaryListRootMap(cmdFeatureResults);
        List<FaultClassSummary> faultClassSummaryList = new ArrayList<>();
        int headingIndex = 0;
        // The union of RANK and the types present visits each type once; RANK types with no
        // results are skipped by the null check below. Sections follow the HashSet's iteration
        // order.
        Set<String> ranks = new HashSet<>(TotalReportService.RANK.size() + rootMap.size());
        ranks.addAll(TotalReportService.RANK);
        ranks.addAll(rootMap.keySet());
        for (String s : ranks) {
            Map<String, List<CmdFeatureResult>> faultMap =
                    rootMap.get(s);
            if (faultMap == null) {
                continue;
            }
            FaultClassSummary summary = new FaultClassSummary();
            List<FaultClassSummary.FaultClass> faultClassList = new ArrayList<>();
            for (Map.Entry<String, List<CmdFeatureResult>> faultClassMap : faultMap.entrySet()) {
                List<CmdFeatureResult> results = faultClassMap.getValue();
                for (CmdFeatureResult result : results) {
                    FaultClassSummary.FaultClass faultClass = new FaultClassSummary.FaultClass();
                    faultClass.setFaultLevel(result.getFaultLevel());
                    faultClass.setFeatureName(InspectUtils.getFeatureName(result));
                    faultClass.setSuggestion(result.getSuggestion());
                    faultClass.setDescription(result.getDescription());
                    faultClass.setScore(result.getDeductedScore());
                    faultClass.setResultType(CmdFeatureResult.getResultText(result.getResult()));
                    faultClassList.add(faultClass);
                }
            }
            // Sorts rows by the rank of their fault level, with unknown levels given
            // Integer.MAX_VALUE so they go last; List.sort is stable, so rows of equal rank keep
            // their grouping order.
            faultClassList.sort((a, b) -> {
                Integer aResult = TotalReportService.LEVEL_SORT_MAP.getOrDefault(a.getFaultLevel(), Integer.MAX_VALUE);
                Integer bResult = TotalReportService.LEVEL_SORT_MAP.getOrDefault(b.getFaultLevel(), Integer.MAX_VALUE);
                return aResult - bResult;
            });

            summary.setTitle(s);
            summary.setDescription(ReportV2Constants.FAULT_CLASS_DESCRIPTION_MAP.get(s));
            // Sections are numbered "1", "2"… in visiting order; every row copies its section's H1
            // and gets an H2 counting from 1, and the one-element array lets the lambda update
            // that counter.
            summary.setH1(Integer.toString(++headingIndex));
            summary.setFaultClassList(faultClassList);
            final int[] faultIndex = {0};
            faultClassList.forEach(it -> {
                it.setH1(summary.getH1());
                it.setH2((++faultIndex[0] + ""));
            });
            faultClassSummaryList.add(summary);
        }
        return faultClassSummaryList;
    }

    /**
     * Counts failing results per fault type (codes 0, 3 and 4 are excluded) and sorts the pairs by
     * count ascending, then by RANK_MAP, with unranked types last. Example: {A=3, B=1, C=1} with C
     * ranked before B gives C=1, B=1, A=3.
     */
    private List<Pair<String, Integer>> buildFaultClassSummary(List<CmdFeatureResult> cmdFeatureResults) {
        Map<String, AtomicInteger> map = new HashMap<>(cmdFeatureResults.size() + 1);
        for (CmdFeatureResult cmdFeatureResult : cmdFeatureResults) {
            int result = cmdFeatureResult.getResult();
            if (result == 0 || result == 3
                    || result == 4) {
                continue;
            }
            map.computeIfAbsent(cmdFeatureResult.getFaultType(), k -> new AtomicInteger(0))
                    .incrementAndGet();
        }
        return map.entrySet().stream()
                .map(entry -> new Pair<>(entry.getKey(), entry.getValue().get()))
                .sorted((a, b) -> {
                    if (!Objects.equals(b.getValue(), a.getValue())) {
                        return a.getValue() - b.getValue();
                    }
                    Integer aRank = TotalReportService.RANK_MAP.getOrDefault(a.getKey(), Integer.MAX_VALUE);
                    Integer bRank = TotalReportService.RANK_MAP.getOrDefault(b.getKey(), Integer.MAX_VALUE);
                    return aRank - bRank;
                })
                .collect(Collectors.toList());
    }

    /**
     * Each result outside codes 0, 3 and 4 adds one to abnormal, but a per-level counter moves
     * only for the four known localized levels with code 1 or 2, so abnormal can exceed the sum of
     * those counters.
     */
    private DeviceFaultLevelSummary buildFaultLevelSummary(List<CmdFeatureResult> ruleResults) {
        DeviceFaultLevelSummary faultLevelSummary = new DeviceFaultLevelSummary();
        for (CmdFeatureResult cmdFeatureResult : ruleResults) {
            int result = cmdFeatureResult.getResult();
            if (result == 0 || result == 3
                    || result == 4) {
                continue;
            }
            faultLevelSummary.setAbnormal(faultLevelSummary.getAbnormal() + 1);
            setFaultLevel0(cmdFeatureResult, faultLevelSummary);
        }
        return faultLevelSummary;
    }


    /**
     * Chooses the counter by exact match on the localized level name; a null or unrecognized level
     * changes nothing.
     */
    static void setFaultLevel0(CmdFeatureResult result, DeviceFaultLevelSummary faultLevelSummary) {
        String faultLevel = result.getFaultLevel();
        if (InspectNLSMessage.inspect_minimum.equals(faultLevel)) {
            setFaultLevelLowest0(result, faultLevelSummary);
        } else if (InspectNLSMessage.inspect_minor.equals(faultLevel)) {
            setFaultLevelMinor0(result, faultLevelSummary);
        } else if (InspectNLSMessage.inspect_medium.equals(faultLevel)) {
            setFaultLevelMedium0(result, faultLevelSummary);
        } else if (InspectNLSMessage.inspect_highest.equals(faultLevel)) {
            setFaultLevelHighest0(result, faultLevelSummary);
        }
    }

    /**
     * Code 1 increments riskLowest and code 2 increments problemLowest; any other code is ignored.
     */
    static void setFaultLevelLowest0(CmdFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskLowest(faultLevelSummary.getRiskLowest() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemLowest(faultLevelSummary.getProblemLowest() + 1);
        }
    }

    /**
     * Same rule as the lowest level, applied to the minor counters.
     */
    static void setFaultLevelMinor0(CmdFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskMinor(faultLevelSummary.getRiskMinor() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemMinor(faultLevelSummary.getProblemMinor() + 1);
        }
    }

    /**
     * Same rule, applied to the medium counters.
     */
    static void setFaultLevelMedium0(CmdFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskMedium(faultLevelSummary.getRiskMedium() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemMedium(faultLevelSummary.getProblemMedium() + 1);
        }
    }

    /**
     * Same rule, applied to the highest counters.
     */
    static void setFaultLevelHighest0(CmdFeatureResult featureResult, DeviceFaultLevelSummary faultLevelSummary) {
        int result = featureResult.getResult();
        if (result == 1) {
            faultLevelSummary.setRiskHighest(faultLevelSummary.getRiskHighest() + 1);
        } else if (result == 2) {
            faultLevelSummary.setProblemHighest(faultLevelSummary.getProblemHighest() + 1);
        }
    }


    /**
     * Each key bound to LoopRowTableRenderPolicy must map to a list of row objects whose fields
     * match the template's row tags; the TOC policy is bound only in accurate-TOC mode.
     */
    private void buildReport(String outputWordFile, Map<String, Object> dataMap) throws IOException {
        ConfigureBuilder builder = Configure.builder();
        if (TotalReportService.IS_ACCURATE_TOC) {
            builder.bind("toc", new TOCRenderPolicy());
        }
        Configure config = builder.bind("faultPassList", new LoopRowTableRenderPolicy())
                .bind("criticalConfigCheckList", new LoopRowTableRenderPolicy())
                .bind("configCommandCheckList", new LoopRowTableRenderPolicy())
                .bind("checkSyslogReportList", new LoopRowTableRenderPolicy())
                .bind("deviceCheckList", new LoopRowTableRenderPolicy())
                .build();
        if (TotalReportService.IS_ACCURATE_TOC) {
            // Single pass: the template on the classpath is compiled, filled from the map and
            // written straight to the output path.
            try (InputStream inputStream = TotalReportService.class.getResourceAsStream("/inspect-report/template/v2/single-template.docx")) {
                assert inputStream != null;
                XWPFTemplate
                        .compile(inputStream, config)
                        .render(dataMap)
                        .writeToFile(outputWordFile);
            }
        } else {
            // Two-pass mode: the filled template is first written to a temp file so that plain POI
            // can reopen it to build the table of contents.
            Path tpl = Files.createTempFile("rssp", ".tpl");
            try (InputStream inputStream = TotalReportService.class
                    .getResourceAsStream("/inspect-report/template/v2/single-template.docx")) {
                assert inputStream != null;
                XWPFTemplate
                        .compile(inputStream, config)
                        .render(dataMap)
                        .writeToFile(tpl.toAbsolutePath().toString());
            }
            try {
                // The minimum inflate ratio is a static POI setting that applies to the whole
                // process; lowering it lets the rendered file be opened even when its parts
                // compress very heavily, and a failure here is only logged.
                ZipSecureFile.setMinInflateRatio(0.000009);
            } catch (Exception exception) {
                LOGGER.error(exception.toString(), exception);
            }
            // The output is created or truncated, so an existing file at that path is replaced,
            // and the temp file is deleted in finally whether or not TOC building succeeds.
            try (XWPFDocument xwpfDocument = new XWPFDocument(Files.newInputStream(tpl)); OutputStream outputStream = Files.newOutputStream(Paths.get(outputWordFile), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // The tag name "toc" matches the placeholder text written back by generateReport
                // in this mode.
                CustomerTOCUtils.automaticGenerateTOC(3, "toc", xwpfDocument);
                xwpfDocument.write(outputStream);
            } finally {
                PathUtil.del(tpl);
            }
        }
    }

    /**
     * 配置文件检查和命令行规范性检查
     */
    private void getCmsFeatureResult(TaskResult taskResult, List<CmdFeatureResult> featureResultList
            , Map<String, Object> map, List<FaultClassSummary> faultClassSummaryList) {
        // Builds two row lists, one from each result's config template rules and one from its
        // template module items, and labels both with the task's device name.
        List<CriticalConfigCheck> criticalConfigCheckList = new ArrayList<>();
        List<CriticalConfigCheck> configCommandCheckList = new ArrayList<>();
        int criticalNum = 0;
        int commandNum = 0;
        for (CmdFeatureResult cmdFeatureResult : featureResultList) {
            List<CmdFeatureResult> configTemplateRule = cmdFeatureResult.getConfigTemplateRule();
            if (CollUtil.isNotEmpty(configTemplateRule)) {
                for (CmdFeatureResult templateRuleResult : configTemplateRule) {
                    CriticalConfigCheck criticalConfigCheck = new CriticalConfigCheck();
                    // criticalNum runs over all results, so the critical-config rows are numbered
                    // 1 to n across the whole report.
                    criticalNum++;
                    criticalConfigCheck.setIndex(criticalNum);
                    criticalConfigCheck.setName(taskResult.getDeviceName());
                    criticalConfigCheck.setSuggestion(templateRuleResult.getSuggestion());
                    criticalConfigCheck.setDescription(templateRuleResult.getDescription());
                    criticalConfigCheckList.add(criticalConfigCheck);
                }
            }
            List<CmdFeatureResult.ConfigTemplateModule> configTemplateModules = cmdFeatureResult.getConfigTemplateModule();
            if (CollUtil.isNotEmpty(configTemplateModules)) {
                // Unlike criticalNum, this index restarts at 1 for each result that has modules,
                // so command rows from different results can repeat numbers.
                int index = 1;
                for (CmdFeatureResult.ConfigTemplateModule configTemplateModule : configTemplateModules) {
                    for (CmdFeatureResult.ConfigTemplateItem item : configTemplateModule.getItems()) {
                        CriticalConfigCheck configCommandCheck = new CriticalConfigCheck();
                        String type = item.getType();
                        StringBuilder desc = new StringBuilder("");
                        configCommandCheck.setIndex(index++);
                        // The item type picks the message and suggestion by exact match on "more",
                        // "miss" or "error"; any other type gives an empty description and no
                        // suggestion, but the row is still added.
                        if (type.equals("more")) {
                            desc.append(InspectNLSMessage.inspect_module + configTemplateModule.getModule()
                                    + InspectNLSMessage.inspect_redundant_command_hint + item.getCmd());
                            configCommandCheck.setSuggestion(InspectNLSMessage.inspect_remove_extra_commands);
                        } else if (type.equals("miss")) {
                            desc.append(InspectNLSMessage.inspect_module + configTemplateModule.getModule()
                                    + InspectNLSMessage.inspect_maybe_missing_command + item.getCmd());
                            configCommandCheck.setSuggestion(InspectNLSMessage.inspect_add_correct_command);
                        } else if (type.equals("error")) {
                            desc.append(InspectNLSMessage.inspect_module + configTemplateModule.getModule()
                                    + InspectNLSMessage.inspect_wrong_command_config + item.getCmd());
                            configCommandCheck.setSuggestion(InspectNLSMessage.inspect_remove_extra_commands);
                        }
                        configCommandCheck.setName(taskResult.getDeviceName());
                        configCommandCheck.setDescription(desc.toString());
                        configCommandCheckList.add(configCommandCheck);
                    }
                }
            }
        }
        // The config section's heading number comes right after the fault-class sections; for
        // example, three sections give 4.
        map.put("configTitleLevel", faultClassSummaryList.size()+1);
        map.put("configCommandCheckListMark", !configCommandCheckList.isEmpty());
        map.put("configCommandCheckList", configCommandCheckList);
        map.put("criticalConfigCheckListMark", !criticalConfigCheckList.isEmpty());
        map.put("criticalConfigCheckList", criticalConfigCheckList);
    }

}
