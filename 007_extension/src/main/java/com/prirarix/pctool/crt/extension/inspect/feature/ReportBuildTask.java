/*
 * Builds report rows from an already-collected log by running the JavaScript rules of type
 * "riip-statistic" against it, without collecting anything itself. doLogAnalysis0 resolves the
 * Inspector, gets a log map (either the one given or one loaded from the log file) and reads
 * device info from it. It then calls doLogMapAnalysis, which exposes the log and console to the
 * script engine and hands the matching rules to doRiipAnalysis. For each rule, the script lists
 * report sheets and each sheet's row function streams rows. Missing cells are filled from OGNL
 * default expressions, and each finished row goes to the ReportRowConsumer.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.ReportExportInfo;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionException;
import com.prirarix.pctool.crt.extension.inspect.handle.BaseRowConsumer;
import com.prirarix.pctool.crt.extension.inspect.handle.ReportRowConsumer;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.log.LogMap;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import lombok.Getter;
import lombok.Setter;

import ognl.Ognl;
import ognl.OgnlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报告build任务
 * <p>
 * 不提供日志采集功能，{@link #doLogMapAnalysis(ILogMap)} 方法实现提取RIIP的数据，并收集设备指纹
 *
 * @param <T> TaskInfo
 */
public class ReportBuildTask<T extends BaseTaskInfo>
        extends AbstractOfflineTask<ReportBuildTask<T>, T> {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportBuildTask.class);

    /**
     * When set by the first constructor, analysis uses this map directly and never opens the log
     * file.
     */
    protected ILogMap logMap;

    /**
     * May be null at construction; doLogAnalysis0 then obtains it through inspectorGetter before
     * any script runs.
     */
    private Inspector inspector;
    // 行消息回调函数
    private ReportRowConsumer<T, ReportBuildTask<T>> rowConsumer;
    // 延迟获取Inspector的函数
    @Setter
    @Getter
    private Function<ReportBuildTask<T>, Inspector> inspectorGetter;

    /**
     * Gives the superclass no log file and RIIP disabled, because the data comes from the supplied
     * log map; features are taken from the inspector when one is given.
     */
    public ReportBuildTask(T taskInfo, ILogMap logMap, Inspector inspector) {
        super(taskInfo, null, false);
        this.logMap = logMap;
        this.inspector = inspector;
        if (!Objects.isNull(inspector)) {
            this.features = inspector.getFeatures();
        }
    }

    /**
     * Loads the log from logFile at analysis time, since logMap stays null here.
     */
    public ReportBuildTask(T taskInfo, File logFile, boolean enableRiip, Inspector inspector) {
        super(taskInfo, logFile, enableRiip);
        this.inspector = inspector;
        if (!Objects.isNull(inspector)) {
            this.features = inspector.getFeatures();
        }
    }

    /**
     * Report building only analyses existing logs, so it reports no collection step.
     */
    @Override
    public boolean hasCollection() {
        return false;
    }

    /**
     * Lazy inspector lookup runs first so that features are known before analysis; after the
     * resolved inspector is assigned, later calls reuse it.
     */
    @Override
    protected void doLogAnalysis0() throws IOException {
        if (inspector == null) {
            inspector = inspectorGetter.apply(this);
            this.features = inspector.getFeatures();
        }
        // The two branches differ only in ownership: a map loaded from the file is closed by
        // try-with-resources, while a caller-supplied map is left open.
        try {
            if (this.logMap != null) {
                deviceInfo = CrtUtils.getDeviceInfo(logMap);
                doLogMapAnalysis(logMap);
            } else {
                try (LogMap logMap = LogMapFactory.loadMap(logFile)) {
                    deviceInfo = CrtUtils.getDeviceInfo(logMap);
                    doLogMapAnalysis(logMap);
                }
            }
        } finally {
            Bindings binding = inspector.getBindings();
            binding.remove("$");
            binding.remove("commandResultMap");
            binding.remove("console");
            binding.remove("__RowConsumer__");
            binding.remove("__riip_func_name__");
        }
    }

    @Override
    protected void doLogMapAnalysis(ILogMap logMap) throws IOException {
        // All compiled rules share this engine scope, so "$" and "commandResultMap" are two names
        // for the same log map.
        Bindings binding = inspector.getBindings();
        binding.put("$", logMap);
        binding.put("commandResultMap", logMap);
        binding.put("console", getConsole());

        // collect device fingerprint firstly
        DeviceInfo deviceInfo = this.deviceInfo;
        // Device info normally comes from CrtUtils in doLogAnalysis0; fetchDeviceInfo is only the
        // fallback when that returned null, otherwise listeners are notified with the already
        // known value.
        if (deviceInfo == null) {
            fetchDeviceInfo();
        } else {
            Optional.ofNullable(deviceFetchCompletedEvent).ifPresent(
                    event -> event.accept(this, deviceInfo));
        }

        if (features == null || features.isEmpty()) { return; }
        // Both counters start at zero because no rule has run yet when report building begins.
        int totalAlgorithNum = 0;
        // The denominator counts every feature, not only the "riip-statistic" ones passed on
        // below.
        int allTaskNum = features.size();
        int doneTaskNum = totalAlgorithNum;
        List<CmdFeature> readyToFire = features.stream().filter(
                        cmdFeature -> Objects.equals("riip-statistic",
                                cmdFeature.getAlgorithmType()))
                .collect(Collectors.toList());
        if (!readyToFire.isEmpty()) {
            // Progress continues from the task's current value rather than from zero.
            doRiipAnalysis(logMap, this.getProgress(), allTaskNum, doneTaskNum, readyToFire);
            readyToFire.clear();
        }
    }

    @Override
    protected int doRiipAnalysis(ILogMap logMap, int initProcess,
                                 int allTaskNum, int doTaskNum, List<CmdFeature> features) {
        // Each rule is isolated: any exception or AssertionError is logged and reported through
        // the end event, and the loop moves on to the next rule; only cancellation, checked before
        // the try, stops the loop.
        for (CmdFeature information : features) {
            if (canceled) {
                throw new CancellationException();
            }
            // Holds the failure passed to fireEndAnalysisItem; it stays null when the rule
            // completes normally.
            AtomicReference<Exception> lastException = new AtomicReference<>();
            // 执行时长
            long s = System.currentTimeMillis();
            try {
                fireBeginAnalysisItem(information);
                List<ReportExportInfo> list = inspector.evalToGetReportExportInfo(information.getId());
                // The inspector returns an empty list when the rule failed to compile, so an
                // uncompiled rule surfaces here as a ScriptException carrying the rule ID.
                if (list == null || list.isEmpty()) {
                    throw new ScriptException(I18nUtils.getMessage("pctool_riip_ext_riip_compiler_failed") + information.getId());
                }
                // One map per rule serves as the OGNL root for default expressions; "device" is
                // fixed, while "row" and "rowNum" are overwritten for each missing cell.
                Map<String, Object> statistics = new HashMap<>();
                statistics.put("device", deviceInfo);
                for (ReportExportInfo reportExportInfo : list) {
                    for (ReportExportInfo.Sheet sheet : reportExportInfo.getSheets()) {
                        List<String> header = sheet.getHeader();
                        Map<String, String> defaultValues = sheet.getDefaultValues();
                        String rowFunction = sheet.getRowFunction();
                        inspector.evalReportRowFetchFunction(information.getId(), rowFunction
                                , (rowNum, rowResult) -> {
                                    // LinkedHashMap keeps cells in header order; columns left
                                    // empty are simply absent from the map, not present with null
                                    // values.
                                    Map<String, String> row = new LinkedHashMap<>(header.size());
                                    for (String column : header) {
                                        fillCell(statistics, defaultValues, rowNum, rowResult
                                                , row, column);
                                    }
                                    rowConsumer.accept(this, reportExportInfo, sheet, rowNum, row);
                                });
                    }
                }
            } catch (AssertionError assertionError) {
                lastException.set(new ExecutionException(assertionError));
                logger.error("[ReportBuildTask] do log analysis exception, rule ID: {}"
                        , information.getId(), assertionError);
            } catch (Exception e) {
                lastException.set(e);
                logger.error("[ReportBuildTask] do log analysis exception, rule ID: {}"
                        , information.getId(), e);
            } finally {
                // Progress scales the remaining share up to 100 by rules done: with initProcess
                // 20, allTaskNum 4 and one rule finished, round(1 * 80 / 4) = 20 gives 40.
                ++doTaskNum;
                int subProcess = (int) Math.round(doTaskNum * (100.0 - initProcess) / allTaskNum);
                int currentProcess = initProcess + subProcess;
                setProgress(currentProcess);
                long e = System.currentTimeMillis();
                fireEndAnalysisItem(information, null, (e - s),
                        lastException.get());
            }
        }
        return doTaskNum;
    }


    /**
     * The Bindings argument is the row produced by the script and the String map is the output row
     * being filled. A value present in the script row is used as is. Otherwise the column's
     * default expression is evaluated with OGNL against the statistics map, so "rowNum + 1" for
     * row 0 yields 1 and the cell becomes "1". A blank expression, an OGNL error (logged at debug
     * only) or a null result leaves the cell out.
     */
    private void fillCell(Map<String, Object> statistics, Map<String, String> defaultValues, int rowNum, Bindings row, Map<String, String> rowResult, String column) {
        Object item = row.get(column);
        if (item == null) {
            String expression = defaultValues.get(column);
            if (CharSeqUtils.isBlank(expression)) { return; }

            try {
                statistics.put("row", row);
                statistics.put("rowNum", rowNum);
                Object expressionNode = Ognl.parseExpression(expression);
                item = Ognl.getValue(expressionNode, statistics);
            } catch (OgnlException e) {
                logger.debug("OGNL expression execution encountered an exception", e);
            }

            if (item == null) { return; }
        }
        rowResult.put(column, item.toString());
    }

    public Inspector getInspector() {
        return inspector;
    }

    public ReportRowConsumer<T, ReportBuildTask<T>> getReportRowConsumer() {
        return rowConsumer;
    }

    public void setReportRowConsumer(
            ReportRowConsumer<T, ReportBuildTask<T>> reportRowConsumer) {
        this.rowConsumer = reportRowConsumer;
    }

    //////////////////////////////////////
    // inner class
    //////////////////////////////////////
    public static class Inspector {

        public static final String FUNC_LIST_REPORT_INFO = "listReportInfo";

        /**
         * A JavaScript engine that must support compilation; the common header is evaluated into
         * it once and stays visible to every compiled rule.
         */
        private final ScriptEngine scriptEngine;

        private final List<CmdFeature> features;

        /**
         * 特征id -> 脚本类
         */
        private Map<String, CompiledScript> compiledScripts;

        public Inspector(List<CmdFeature> features) throws IOException, ScriptException {
            this.features = features;
            // getEngineByName yields null when no JavaScript engine is installed, and null also
            // fails the Compilable check below, so construction stops with IllegalStateException.
            this.scriptEngine = new ScriptEngineManager().getEngineByName("javascript");
            if (!(scriptEngine instanceof Compilable)) {
                // 应该不太可能出现的
                throw new IllegalStateException();
            }
            Compilable compilable = (Compilable) scriptEngine;
            List<CmdFeature> runnables = features.stream()
                    .filter(f -> Objects.equals("riip-statistic", f.getAlgorithmType()))
                    .collect(Collectors.toList());
            if (!runnables.isEmpty()) {
                // 初始化数据
                compiledScripts = new HashMap<>(runnables.size());
                // load common script header
                scriptEngine.eval(RiipJSHeaders.getCommonHeader());
                // wrap each rule script into a function dispatched by name
                for (CmdFeature feature : runnables) {
                    // The wrapper evaluates the rule source inside a function and then calls
                    // eval(name + '()'), where name comes from the "__riip_func_name__" binding at
                    // run time. As a result, a single compiled script can run listReportInfo or
                    // any row function the rule source defines.
                    String js = feature.getJs();
                    StringBuilder script = new StringBuilder(js.length() + 64);
                    script.append("(function(__func_name__){\n");
                    script.append(js);
                    script.append("\nreturn eval(__func_name__ + '()');\n})(").append("__riip_func_name__").append(")");
                    // A rule that fails to compile is only logged and gets no map entry, so the
                    // other rules still load.
                    try {
                        compiledScripts.put(feature.getId(),
                                compilable.compile(script.toString()));
                    } catch (AssertionError | Exception e) {
                        logger.error("compiler rule exception, feature ID: {}",
                                feature.getId(), e);
                    }
                }
            }
        }

        /**
         * Runs the rule's listReportInfo function and expects a script object whose values are
         * themselves objects; each value is converted into one ReportExportInfo. An unknown or
         * uncompiled feature ID, or missing bindings, yields an empty list.
         */
        public List<ReportExportInfo> evalToGetReportExportInfo(String featureId) throws ScriptException {
            CompiledScript compiledScript = compiledScripts.get(featureId);
            if (compiledScript == null) { return Collections.emptyList(); }
            Bindings binding = getBindings();
            if (binding == null) {
                return Collections.emptyList();
            }
            binding.put("__riip_func_name__", FUNC_LIST_REPORT_INFO);
            Bindings result = (Bindings) compiledScript.eval();
            Collection<Object> all = result.values();
            List<ReportExportInfo> results = new ArrayList<>(all.size() + 1);
            for (Object obj : all) {
                ReportExportInfo reportExportInfo = new ReportExportInfo();
                reportExportInfo.convert((Bindings) obj);
                results.add(reportExportInfo);
            }
            return results;
        }

        /**
         * Runs the named row function of one rule. The consumer bound as "__RowConsumer__" numbers
         * rows 0, 1, 2 for each Bindings it receives during this call, because a fresh counter is
         * created every time. Unknown feature IDs throw NullPointerException instead of returning
         * empty.
         */
        public Object evalReportRowFetchFunction(String featureId, String functionName,
                                                 BaseRowConsumer rowConsumer) throws ScriptException {

            Objects.requireNonNull(featureId);
            Objects.requireNonNull(functionName);
            Objects.requireNonNull(rowConsumer);
            CompiledScript compiledScript = compiledScripts.get(featureId);
            if (compiledScript == null) {
                throw new NullPointerException();
            }
            Bindings binding = getBindings();
            if (binding == null) {
                throw new NullPointerException();
            }
            binding.put("__riip_func_name__", functionName);
            binding.put("__RowConsumer__", new Consumer<Bindings>() {
                private int rowIndex = 0;

                public void dispatchRow(Bindings bindings) {
                    rowConsumer.accept(rowIndex++, bindings);
                }

                @Override
                public void accept(Bindings bindings) {
                    dispatchRow(bindings);
                }
            });
            return compiledScript.eval();
        }

        /**
         * Returns the engine-scope bindings shared by all rules and by ReportBuildTask, so entries
         * put here are seen by every later evaluation until removed.
         */
        public Bindings getBindings() {
            return scriptEngine == null ? null : scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
        }

        public ScriptEngine getScriptEngine() {
            return scriptEngine;
        }

        public List<CmdFeature> getFeatures() {
            return features;
        }
    }
}
