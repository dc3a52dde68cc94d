/*
 * Compiles inspection feature scripts and an optional driver script once on one JavaScript engine
 * so they can be run repeatedly. Features whose algorithm type is not "riip" are serialized
 * together into a single script calling __riip_check_features__. Each "riip" feature is compiled
 * on its own into a function wrapper keyed by feature id, after shared headers have been evaluated
 * into the engine. The binding names present right after construction are recorded so
 * resetBindings can drop globals added by later runs. A feature script that fails to compile is
 * logged and left out; a failing driver script throws.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import cn.hutool.core.util.StrUtil;

import com.prirarix.pctool.crt.extension.inspect.common.FeatureEngineJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.common.KeywordJSScript;
import com.prirarix.pctool.crt.extension.inspect.common.RiipJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.debug.DebugPreCompiledInspectorHelper;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预编译巡检器
 */
public class PreCompiledInspector {

    private static final Logger logger = LoggerFactory.getLogger(PreCompiledInspector.class);

    /**
     * The binding the caller must set to the driver function name before running driverScript,
     * since the wrapper passes it in as an argument.
     */
    public static final String FUNC_CALL = "__riip_func_name__";

    private final ScriptEngine scriptEngine;
    private final List<CmdFeature> features;
    private final CompiledScript driverScript;
    private CompiledScript featureScript;
    /**
     * Stays null when no feature has algorithm type "riip".
     */
    private Map<String, CompiledScript> riipScripts;
    /**
     * 巡检器的初始绑定Key集合
     */
    private final Set<String> initialBindingNames;
    
    /**
     * Chosen once, at class load, from the "debug" system property; when it is true the source
     * comes from the debug helper.
     */
    private static final Function<CmdFeature, String> featureJsSource = !Boolean.getBoolean("debug") ? CmdFeature::getJs : DebugPreCompiledInspectorHelper.getFeatureJs;

    public PreCompiledInspector(List<CmdFeature> features) throws IOException, ScriptException {
        this(null, features);
    }

    public PreCompiledInspector(String driverJs, List<CmdFeature> features) throws IOException, ScriptException {
        // An unmodifiable view, so later changes to the caller's list still show through.
        this.features = Collections.unmodifiableList(features);

        // JS引擎
        scriptEngine = new ScriptEngineManager().getEngineByName("javascript");
        // Also catches a missing engine, since getEngineByName then returns null and null fails
        // instanceof.
        if (!(scriptEngine instanceof Compilable)) {
            throw new IllegalStateException();
        }
        // 编译
        Compilable compilable = (Compilable) this.scriptEngine;
        List<CmdFeature> riipFeatureList = features.stream().filter(feature -> !Objects.equals("riip", feature.getAlgorithmType())).collect(Collectors.toList());
        if (!riipFeatureList.isEmpty()) {
            try {
                // All non-riip features go into one script; a failure leaves featureScript null.
                featureScript = compilable.compile(FeatureEngineJSHeaders.getHeader() + "\n__riip_check_features__(" + GsonUtils.toJson(riipFeatureList) + ")");
            } catch (AssertionError | Exception e) {
                logger.error("Compilation fault feature rule error", e);
            }
        }
        List<CmdFeature> traditionalFeatureList = features.stream().filter(feature -> Objects.equals("riip", feature.getAlgorithmType())).collect(Collectors.toList());
        if (!traditionalFeatureList.isEmpty()) {
            riipScripts = new HashMap<>(traditionalFeatureList.size());
            // Headers are evaluated into the engine scope so every compiled feature sees their
            // definitions; they also end up in the initial binding snapshot.
            scriptEngine.eval(RiipJSHeaders.getCommonHeader());
            scriptEngine.eval(FeatureEngineJSHeaders.getHeader());
            for (CmdFeature feature : traditionalFeatureList) {
                String classSource = featureJsSource.apply(feature);
                StringBuilder stringBuilder = new StringBuilder(classSource.length() + 64);
                // Wrapper order: the keyword helper and keyword script when non-blank, the config
                // template, the feature source, then "return main()", all inside an immediately
                // called function so locals stay private and the result is main's return value.
                stringBuilder.append("(function(){\n");
                if (StrUtil.isNotBlank(feature.getKeywordScript())) {
                    stringBuilder.append(KeywordJSScript.getKeywordScript());
                    stringBuilder.append(feature.getKeywordScript());
                }
                stringBuilder.append(feature.getConfigTemplateScript() != null ? feature.getConfigTemplateScript() : "");
                stringBuilder.append(classSource);
                stringBuilder.append("\nreturn main()})()");
                try {
                    riipScripts.put(feature.getId(), compilable.compile(stringBuilder.toString()));
                } catch (AssertionError | Exception e) {
                    logger.error("Compilation rule error, feature ID: {}", feature.getId(), e);
                }
            }
        }
        if (CharSeqUtils.isNotBlank(driverJs)) {
            StringBuilder stringBuilder = new StringBuilder(driverJs.length() + 64);
            // Example: if driverJs defines function login and __riip_func_name__ is bound to
            // "login", eval("login()") runs it and its value is returned.
            stringBuilder.append("(function(__func_name__){\n");
            stringBuilder.append(driverJs);
            // 执行函数
            stringBuilder.append("\nreturn eval(__func_name__ + '()');\n})(");
            stringBuilder.append(FUNC_CALL);
            stringBuilder.append(")");
            driverScript = compilable.compile(stringBuilder.toString());
        } else {
            driverScript = null;
        }
        
        // 保存巡检器的初始空间，便于重置
        initialBindingNames = Collections.unmodifiableSet(new HashSet<>(this.getBindings().keySet()));
    }

    public Bindings getBindings() {
        return scriptEngine == null ? null : scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
    }

    public CompiledScript getRiipScript(String featureId) {
        return riipScripts.get(featureId);
    }
    
    /**
     * 重置Bindings
     */
    public void resetBindings() {
        Bindings bindings = getBindings();
        if (bindings == null) return;
        // Equal sizes are taken to mean no new names, skipping the scan.
        if (bindings.size() == initialBindingNames.size()) return;
        List<String> filterList = new ArrayList<>(bindings.size() + 1);
        // Names are collected first and removed afterwards to avoid changing the bindings while
        // iterating them.
        bindings.forEach((key, value) -> { if (!initialBindingNames.contains(key)) filterList.add(key); });
        filterList.forEach(bindings::remove);
    }

    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public List<CmdFeature> getFeatures() {
        return features;
    }

    public CompiledScript getDriverScript() {
        return driverScript;
    }

    public CompiledScript getFeatureScript() {
        return featureScript;
    }
}
