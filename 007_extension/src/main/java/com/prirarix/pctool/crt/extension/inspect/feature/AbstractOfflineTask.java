/*
 * Runs inspection rules offline against a device log that was already collected, and turns each
 * rule's script output into a feature result. doLogAnalysis0 loads the log file as a log map, and
 * doLogMapAnalysis wraps it and puts it into the script bindings shared through the precompiled
 * inspector. It then works out the master or backup role, obtains device info and filters the
 * features by device type. Features whose algorithm type is not "riip" are evaluated as one batch
 * script, and "riip" features are then evaluated one at a time. Results collect in featureResults,
 * progress is updated as work finishes, and listeners get begin and end events for each item. The
 * shared bindings are reset after every analysis and by resetState, and rules with a positive
 * timeout run on a shared executor thread that is stopped when the time runs out.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.crt.context.NullConsole;
import com.prirarix.pctool.crt.context.SimpleConsole;
import com.prirarix.pctool.crt.extension.inspect.base.BaseLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.inspect.exception.CmdEchoException;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionException;
import com.prirarix.pctool.crt.extension.inspect.handle.LogMapFinder;
import com.prirarix.pctool.crt.extension.inspect.misc.RsspLogMap;
import com.prirarix.pctool.crt.extension.inspect.unsafe.UnsafeExecutor;
import com.prirarix.pctool.crt.extension.inspect.unsafe.UnsafeThread;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S is the concrete subclass type, and this is cast to it before being handed to
 * deviceFetchCompletedEvent; T is the task info type passed to BaseTask.
 */
public abstract class AbstractOfflineTask<S extends AbstractOfflineTask<S, T>, T extends BaseTaskInfo>
        extends BaseTask<S, T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractOfflineTask.class);

    /**
     * File names inside the workspace; resetState deletes the analysis error log and the rule
     * result file so a reset task starts without the earlier output.
     */
    public static final String STR_COLLECT_FILENAME = "collect.bin";
    public static final String STR_COLLECT_ORIGINAL_FILENAME = "collect-original.bin";
    public static final String STR_COLLECT_ERROR_LOG_FILENAME = "collect-error.bin";
    public static final String STR_ANALYSIS_ERROR_LOG_FILENAME = "analysis-error.bin";
    public static final String STR_RULE_RESULT_FILENAME = "rule-result.bin";
    /**
     * Used with String.matches, so the whole captured text must match one alternative. The leading
     * (?s) flag lets .* cross the "\r\n" separators that hasCommandError puts between lines, so a
     * message on any of the lines it reads still matches.
     */
    private static final String ERROR_OUTPUT_PATTERN = "(?s).*% User doesn't have sufficient privilege to execute this command.*|.*% Invalid input detected at '\\^' marker.*";
    /**
     * Localized prefix written in front of a "\r\n"-joined list of commands whose output could not
     * be collected; it is used by handleResultByCollectCommand, defaultFeatureResultWithException
     * and handleNonRiipResult.
     */
    private static final String collectFailedTip = I18nUtils.getMessage("pctool_riip_ext_cmd_collect_failed_contact_admin");
    /**
     * Shared by every task for rules that have a positive execute timeout. The uncaught exception
     * handler does nothing, so a script thread that ends by throwing is not reported through the
     * default handler.
     */
    private static final UnsafeExecutor UNSAFE_EXECUTOR =
            new UnsafeExecutor(3L, TimeUnit.MINUTES,
                    new ThreadFactoryBuilder().setNamePrefix("inspect-executor-").setUncaughtExceptionHandler((t, e) -> {
                    }).build());
    /**
     * Console set through setConsole; while it is null, getConsole returns a shared fallback
     * without storing it.
     */
    private NullConsole console;
    /**
     * Volatile so that a cancel() made on another thread is seen by the rule loop and by
     * unsafeEvalRiipRule, which check it between rules and after each timed wait.
     */
    protected volatile boolean canceled;
    protected File logFile;
    protected File workspace;
    protected String driverScript;
    protected List<CmdFeature> features;
    /**
     * Created lazily by the analysis methods when null, appended to in evaluation order, and set
     * back to null by resetState.
     */
    protected List<CmdFeatureResult> featureResults;
    protected DeviceInfo deviceInfo;
    /**
     * Optional callback given the device info, either the info that was preset or the info the
     * driver script produced; fetchDeviceInfo also does nothing when it is null.
     */
    protected BiConsumer<S, DeviceInfo> deviceFetchCompletedEvent;
    protected Function<S, Map<String, Object>> extendDataGetter;
    /**
     * Optional; when set, it is exposed to scripts under "__LogMapFinder__" in a wrapper that
     * records every log map it returns so those maps can be closed after analysis.
     */
    protected LogMapFinder logMapFinder;
    /**
     * Holds the compiled scripts and the Bindings they all share; it must be set before analysis
     * because doLogMapAnalysis reads its bindings without a null check.
     */
    protected PreCompiledInspector preCompiledInspector;
    /**
     * Null until detectDeviceRole finds a role key in the log; true means master and false means
     * backup, and null makes filterByDeviceType decide from the device slots.
     */
    private Boolean masterFlag;
    /**
     * When true, doFeatureAnalysis copies the matched log lines reported by the batch script into
     * each result.
     */
    private boolean matchLogContent;

    /**
     * The file is only stored here and is checked when analysis starts; hasCollection goes to
     * BaseTask and also picks the error message used when the log is missing.
     */
    protected AbstractOfflineTask(T task, File logFile, boolean hasCollection) {
        super(task, hasCollection);
        this.logFile = logFile;
    }

    /**
     * A missing file and a zero-length file fail the same way, with a "collect failed" message for
     * tasks that collect and a "log not exist" message otherwise. The log map is closed by
     * try-with-resources and the bindings are cleared in finally, even when analysis throws.
     */
    @Override
    protected void doLogAnalysis0() throws IOException {
        File logFile = this.logFile;
        if (!logFile.exists() || logFile.length() == 0L) {
            throw new IOException(hasCollection() ?
                    I18nUtils.getMessage("pctool_riip_ext_collect_failed") :
                    I18nUtils.getMessage("pctool_riip_ext_log_not_exist"));
        }

        try (LogMap logMap = LogMapFactory.loadMap(logFile);
        ) {
            doLogMapAnalysis(logMap);
        } finally {
            clearInspectorSpacialBindings();
        }
    }
    /**
     * suitableDevice null or 0 marks a feature for a master or standalone device, and 1 marks it
     * for a backup. A known master keeps the null/0 features and a known backup keeps only the 1
     * features. With the role unknown, the whole list is kept only when device info has a slot
     * marked "backup". Example: features with suitableDevice null, 0 and 1 and masterFlag false
     * leave only the third; with masterFlag null and no backup slot, the first two are left.
     */
    private List<CmdFeature> filterByDeviceType(List<CmdFeature> features) {
        if (Objects.isNull(masterFlag)) {
            // No device info, or info without slots, falls to the same filter that a master uses.
            if (deviceInfo != null && deviceInfo.getSlots() != null && !deviceInfo.getSlots().isEmpty()) {
                List<?> slotList = deviceInfo.getSlots().stream()
                        .filter(x -> x.getMark() != null && x.getMark().equals("backup"))
                        .collect(Collectors.toList());
                if (slotList == null || slotList.isEmpty()) {
                    return features.stream().filter(x -> x.getSuitableDevice() == null || x.getSuitableDevice() == 0)
                            .collect(Collectors.toList());
                } else {
                    // Returns the caller's list itself, not a copy, so clearing it would clear the
                    // task's features.
                    return features;
                }
            } else {
                return features.stream().filter(x -> x.getSuitableDevice() == null || x.getSuitableDevice() == 0)
                        .collect(Collectors.toList());
            }
        } else {
            if (masterFlag) {
                return features.stream().filter(x -> x.getSuitableDevice() == null || x.getSuitableDevice() == 0)
                        .collect(Collectors.toList());
            } else {
                return features.stream().filter(x -> x.getSuitableDevice() != null && x.getSuitableDevice() == 1)
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * Keys are scanned in the map's iteration order, and the first one equal to "master" or
     * "backup backup" decides the role. If neither key is present, masterFlag keeps its earlier
     * value, which is null on a new task.
     */
    private void detectDeviceRole(RsspLogMap rsspLogMap) {
        for (String key : rsspLogMap.keySet()) {
            if (key.equals("master")) {
                masterFlag = true;
                break;
            } else if (key.equals("backup backup")) {
                masterFlag = false;
                break;
            }
        }
    }

    /**
     * The order of the steps matters: the bindings are filled first because later helpers read the
     * log map back from "$", the role is detected before the features are filtered, and device
     * info is settled before any rule runs.
     */
    protected void doLogMapAnalysis(ILogMap logMap) throws IOException {
        RsspLogMap rsspLogMap0;
        // An RsspLogMap is used as it is; any other map is wrapped so scripts always see the
        // RsspLogMap API.
        if (logMap instanceof RsspLogMap) {
            rsspLogMap0 = (RsspLogMap) logMap;
        } else {
            rsspLogMap0 = new RsspLogMap(logMap);
        }
        final RsspLogMap rsspLogMap = rsspLogMap0;
        Bindings inspectorSpacialBindings = preCompiledInspector.getBindings();
        // "$" and "commandResultMap" both refer to the same map, so scripts can use either name;
        // getNotExistCollectCommands, handleResultByCollectCommand and doFeatureAnalysis fetch the
        // map back through "$".
        inspectorSpacialBindings.put("$", rsspLogMap);
        inspectorSpacialBindings.put("commandResultMap", rsspLogMap);
        inspectorSpacialBindings.put("console", getConsole());
        // Put only when template info exists, so scripts cannot tell an absent value from a null
        // one here.
        if (getCfgTplInfo() != null) {
            inspectorSpacialBindings.put("$cfgTplInfo", getCfgTplInfo());
        }
        detectDeviceRole(rsspLogMap);
        DeviceInfo deviceInfo = this.deviceInfo;
        // The driver script is run only when no device info was preset; otherwise the completion
        // callback, if any, receives the preset info straight away.
        if (deviceInfo == null) {
            fetchDeviceInfo();
        } else {
            Optional.ofNullable(deviceFetchCompletedEvent)
                    .ifPresent(c -> c.accept((S) this, deviceInfo));
        }

        // A null feature list and a list that filters down to nothing both skip rule evaluation
        // entirely, while the bindings and device info steps above still happen.
        List<CmdFeature> features = this.features == null ? null : filterByDeviceType(this.features);
        if (features != null && !features.isEmpty()) {
            // Collects every log map handed to scripts through the finder so the finally block can
            // close them after all rules have finished.
            List<LogMap> matchLogMaps = new LinkedList<>();
            try {
                LogMapFinder logMapFinder = this.logMapFinder;
                if (logMapFinder != null) {
                    inspectorSpacialBindings.put("__LogMapFinder__", wrapWithMatchCollector(
                            matchLogMaps, logMapFinder));
                }

                // Number of features already done, carried from the batch phase into the riip
                // phase for progress.
                int doneFeatureSize = 0;
                final List<CmdFeature> otherFeatures =
                        features.stream().filter(f -> !Objects.equals("riip", f.getAlgorithmType()))
                                .collect(Collectors.toList());
                if (!otherFeatures.isEmpty()) {
                    // The batch phase gets the full filtered feature count as its progress total
                    // and the current progress as its offset.
                    doneFeatureSize = doFeatureAnalysis(getProgress(), features.size(), doneFeatureSize, otherFeatures);
                    otherFeatures.clear();
                }

                final List<CmdFeature> riipFeatures = features.stream()
                        .filter(f -> Objects.equals("riip", f.getAlgorithmType())).collect(Collectors.toList());
                // 先执行没有配置模板信息的规则，再执行有配置模板信息的规则
                List<CmdFeature> rules1 = riipFeatures.stream()
                        .filter(riipFeature -> CharSeqUtils.isBlank(riipFeature.getConfigTplInfo()))
                        .collect(Collectors.toList());
                List<CmdFeature> rules2 = riipFeatures.stream()
                        .filter(riipFeature -> !CharSeqUtils.isBlank(riipFeature.getConfigTplInfo()))
                        .collect(Collectors.toList());
                // The list is rebuilt so rules without template info run first, as the existing
                // note says; within each group the original order is kept.
                riipFeatures.clear();
                riipFeatures.addAll(rules1);
                riipFeatures.addAll(rules2);

                if (!riipFeatures.isEmpty()) {
                    // 应用日志时间过滤器
                    rsspLogMap.setLineRangeFilter(rsspLogMap::handleRiipLogTimeFilter);
                    // Progress is read again here, so the riip phase scales its progress from the
                    // value the batch phase reached.
                    doRiipAnalysis(rsspLogMap, getProgress(), riipFeatures.size(), doneFeatureSize, riipFeatures);
                    riipFeatures.clear();
                }
            } finally {
                // Runs even when a rule throws, for example on cancellation, so maps opened by
                // finder lookups are not left open.
                for (LogMap matchLogMap : matchLogMaps) {
                    IoUtil.close(matchLogMap);
                }
                matchLogMaps.clear();
            }
        }
    }

    /**
     * Each lookup skips the delegate and returns null for a null argument. Every non-null map
     * found is added to matchLogMaps, so a map looked up twice is recorded twice and closed twice
     * in doLogMapAnalysis.
     */
    private LogMapFinder wrapWithMatchCollector(List<LogMap> matchLogMaps, LogMapFinder logMapFinder) {
        return new LogMapFinder() {
            @Override
            public LogMap findByIp(String ip) {
                LogMap _logMap = null;
                if (ip != null) {
                    _logMap = logMapFinder.findByIp(ip);
                }
                if (_logMap != null) {
                    matchLogMaps.add(_logMap);
                }
                return _logMap;
            }

            @Override
            public LogMap findByHostname(String hostname) {
                LogMap _logMap = null;
                if (hostname != null) {
                    _logMap = logMapFinder.findByHostname(hostname);
                }
                if (_logMap != null) {
                    matchLogMaps.add(_logMap);
                }
                return _logMap;
            }

            @Override
            public LogMap findBySerialNumber(String serialNumber) {
                LogMap _logMap = null;
                if (serialNumber != null) {
                    _logMap = logMapFinder.findBySerialNumber(serialNumber);
                }
                if (_logMap != null) {
                    matchLogMaps.add(_logMap);
                }
                return _logMap;
            }
        };
    }


    /**
     * Evaluates each rule in turn and always records a result for it, even on failure, then
     * returns the updated done count. A cancellation stops the loop with a CancellationException
     * before the next rule starts; results added before then stay in featureResults.
     */
    protected int doRiipAnalysis(ILogMap logMap, int offsetProgress, int totalProgress, int doneProgress,
                                 List<CmdFeature> riipFeatures) {
        for (CmdFeature feature : riipFeatures) {
            if (canceled) {
                throw new CancellationException();
            }
            CmdFeatureResult result = null;
            // One-element array so the finally block can pass the failure to the end-analysis
            // event.
            Exception[] exHolder = new Exception[1];
            long startTime = System.currentTimeMillis();
            boolean dcnDepartment = feature.isDCNDepartment();
            // Only rules of that department have their missing commands worked out before
            // evaluation; other rules get an empty set, which leaves the later merge and the
            // exception result unaffected.
            Set<String> unCollectCommands = Boolean.TRUE.equals(dcnDepartment)
                    ? getNotExistCollectCommands(feature) : new LinkedHashSet<>();
            try {
                if (feature.isCbgRule()) {
                    // Once put, "$configInfo" stays in the bindings until they are reset, which
                    // the check after evaluation relies on.
                    preCompiledInspector.getBindings().put("$configInfo", feature.getConfigTplInfo());
                }
                LOGGER.info("do riip log analysis , rule ID: {}", feature.getId());
                fireBeginAnalysisItem(feature);

                Set<String> usedCmd = null;
                if (logMap instanceof RsspLogMap) {
                    RsspLogMap rsspMap = (RsspLogMap) logMap;
                    Set<String> usedCmdSet = new LinkedHashSet<>();
                    // Records each command key the script reads; the LinkedHashSet keeps the order
                    // of first use and drops repeats.
                    rsspMap.setKeyUsedListener((source, cmd) -> {
                        usedCmdSet.add(cmd);
                    });
                    // Backup sign is true only for rules meant for a backup device (suitableDevice
                    // 1) and is cleared again in finally.
                    rsspMap.setBackupSign(feature.getSuitableDevice() != null && feature.getSuitableDevice() == 1);
                    usedCmd = usedCmdSet;
                    rsspMap.setFeature(feature);

                }

                Object evalResult = evalRule(feature);

                if (evalResult != null) {
                    // A non-null script result must be Bindings; any other type raises
                    // ClassCastException, which the generic catch turns into a default or
                    // exception result.
                    result = covertAnalysisResult(feature, (Bindings) evalResult);

                } else {
                    // A script that returns null gets a default result, whose result code is never
                    // set and whose deducted score is 0.
                    result = defaultFeatureResult(feature);
                }
                // 结果增加各个rule规则用到的命令
                if (CollUtil.isNotEmpty(usedCmd)) {
                    result.setUsedCommands(usedCmd);
                }
                // True whenever "$configInfo" has a non-null value, whether the current rule put
                // it or an earlier one did in this run.
                if (preCompiledInspector.getBindings().containsKey("$configInfo")) {
                    if (preCompiledInspector.getBindings().get("$configInfo") != null) {
                        result.setIsConfigTemplateRule(true);
                    }
                }
                // Merges the missing commands found before evaluation with any the script
                // reported, keeping the script's entries.
                if (CollUtil.isNotEmpty(unCollectCommands)) {
                    if (Objects.isNull(result.getUnCollectCommands()) || result.getUnCollectCommands().isEmpty()) {
                        result.setUnCollectCommands(unCollectCommands);
                    } else {
                        result.getUnCollectCommands().addAll(unCollectCommands);
                    }
                }

                // Time filter details are copied only when both the unit and the value are
                // non-blank.
                if (CharSeqUtils.isNotBlank(
                        feature.getLogFilterTimeUnit()) &&
                        CharSeqUtils.isNotBlank(feature.getLogFilterTimeVal())) {
                    result.setLogFilterTimeUnit(feature.getLogFilterTimeUnit());
                    result.setLogFilterTimeVal(feature.getLogFilterTimeVal());
                }


            } catch (AssertionError e) {
                // AssertionError is an Error, so the Exception branch would not catch it; wrapping
                // it gives the end event an Exception.
                exHolder[0] = new ExecutionException(e);
                LOGGER.error("do riip log analysis error, rule ID: {}", feature.getId(), e);
                // Rules of that department get an EXCEPTION result carrying the missing commands,
                // or a generic execution message when none are missing; other rules get a default
                // result. The error message falls back to the exception's class name when it has
                // no message.
                result = dcnDepartment ? defaultFeatureResultWithException(feature, unCollectCommands) : defaultFeatureResult(feature);
                String errorMessage = e.getMessage();
                result.setErrorMessage(errorMessage == null ? e.getClass().getName() : errorMessage);

            } catch (Exception e) {
                exHolder[0] = e;
                LOGGER.error("do riip log analysis error, rule ID: {}", feature.getId(), e);
                result = dcnDepartment ? defaultFeatureResultWithException(feature, unCollectCommands) : defaultFeatureResult(feature);
                String errorMessage = e.getMessage();
                result.setErrorMessage(errorMessage == null ? e.getClass().getName() : errorMessage);
            } finally {
                if (logMap instanceof RsspLogMap) {
                    ((RsspLogMap) logMap).setBackupSign(false);
                }
                result.setCallByTpl(feature.getCallByTpl());
                result.setSuitableDevice(feature.getSuitableDevice());
                if (featureResults == null) {
                    featureResults = new ArrayList<>();
                }
                // Post-processing runs before the result is added, so handleCbgRuleResult searches
                // only the results of earlier items.
                handleResultFinally(feature, result, this.featureResults);
                this.featureResults.add(result);
                // 进度管理
                doneProgress++;
                // Progress is offset + round(done × (100 − offset) / total). Example: offset 20,
                // total 10, done 5 gives 20 + round(5 × 80 / 10) = 60.
                setProgress(offsetProgress + (int) Math.round(doneProgress * (100D - offsetProgress) / totalProgress));

                long useTime = System.currentTimeMillis() - startTime;
                LOGGER.info("do riip log analysis finished, rule ID: {}, time：{}ms", feature.getId(), useTime);
                // The begin event fires for every rule, but the end event only for rules whose
                // callByTpl is true.
                if (Boolean.TRUE.equals(feature.getCallByTpl())) {
                    fireEndAnalysisItem(feature, result, useTime, exHolder[0]);
                }
            }

        }
        return doneProgress;
    }
    /**
     * Any failure in post-processing is logged and swallowed, so the result is still added and the
     * loop goes on.
     */
    protected void handleResultFinally(CmdFeature feature,CmdFeatureResult result,List<CmdFeatureResult> featureResultsList){
        try {
            handleResultByCollectCommand(feature,result);
            handleCbgRuleResult(feature,result,featureResultsList);
        }catch (Exception e){
            LOGGER.error(e.toString(),e);
        }
    }

    /**
     * Only OK results of rules from that department are changed. A rule that used commands missing
     * from the log, or commands whose output carries a timeout tag, is downgraded to EXCEPTION
     * with a suggestion listing them. The score is deducted only when the exception deduct mark is
     * set; otherwise the deducted score stays as it was.
     */
    protected void handleResultByCollectCommand(CmdFeature feature,CmdFeatureResult result) {
        if (result.getResult() != RuleResultType.OK.getValue()) {
            return;
        }
        if (!feature.isDCNDepartment()) {
            return;
        }
        Set<String> unCollectCommands = Objects.isNull(result.getUnCollectCommands()) ? new HashSet<>() : new HashSet<>(result.getUnCollectCommands());
        Set<String> usedCommands = Objects.isNull(result.getUsedCommands()) ? new HashSet<>() : new HashSet<>(result.getUsedCommands());
        Set<String> timeoutUsedCommands=new HashSet<>();
        if(!(Objects.isNull(result.getUsedCommands())||result.getUsedCommands().isEmpty())){
            RsspLogMap rsspMap= (RsspLogMap) preCompiledInspector.getBindings().get("$");
            // 遍历usedCommands，check if timeout
            for (String used:usedCommands) {
                // A command counts as timed out when the map has any non-null value under
                // "timeoutTag " followed by the command.
                Object o = rsspMap.get("timeoutTag " +used);
                if(!(Objects.isNull(o))){
                    timeoutUsedCommands.add(used);
                }
            }

        }
        if(unCollectCommands.isEmpty()&&timeoutUsedCommands.isEmpty()){return;}
        StringBuilder builder = new StringBuilder();
        if(!unCollectCommands.isEmpty()){
            // Example: missing {a} and timed out {b} give the collect-failed tip + "a", then
            // "\r\n", then the timeout tip + "b". Order within each part follows HashSet
            // iteration.
            builder.append(collectFailedTip).append(String.join("\r\n", unCollectCommands));
        }
        if(!timeoutUsedCommands.isEmpty()){
            if(builder.length()>0){builder.append("\r\n");}
            builder.append(I18nUtils.getMessage("pctool_riip_ext_cmd_collect_timeout_contact_admin")).append(String.join("\r\n", timeoutUsedCommands));
        }
        String suggestion = builder.toString();
        result.setSuggestion(suggestion);
        result.setResult(RuleResultType.EXCEPTION.getValue());
        if (Boolean.TRUE.equals(feature.getExceptionDeductMark()))
            result.setDeductedScore(feature.getScore());

    }
    /**
     * For rules of that kind that report ruleIds, the results of those rules already in
     * featureResultsList are attached. If this rule is OK, the worst referenced status is adopted:
     * RISK before PROBLEM before EXCEPTION. Example: referenced results OK, PROBLEM and EXCEPTION
     * make this result PROBLEM with the feature's full score deducted; EXCEPTION deducts only when
     * the deduct mark is set.
     */
    protected void handleCbgRuleResult(CmdFeature feature,CmdFeatureResult result,List<CmdFeatureResult> featureResultsList) {
        if (feature.isCbgRule() && !CollUtil.isEmpty(result.getRuleIds())) {
            Set<String> ruleIdSet = result.getRuleIds();
            List<CmdFeatureResult> list = featureResultsList.stream()
                    .filter(e -> ruleIdSet.contains(e.getFeatureId())).collect(Collectors.toList());
            result.setConfigTemplateRule(list);
            if (result.getResult() != RuleResultType.OK.getValue()) {
                return;
            }
            List<Integer> codes = list.stream().filter(e -> e.getResult() != RuleResultType.OK.getValue())
                    .map(CmdFeatureResult::getResult).collect(Collectors.toList());
            if (codes.contains(RuleResultType.RISK.getValue())) {
                result.setDeductedScore(feature.getScore());
                result.setResult(RuleResultType.RISK.getValue());
            } else if (codes.contains(RuleResultType.PROBLEM.getValue())) {
                result.setDeductedScore(feature.getScore());
                result.setResult(RuleResultType.PROBLEM.getValue());
            } else if (codes.contains(RuleResultType.EXCEPTION.getValue())) {
                if (Boolean.TRUE.equals(feature.getExceptionDeductMark())) {
                    result.setDeductedScore(feature.getScore());
                }
                result.setResult(RuleResultType.EXCEPTION.getValue());
            }

        }
    }

    /**
     * 获取已经获取的命令中，不存在的命令
     * @param feature
     * @return
     */
    protected Set<String> getNotExistCollectCommands(CmdFeature feature) {
        // Any failure is logged and the empty set is returned. On success the LinkedHashSet is
        // replaced by Collectors.toSet, so the order of the returned commands is not kept.
        Set<String> notExistCommands = new LinkedHashSet<>();
        Set<String> algoCommands = new LinkedHashSet<>();
        try {
            RsspLogMap rsspLogMap = (RsspLogMap) preCompiledInspector.getBindings().get("$");

            // Only algorithm rules of type 0 or 2 contribute commands, trimmed and without
            // repeats.
            List<Integer> filterAlgType = Arrays.asList(0, 2);
            for (CmdFeature.CmdRule rule : feature.getAlgorithm()) {
                if (filterAlgType.contains(rule.getType())) {
                    algoCommands.add(rule.getCmd().trim());
                }
            }
            Boolean backupFlag = false;
            if (feature.getSuitableDevice() != null && feature.getSuitableDevice() == 1) {
                backupFlag = true;
            }
            final Boolean backupFlagFinal = backupFlag;


            // For backup-device rules each command is looked up as "backup " + command, matching
            // the key prefix used for the backup device's output.
            notExistCommands = algoCommands.stream().filter(cmd -> hasCommandError(
                    rsspLogMap,
                    backupFlagFinal ? "backup " + cmd : cmd
            )).collect(Collectors.toSet());

        } catch (Exception e) {
            LOGGER.error("handleAnalysisBefore error", e);
        }
        return notExistCommands;
    }

    /**
     * A command with no reader in the log counts as an error, so a command that was never
     * collected is reported as missing. Otherwise at most the first 10 lines are joined with
     * "\r\n" and tested against ERROR_OUTPUT_PATTERN; a read failure becomes CmdEchoException.
     */
    private boolean hasCommandError(RsspLogMap logFile, String checkedCmd) {
        BufferedReader br = logFile.getReader(checkedCmd);
        if (br == null) {
            return true;
        }
        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            for (int i = 0; i < 10; i++) {
                line = br.readLine();
                if (line != null) {
                    sb.append(line).append("\r\n");
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            throw new CmdEchoException(e);
        }

        return sb.toString().matches(ERROR_OUTPUT_PATTERN);
    }

    /**
     * exceptionType 2 with a generic execution message is used when no commands are missing, and
     * exceptionType 1 with the collect-failed tip and the command list otherwise. The score is
     * deducted only when the exception deduct mark is true.
     */
    protected CmdFeatureResult defaultFeatureResultWithException(CmdFeature feature, Set<String> unCollectCommands) {
        CmdFeatureResult result = new CmdFeatureResult();
        result.setFeatureId(feature.getId());
        result.setResult(RuleResultType.EXCEPTION.getValue());
        result.setRuleId(feature.getRuleId());
        result.setFeatureName(feature.getConclusion());
        result.setFaultType(feature.getFaultType());
        result.setRiskType(feature.getRiskType());
        result.setFaultLevel(feature.getFaultLevel());
        result.setDescription(feature.getFaultRemark());
        if (Boolean.TRUE.equals(feature.getExceptionDeductMark()))
            result.setDeductedScore(feature.getScore());
        result.setComL3List(feature.getComL3List());
        result.setVersion(feature.getVersion());
        result.setOccurProbability(feature.getOccurProbability());
        if (unCollectCommands.isEmpty()) {
            result.setExceptionType(2);
            result.setSuggestion(I18nUtils.getMessage("pctool_riip_ext_rule_exec_exception"));
        } else {
            result.setExceptionType(1);
            String suggestion = String.join("\r\n", unCollectCommands);
            result.setSuggestion(collectFailedTip + suggestion);
            result.setUnCollectCommands(unCollectCommands);
        }
        return result;
    }

    /**
     * A timeout of zero or less evaluates the script on the caller's thread with no time limit. A
     * missing compiled script raises NullPointerException with the localized parse-failed message
     * and the feature id, which doRiipAnalysis turns into a failed result.
     */
    private Object evalRule(CmdFeature feature) throws Exception {
        Object evalResult;
        if (feature.getExecuteTimeoutSeconds() <= 0) {
            // 执行解析脚本
            CompiledScript riipScript = preCompiledInspector.getRiipScript(feature.getId());
            if (riipScript == null) {
                throw new NullPointerException(I18nUtils.getMessage("pctool_riip_ext_rule_parse_failed") + feature.getId());
            }
            evalResult = riipScript.eval();
        } else {

            evalResult = unsafeEvalRiipRule(feature);
        }
        return evalResult;
    }

    /**
     * Evaluates the rule on an executor thread and waits for it up to the timeout plus 3 seconds.
     * A task scheduled at the timeout stops the thread and records a timeout error if no result
     * has been stored yet, so a script that legitimately returns null is also treated as timed
     * out. The thread is always released afterwards. Errors are rethrown to the caller, and a
     * cancellation seen after the wait wins over the result.
     */
    protected Object unsafeEvalRiipRule(CmdFeature feature) throws Exception {
        AtomicReference<Object> evalResultHolder = new AtomicReference<>();
        AtomicReference<Exception> exHolder = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        UnsafeThread execTask = UNSAFE_EXECUTOR.execute(() -> {
            try {
                CompiledScript riipScript = preCompiledInspector.getRiipScript(feature.getId());
                if (riipScript == null) {
                    throw new NullPointerException(I18nUtils.getMessage("pctool_riip_ext_rule_parse_failed") + feature.getId());
                }
                evalResultHolder.set(riipScript.eval());
            } catch (AssertionError e) {
                // Wrapped for the same reason as in doRiipAnalysis, so the error can be rethrown
                // as an Exception.
                exHolder.set(new ExecutionException(e));
            } catch (Exception e) {
                exHolder.set(e);
            } finally {
                latch.countDown();
            }
        });
        UNSAFE_EXECUTOR.schedule(() -> {
            if (evalResultHolder.get() == null) {
                try {
                    UNSAFE_EXECUTOR.stop(execTask);
                } finally {
                    exHolder.set(new ExecutionException(
                            I18nUtils.getMessage("pctool_riip_ext_rule_id") + feature.getId() + I18nUtils.getMessage("pctool_riip_ext_timeout")));
                    latch.countDown();
                }
            }
            latch.countDown();
        }, feature.getExecuteTimeoutSeconds(), TimeUnit.SECONDS);

        try {
            // The 3 extra seconds give the scheduled timeout task time to stop the thread and
            // count down before this wait gives up; the boolean is only logged.
            boolean timeout = latch.await(feature.getExecuteTimeoutSeconds() + 3L, TimeUnit.SECONDS);
            LOGGER.debug("wait inspect timeout: {}", timeout);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and null is returned, so doRiipAnalysis gives the
            // rule a default result.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            UNSAFE_EXECUTOR.release(execTask);
        }

        // Checked after the wait, so a task cancelled while a script ran stops here and does not
        // return that script's result.
        if (canceled) {
            throw new CancellationException();
        }
        Exception exception = exHolder.get();
        if (exception != null) {
            throw exception;
        }
        return evalResultHolder.get();
    }

    /**
     * Wraps script source in an immediately invoked function that returns main(). Example:
     * "function main(){return 1}" becomes "(function(){\nfunction main(){return 1}\nreturn
     * main()})();".
     */
    protected String buildMainClosuresFunction(String s) {
        return "(function(){\n" +
                s +
                "\n" +
                "return main()" + "})();";
    }

    /**
     * Same wrapping as buildMainClosuresFunction, without the call to main, so the expression
     * evaluates to undefined unless the source itself returns.
     */
    protected String buildClosuresFunction(String s) {
        return "(function(){\n" +
                s +
                "\n" +
                "})();";
    }

    /**
     * Evaluates the combined feature script once and walks its "wrapList" entries. Each entry
     * carries an id and per-command logs; entries whose id matches no feature in otherFeatures are
     * skipped. If featureResults is still empty afterwards, even after a script failure, every
     * feature in otherFeatures gets a default result.
     */
    protected int doFeatureAnalysis(int offsetProgress, int totalProgress, int doneProgress,
                                    List<CmdFeature> otherFeatures) {
        try {
            // A ScriptException here is rethrown as ExecutionException; the finally block still
            // adds the default results when nothing was recorded.
            Bindings compiledFeatureScripts = (Bindings) preCompiledInspector.getFeatureScript().eval();
            Bindings wrapListValues = (Bindings) compiledFeatureScripts.get("wrapList");
            RsspLogMap rsspLogMap = (RsspLogMap) preCompiledInspector.getBindings().get("$");
            int i = 0;
            CmdFeatureResult result;
            for (Map.Entry<String, Object> entry : wrapListValues.entrySet()) {
                result = null;
                Bindings value = (Bindings) entry.getValue();
                Bindings logs = (Bindings) value.get("logs");
                String id = (String) value.get("id");
                Optional<CmdFeature> featureOptional =
                        otherFeatures.stream().filter(f -> f.getId() != null

                                && f.getId().equals(id)

                        ).findFirst();

                if (!featureOptional.isPresent()) {
                    continue;
                }
                CmdFeature feature = featureOptional.get();
                StringBuilder errorBuilder = new StringBuilder();
                // Total use time and error text are gathered from the entry's logs, and any
                // non-blank error text is later passed to the end event as a RuntimeException.
                long useTime = collectUseTimeAndErrors(logs, errorBuilder);
                String errorMsg = errorBuilder.toString();
                result = covertAnalysisResult(feature, value);
                result.setErrorMessage(errorMsg);
                if (matchLogContent) {
                    List<CmdFeatureResult.MatchInfo> matchInfos = collectMatchInfos(logs);
                    result.setMatchLogContents(matchInfos);
                }
                if (featureResults == null) {
                    featureResults = new ArrayList<>();
                }
                if (feature.isDCNDepartment()) {
                    // Rules of that department are checked for missing commands after the script
                    // result has been converted.
                    result = handleNonRiipResult(feature, result, rsspLogMap);
                }
                featureResults.add(result);
                // Unlike the riip loop, the begin event fires here after the result is built and
                // stored.
                fireBeginAnalysisItem(feature);
                if (Boolean.TRUE.equals(feature.getCallByTpl())) {
                    fireEndAnalysisItem(feature, result, useTime, CharSeqUtils.isNotBlank(errorMsg) ? new RuntimeException(errorMsg) : null);
                }
            }
            //进度管理
            doneProgress = doneProgress + otherFeatures.size();
            // The pre-increment adds one more to the count passed on and returned. Example: offset
            // 10, total 4, done 0 and three features give done 3, then 4, so progress is 10 +
            // round(4 × 90 / 4) = 100.
            setProgress(offsetProgress + +(int) Math.round(++doneProgress * (100D - offsetProgress) / totalProgress));
        } catch (ScriptException e) {
            throw new ExecutionException(e);
        } finally {
            if (featureResults == null) {
                featureResults = new ArrayList<>();
            }
            // Checks the whole result list, not only results from this batch, so defaults are
            // added only when nothing at all has been recorded yet.
            if (featureResults.isEmpty()) {
                for (CmdFeature feature : otherFeatures) {
                    CmdFeatureResult result = defaultFeatureResult(feature);
                    featureResults.add(result);
                    fireBeginAnalysisItem(feature);
                    if (Boolean.TRUE.equals(feature.getCallByTpl())) {
                        fireEndAnalysisItem(feature, result, 0L, null);
                    }
                }
            }
        }
        return doneProgress;
    }

    /**
     * Unlike getNotExistCollectCommands, every algorithm command is checked as stored, with no
     * type filter, no trimming and no backup prefix. Only OK results change: they become EXCEPTION
     * with exceptionType 1 and a collect-failed suggestion, and the score is deducted only when
     * the deduct mark is true, otherwise 0.
     */
    protected CmdFeatureResult handleNonRiipResult(CmdFeature feature, CmdFeatureResult result, RsspLogMap rsspMap) {
        Set<String> unCollectCmds = new LinkedHashSet<>();
        for (CmdFeature.CmdRule cmdRule : feature.getAlgorithm()) {
            String cmd = cmdRule.getCmd();
            boolean hasError = hasCommandError(rsspMap, cmd);
            if (hasError) {
                unCollectCmds.add(cmd);
            }
        }
        if (result.getResult() == RuleResultType.OK.getValue() && !unCollectCmds.isEmpty()) {
            result.setResult(RuleResultType.EXCEPTION.getValue());
            result.setDeductedScore(Boolean.TRUE.equals(feature.getExceptionDeductMark()) ? feature.getScore() : 0);
            result.setExceptionType(1);
            String unCollectSuggestionPrefix = collectFailedTip;
            String suggestion = String.join("\r\n", unCollectCmds);
            result.setSuggestion(unCollectSuggestionPrefix + suggestion);
            result.setUnCollectCommands(unCollectCmds);
        }
        return result;
    }

    /**
     * Adds the numeric useTime of every log entry and ignores values that are not numbers. Each
     * non-blank evalErr string is appended followed by "\r\n"; keys with no logs give 0 and an
     * empty text.
     */
    private long collectUseTimeAndErrors(Bindings logs, StringBuilder errorBuilder) {
        long maxUseTime = 0;
        for (Map.Entry<String, Object> log : logs.entrySet()) {
            Bindings logInfo = (Bindings) log.getValue();
            Object useTime = logInfo.get("useTime");
            if (useTime instanceof Number) {
                maxUseTime+=((Number) useTime).longValue();
            }
            Object evalErr = logInfo.get("evalErr");
            if (evalErr instanceof String && CharSeqUtils.isNotBlank((String) evalErr)) {
                errorBuilder.append(evalErr).append("\r\n");
            }
        }
        return maxUseTime;
    }


    /**
     * Each reported match becomes a MatchInfo; the line is set only when lineNum is a number, and
     * matches whose "str" is missing, not a string or blank are dropped.
     */
    private List<CmdFeatureResult.MatchInfo> collectMatchInfos(Bindings logs) {
        List<CmdFeatureResult.MatchInfo> matchInfos = new ArrayList<>(16);
        for (Map.Entry<String, Object> log : logs.entrySet()) {
            Bindings logInfo = (Bindings) log.getValue();
            Bindings rsMatchInfos = (Bindings) logInfo.get("rsMatchInfos");
            if (rsMatchInfos == null || CollUtil.isEmpty(rsMatchInfos.values())) {
                continue;
            }
            for (Object matchObject : rsMatchInfos.values()) {
                Bindings matchData = (Bindings) matchObject;
                CmdFeatureResult.MatchInfo matchInfo = new CmdFeatureResult.MatchInfo();
                Object line = matchData.get("lineNum");
                if (line instanceof Number) {
                    matchInfo.setLine(((Number) line).longValue());
                }
                Object content = matchData.get("str");
                if (content instanceof String) {
                    matchInfo.setContent(content.toString());
                }
                if (CharSeqUtils.isNotBlank(matchInfo.getContent())) {
                    matchInfos.add(matchInfo);
                }
            }
        }
        return matchInfos;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    protected void fireBeginAnalysisItem(CmdFeature feature) {
        // Listeners are called in list order on the analysing thread, and an exception from one
        // stops the rest.
        for (InspectPointEvent ip : inspectPointEventListeners) {
            ip.beginAnalysisItem(this, feature);
        }
    }

    protected void fireEndAnalysisItem(CmdFeature feature, CmdFeatureResult result, long useTime, Exception ex) {
        for (InspectPointEvent ip : inspectPointEventListeners) {
            ip.endAnalysisItem(this, feature, result, useTime, ex);
        }
    }

    /**
     * Copies the feature's descriptive fields and advice. The result code is left unset and the
     * deducted score is 0.
     */
    protected CmdFeatureResult defaultFeatureResult(CmdFeature feature) {
        CmdFeatureResult result = new CmdFeatureResult();
        result.setFeatureId(feature.getId());
        result.setRuleId(feature.getRuleId());
        result.setFeatureName(feature.getConclusion());
        result.setFaultType(feature.getFaultType());
        result.setRiskType(feature.getRiskType());
        result.setFaultLevel(feature.getFaultLevel());
        result.setDescription(feature.getFaultRemark());
        result.setSuggestion(feature.getAdvice());
        result.setDeductedScore(0);
        result.setComL3List(feature.getComL3List());
        result.setVersion(feature.getVersion());
        result.setOccurProbability(feature.getOccurProbability());
        return result;
    }

    /**
     * Builds on the default result and then applies the script's values in order: result code,
     * score, ruleIds, missing commands, done flag, data overrides, placeholders, config template,
     * keywords and basic inspect. Placeholders are replaced after the data overrides, so text
     * supplied through data is substituted too.
     */
    protected CmdFeatureResult covertAnalysisResult(CmdFeature feature, Bindings resultBindings) {
        CmdFeatureResult result = defaultFeatureResult(feature);

        Object resultObj = resultBindings.get("result");
        // A missing or non-numeric "result" is treated as 0.
        if (!(resultObj instanceof Number)) {
            resultObj = 0;
        }
        result.setResult(((Number) resultObj).intValue());

        int scriptResult = result.getResult();
        // Changes the feature itself, so a null deduct mark stays false on the feature after this
        // call.
        if (Objects.isNull(feature.getExceptionDeductMark())) {
            feature.setExceptionDeductMark(false);
        }
        // Codes 0 and 3 deduct nothing, code 4 deducts the score only with the deduct mark, and
        // any other code deducts the full feature score. fillResultData may override the amount.
        if (scriptResult != 0 && scriptResult != 3) {
            // 扣分
            result.setDeductedScore(feature.getScore());
            if (scriptResult == 4) {
                result.setDeductedScore(Boolean.TRUE.equals(feature.getExceptionDeductMark()) ? feature.getScore() : 0);
            }
        }

        // Each value is cast to String, so a non-string id from the script raises
        // ClassCastException.
        Bindings ruleIdsScriptObj = (Bindings) resultBindings.get("ruleIds");
        if (ruleIdsScriptObj != null && CollUtil.isNotEmpty(ruleIdsScriptObj.values())) {
            Collection<Object> ruleIds = ruleIdsScriptObj.values();
            Set<String> ruleIdList = new HashSet<>();
            for (Object ruleId : ruleIds) {
                ruleIdList.add((String) ruleId);
            }
            result.setRuleIds(ruleIdList);
        }

        fillUnCollectCommands(resultBindings, result);

        boolean done = Boolean.TRUE.equals(resultBindings.get("done"));
        result.setDone(done);

        fillResultData(resultBindings, result, scriptResult);

        Object varMap = resultBindings.get("varMap");
        if (varMap instanceof Bindings && !((Bindings) varMap).isEmpty()) {
            replacePlaceholders(result, (Bindings) varMap);
        }

        fillConfigTemplate(resultBindings, result);

        fillKeywordInfos(resultBindings, result);
        fillBasicInspect(resultBindings, result);

        return result;
    }
    /**
     * A single BasicInspect receives every entry in turn, so a field a later entry sets replaces
     * the earlier value, and a field a later entry lacks keeps the earlier one. Null cells become
     * "".
     */
    private void fillBasicInspect(Bindings resultBindings, CmdFeatureResult result) {
        Bindings basicInspects = (Bindings) resultBindings.get("basicInspects");
        if (CollUtil.isEmpty(basicInspects) || CollUtil.isEmpty(basicInspects.values())) {
            return ;
        }
        CmdFeatureResult.BasicInspect basicInspect = new CmdFeatureResult.BasicInspect();
        for (Object o : basicInspects.values()) {
            Bindings basicInfo = (Bindings) o;
            basicInspect.setSheet(ObjectUtil.defaultIfNull(basicInfo.get("sheet"), "").toString());
            Bindings headerInfo = (Bindings) basicInfo.get("header");
            if (headerInfo != null && CollUtil.isNotEmpty(headerInfo.values())) {
                Collection<Object> header = headerInfo.values();
                List<String> headerList = new ArrayList<>();
                for (Object headerItem : header) {
                    headerList.add(ObjectUtil.defaultIfNull(headerItem, "").toString());
                }
                basicInspect.setHeader(headerList);
            }
            Bindings contentInfo = (Bindings) basicInfo.get("content");
            if (contentInfo != null && CollUtil.isNotEmpty(contentInfo.values())) {
                Collection<Object> content = contentInfo.values();
                List<List<String>> list = new ArrayList<>();
                for (Object row : content) {
                    Bindings rowInfo = (Bindings) row;
                    List<String> rowList = new ArrayList<>();
                    for (Object rowItem : rowInfo.values()) {
                        rowList.add(ObjectUtil.defaultIfNull(rowItem, "").toString());
                    }
                    list.add(rowList);
                }
                basicInspect.setContent(list);
            }
        }
        result.setBasicInspect(basicInspect);
    }
    /**
     * Any set already on the result is replaced, not merged; each value must be a String.
     */
    private void fillUnCollectCommands(Bindings resultBindings, CmdFeatureResult result) {
        Bindings unCollectCommands = (Bindings) resultBindings.get("unCollectCommands");
        if (unCollectCommands != null && !unCollectCommands.isEmpty()) {
            Set<String> commands = new HashSet<>();
            for (Object o : unCollectCommands.values()) {
                String cmd = (String) o;
                commands.add(cmd);
            }
            result.setUnCollectCommands(commands);
        }
    }

    /**
     * Does nothing when the script reported no configTemplateDetails. Modules are kept only when
     * they have items, and items without a type are skipped. Each nested rule is converted
     * recursively against an empty CmdFeature, then named from its own "featureName". The nested
     * rule list is always set here, possibly empty, and handleCbgRuleResult may replace it later.
     */
    private void fillConfigTemplate(Bindings resultBindings, CmdFeatureResult result) {
        Bindings configTemplateData = (Bindings) resultBindings.get("configTemplateDetails");

        if (configTemplateData == null) {
            return;
        }
        CmdFeatureResult.ConfigTemplateInfo configTemplate = new CmdFeatureResult.ConfigTemplateInfo();
        result.setConfigTemplateInfo(configTemplate);
        Bindings info = (Bindings) configTemplateData.get("info");
        if (info != null && CollUtil.isNotEmpty(info.values())) {
            configTemplate.setId(ObjectUtil.defaultIfNull(info.get("id"), "").toString());
            configTemplate.setName(ObjectUtil.defaultIfNull(info.get("name"), "").toString());
            configTemplate.setTemplateId(ObjectUtil.defaultIfNull(info.get("templateId"), "").toString());
        }

        Bindings template = (Bindings) configTemplateData.get("template");
        if (template != null && CollUtil.isNotEmpty(template.values())) {
            Collection<Object> templates = template.values();
            List<CmdFeatureResult.ConfigTemplateModule> modules = new ArrayList<>();
            for (Object o : templates) {
                CmdFeatureResult.ConfigTemplateModule configTemplateModule = new CmdFeatureResult.ConfigTemplateModule();
                Bindings moduleData = (Bindings) o;
                configTemplateModule.setModule(moduleData.get("module").toString());
                Bindings items = (Bindings) moduleData.get("items");
                if (items != null && !CollUtil.isEmpty(items.values())) {
                    Collection<Object> itemValues = items.values();
                    List<CmdFeatureResult.ConfigTemplateItem> moduleItems = new ArrayList<>();
                    for (Object itemObject : itemValues) {
                        CmdFeatureResult.ConfigTemplateItem configTemplateItem = new CmdFeatureResult.ConfigTemplateItem();
                        Bindings itemData = (Bindings) itemObject;
                        if (itemData.get("type") == null) continue;
                        String type = itemData.get("type").toString();
                        String cmd = itemData.get("cmd").toString();
                        configTemplateItem.setType(type);
                        configTemplateItem.setCmd(cmd);
                        Object parentCmd = itemData.get("parentCmd");
                        // Empty and absent parent commands are treated the same and leave
                        // parentCmd unset.
                        if (parentCmd == null || "".equals(parentCmd)) {
                            moduleItems.add(configTemplateItem);
                        } else {
                            configTemplateItem.setParentCmd((String) parentCmd);
                            moduleItems.add(configTemplateItem);
                        }
                    }
                    configTemplateModule.setItems(moduleItems);
                    modules.add(configTemplateModule);
                }
            }
            result.setConfigTemplateModule(modules);
        }
        Bindings rules = (Bindings) configTemplateData.get("rules");
        Collection<Object> ruleRestults = CollUtil.newArrayList();

        if (rules != null && !CollUtil.isEmpty(rules.values())) {
            ruleRestults.addAll(rules.values());
        }
        List<CmdFeatureResult> configTemplateRules = new ArrayList<>();
        for (Object ruleObject : ruleRestults) {
            CmdFeatureResult curResult = covertAnalysisResult(new CmdFeature(), (Bindings) ruleObject);
            String featureName = ((Bindings) ruleObject).getOrDefault("featureName", "").toString();
            curResult.setFeatureName(featureName);
            configTemplateRules.add(curResult);
        }
        result.setConfigTemplateRule(configTemplateRules);
    }

    /**
     * Each keyword entry becomes a KeywordInfo in which every missing field is stored as ""
     * instead of null.
     */
    private void fillKeywordInfos(Bindings resultBindings, CmdFeatureResult result) {
        Bindings keywords = (Bindings) resultBindings.get("keywords");
        if (keywords != null && CollUtil.isNotEmpty(keywords.values())) {
            Collection<Object> keywordInfos = keywords.values();
            List<CmdFeatureResult.KeywordInfo> keywordInfoList = new ArrayList<>();
            for (Object o : keywordInfos) {
                Bindings k = (Bindings) o;
                CmdFeatureResult.KeywordInfo keywordInfo = new CmdFeatureResult.KeywordInfo();

                keywordInfo.setKeywordId(ObjectUtil.defaultIfNull(k.get("keywordId"), "").toString());
                keywordInfo.setKeywordMatch(ObjectUtil.defaultIfNull(k.get("keywordMatch"), "").toString());
                keywordInfo.setExtractInfo(ObjectUtil.defaultIfNull(k.get("extractInfo"), "").toString());

                keywordInfo.setErrorReason(ObjectUtil.defaultIfNull(k.get("errorReason"), "").toString());
                keywordInfo.setErrorReasonSource(ObjectUtil.defaultIfNull(k.get("errorReasonSource"), "").toString());

                keywordInfo.setAdvice(ObjectUtil.defaultIfNull(k.get("advice"), "").toString());
                keywordInfo.setAdviceSource(ObjectUtil.defaultIfNull(k.get("adviceSource"), "").toString());

                keywordInfo.setLogExample(ObjectUtil.defaultIfNull(k.get("logExample"), "").toString());


                keywordInfo.setCommand(ObjectUtil.defaultIfNull(k.get("command"), "").toString());

                keywordInfo.setVersion(ObjectUtil.defaultIfNull(k.get("version"), "").toString());
                keywordInfo.setLogLine(ObjectUtil.defaultIfNull(k.get("logLine"), "").toString());
                keywordInfo.setTimeStamp(ObjectUtil.defaultIfNull(k.get("timeStamp"), "").toString());

                keywordInfo.setExtracts(ObjectUtil.defaultIfNull(k.get("extracts"), "").toString());

                keywordInfoList.add(keywordInfo);
            }
            result.setKeywordInfoList(keywordInfoList);
        }
    }

    /**
     * Description, suggestion and fault level are overridden only by non-blank strings. A numeric
     * score replaces the deducted score for every code other than 0 and 3, including code 4
     * whatever the deduct mark says.
     */
    private void fillResultData(Bindings resultBindings, CmdFeatureResult result, int scriptResult) {
        Bindings data = (Bindings) resultBindings.get("data");

        if (data != null && !data.isEmpty()) {

            Object faultRemark = data.get("faultRemark");
            if (faultRemark instanceof String && CharSeqUtils.isNotBlank((String) faultRemark)) {
                result.setDescription((String) faultRemark);
            }
            Object advice = data.get("advice");
            if (advice instanceof String && CharSeqUtils.isNotBlank((String) advice)) {
                result.setSuggestion((String) advice);
            }
            Object faultLevel = data.get("faultLevel");
            if (faultLevel instanceof String && CharSeqUtils.isNotBlank((String) faultLevel)) {
                result.setFaultLevel((String) faultLevel);
            }

            if (scriptResult != 0 && scriptResult != 3) {
                Object score = data.get("score");
                if (score instanceof Number) {
                    result.setDeductedScore(((Number) score).intValue());
                }
            }

        }
    }


    /**
     * Replaces every "${name}" in the description and the suggestion with the variable's text.
     * Null becomes "null", basic types use toString, and any other value goes through
     * placeholderValueOf. Example: varMap {count: 3} turns "found ${count} errors" into "found 3
     * errors".
     */
    private static void replacePlaceholders(CmdFeatureResult result, Bindings context) {
        boolean nonBlankDes = CharSeqUtils.isNotBlank(result.getDescription());
        boolean nonBlankSuggestion = CharSeqUtils.isNotBlank(result.getSuggestion());
        if (!nonBlankDes && !nonBlankSuggestion) {
            return;
        }

        for (Map.Entry<String, Object> entry : context.entrySet()) {
            String varName = entry.getKey();
            Object varValue = entry.getValue();
            if (varValue == null) {
                varValue = "null";
            } else if (!ClassUtil.isBasicType(varValue.getClass())) {
                varValue = placeholderValueOf(varName, varValue);
            }

            if (nonBlankDes) {
                result.setDescription(result.getDescription().replace("${" + varName + "}"
                        , varValue.toString()));
            }
            if (nonBlankSuggestion) {
                result.setSuggestion(result.getSuggestion().replace("${" + varName + "}",
                        varValue.toString()));
            }
        }
    }

    /**
     * Bindings containing key "0" are treated as a script array, and only their values are written
     * as a JSON array; anything else is written as JSON directly. On failure the placeholder
     * becomes "${name:message}" so the text shows which variable failed.
     */
    private static Object placeholderValueOf(String varName, Object v) {
        try {
            if (v instanceof Bindings && ((Bindings) v).containsKey("0")) {
                return JSONUtil.toJsonStr(((Bindings) v).values());
            } else {
                return JSONUtil.toJsonStr(v);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                return "${" + varName + ":" + ex.getMessage() + "}";
            } else {
                return "${" + varName + ":" + I18nUtils.getMessage("pctool_riip_ext_get_val_error") + "}";
            }
        }
    }

    @Override
    protected void doLogCollect0() throws Exception {

    }

    /**
     * Returns without a change when there is no driver script or no completion callback. The
     * function name binding is put before evaluation so the driver script can select the offline
     * device info path. A null script result leaves deviceInfo unset and fires no event, and a
     * ScriptException becomes an IOException.
     */
    protected void fetchDeviceInfo()
            throws IOException {
        CompiledScript driverScript = preCompiledInspector.getDriverScript();
        BiConsumer<S, DeviceInfo> deviceFetchCompletedEvent = this.deviceFetchCompletedEvent;
        if (driverScript == null || deviceFetchCompletedEvent == null) {
            return;
        }
        Bindings eval;
        try {
            preCompiledInspector.getBindings().put("__riip_func_name__", "getDeviceInfoOffline");
            eval = (Bindings) driverScript.eval();
            if (eval == null) {
                return;
            }
        } catch (ScriptException e) {
            throw new IOException(e);
        }
        this.deviceInfo = CrtUtils.getDeviceInfo(eval);
        deviceFetchCompletedEvent.accept((S) this, this.deviceInfo);

    }

    @Override
    public void resetState() throws IOException {
        // Only aborted or cancelled tasks can be reset. The analysis output files are deleted,
        // then bindings, results and the cancel flag are cleared before the base state is reset.
        if (getState() != State.ABORTED && getState() != State.CANCELED) {
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_only_aborted_can_reset"));
        }
        Files.deleteIfExists(new File(workspace, STR_ANALYSIS_ERROR_LOG_FILENAME).toPath());
        Files.deleteIfExists(new File(workspace, STR_RULE_RESULT_FILENAME).toPath());
        clearInspectorSpacialBindings();
        featureResults = null;
        canceled = false;
        super.resetState();
    }

    /**
     * Does nothing when no inspector has been set, so it is harmless in finally blocks and on
     * reset.
     */
    protected void clearInspectorSpacialBindings() {
        if (preCompiledInspector != null) {
            preCompiledInspector.resetBindings();
        }
    }

    /**
     * Returns the fallback without storing it, so IS_SHOW_CONSOLE_LOG is read again on each call.
     * The cast through Object compiles whatever the declared type of SimpleConsole.INSTANCE is;
     * whether it succeeds depends on that instance's runtime class.
     */
    public NullConsole getConsole() {
        NullConsole console = this.console;
        if (console != null) {
            return console;
        }
        if (BaseLogCollector.IS_SHOW_CONSOLE_LOG) {
            return (NullConsole) (Object) SimpleConsole.INSTANCE;
        } else {
            return NullConsole.INSTANCE;
        }
    }

    /**
     * A null argument stores the fallback chosen now, so later changes to IS_SHOW_CONSOLE_LOG no
     * longer affect this task.
     */
    public void setConsole(NullConsole console) {
        if (console == null) {
            if (BaseLogCollector.IS_SHOW_CONSOLE_LOG) {
                this.console = (NullConsole) (Object) SimpleConsole.INSTANCE;
            } else {
                this.console = NullConsole.INSTANCE;
            }
        } else {
            this.console = console;
        }
    }

    public File getLogFile() {
        return logFile;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    public File getWorkspace() {
        return workspace;
    }

    public void setWorkspace(File workspace) {
        this.workspace = workspace;
    }

    public String getDriverScript() {
        return driverScript;
    }

    public void setDriverScript(String driverScript) {
        this.driverScript = driverScript;
    }

    public List<CmdFeature> getFeatures() {
        return features;
    }

    /**
     * The list is kept by reference; filterByDeviceType may hand back this same list.
     */
    public void setFeatures(List<CmdFeature> features) {
        this.features = features;
    }

    public List<CmdFeatureResult> getFeatureResults() {
        return featureResults;
    }

    /**
     * Analysis appends to whatever list is given here; a null list is replaced with a new one on
     * the next result.
     */
    public void setFeatureResults(List<CmdFeatureResult> featureResults) {
        this.featureResults = featureResults;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public BiConsumer<S, DeviceInfo> getDeviceFetchCompletedEvent() {
        return deviceFetchCompletedEvent;
    }

    public void setDeviceFetchCompletedEvent(BiConsumer<S, DeviceInfo> deviceFetchCompletedEvent) {
        this.deviceFetchCompletedEvent = deviceFetchCompletedEvent;
    }

    public Function<S, Map<String, Object>> getExtendDataGetter() {
        return extendDataGetter;
    }

    public void setExtendDataGetter(Function<S, Map<String, Object>> extendDataGetter) {
        this.extendDataGetter = extendDataGetter;
    }

    public LogMapFinder getLogMapFinder() {
        return logMapFinder;
    }

    public void setLogMapFinder(LogMapFinder logMapFinder) {
        this.logMapFinder = logMapFinder;
    }

    public PreCompiledInspector getPreCompiledInspector() {
        return preCompiledInspector;
    }

    public void setPreCompiledInspector(PreCompiledInspector preCompiledInspector) {
        this.preCompiledInspector = preCompiledInspector;
    }

    public boolean isMatchLogContent() {
        return matchLogContent;
    }

    /**
     * Read once for each batch entry in doFeatureAnalysis; riip rules are not affected.
     */
    public void setMatchLogContent(boolean matchLogContent) {
        this.matchLogContent = matchLogContent;
    }
}
