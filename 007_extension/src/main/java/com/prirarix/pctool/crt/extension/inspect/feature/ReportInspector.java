/*
 * A standalone report builder that compiles the JavaScript of "riip-statistic" rules into
 * name-dispatched wrappers and evaluates them in one shared engine scope.
 * evalToGetReportExportInfo runs a rule's listReportInfo function and turns each returned object
 * into a T created by reportInfoInitializer. evalReportRowFetchFunction runs a named row function
 * and streams numbered rows to a BaseRowConsumer.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.ReportExport;
import com.prirarix.pctool.crt.extension.inspect.handle.BaseRowConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报告构件器
 */
public class ReportInspector<T extends ReportExport<T>> {

    private static final Logger logger = LoggerFactory.getLogger(ReportInspector.class);

    /**
     * Name of the rule function that must return the report descriptions.
     */
    public static final String FUNC_LIST_REPORT_INFO = "listReportInfo";
    /**
     * Binding name the compiled wrapper reads to decide which rule function to call.
     */
    public static final String FUNC_CALL = "__riip_func_name__";

    private final ScriptEngine scriptEngine;

    private final List<CmdFeature> features;

    @Setter
    @Getter
    private Supplier<T> reportInfoInitializer;

    /**
     * 特征id -> 脚本类
     */
    private Map<String, CompiledScript> compiledScripts;

    public ReportInspector(List<CmdFeature> features) throws IOException, ScriptException {
        this.features = features;
        // A missing engine makes this null, which fails the Compilable check below just like a
        // non-compilable one.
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
                String js = feature.getJs();
                StringBuilder script = new StringBuilder(js.length() + 64);
                script.append("(function(__func_name__){\n");
                script.append(js);
                // Closes the wrapper by passing the FUNC_CALL binding as its argument, so the
                // function run is whatever name is bound when the script is evaluated.
                script.append("\nreturn eval(__func_name__ + '()');\n})(").append(FUNC_CALL).append(")");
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
     * Each value of the script's returned object becomes a new T from reportInfoInitializer,
     * filled by its convert method; the result keeps the order in which the bindings' values are
     * iterated.
     */
    public List<T> evalToGetReportExportInfo(String featureId) throws ScriptException {
        CompiledScript compiledScript = compiledScripts.get(featureId);
        if (compiledScript == null) { return Collections.emptyList(); }
        Bindings binding = getBindings();
        if (binding == null) {
            return Collections.emptyList();
        }
        binding.put(FUNC_CALL, FUNC_LIST_REPORT_INFO);
        Bindings result = (Bindings) compiledScript.eval();
        Collection<Object> all = result.values();
        List<T> results = new ArrayList<>(all.size() + 1);
        for (Object obj : all) {
            T reportExportInfo = reportInfoInitializer.get();
            reportExportInfo.convert((Bindings) obj);
            results.add(reportExportInfo);
        }
        return results;
    }

    /**
     * A fresh consumer is bound for each call, so row numbers restart at 0, and a later call
     * replaces the consumer of an earlier one in the shared scope.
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
        binding.put(FUNC_CALL, functionName);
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
