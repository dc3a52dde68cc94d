package com.prirarix.pctool.crt.template.plugin.service;

import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs plugin rule scripts over the collected outputs (command -> text), bound as "$" and
 * "commandResultMap". A rule script evaluates to its result: a RuleResultType value (0-4) or name.
 */
public class RuleService {

    protected final ScriptEngine engine;

    public RuleService(Map<String, String> commandResultMap) {
        engine = new ScriptEngineManager().getEngineByName("javascript");
        Bindings bindings = engine.createBindings();
        bindings.put("$", commandResultMap);
        bindings.put("commandResultMap", commandResultMap);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    public void loadHeaderScript(String headerScript) throws ScriptException {
        if (headerScript != null) {
            engine.eval(headerScript);
        }
    }

    /**
     * @return the rule's result; OK when the script gives nothing
     */
    public RuleResultType run(String script) throws ScriptException {
        Object value = engine.eval(script);
        if (value instanceof Number) {
            int code = ((Number) value).intValue();
            for (RuleResultType type : RuleResultType.values()) {
                if (type.getValue() == code) {
                    return type;
                }
            }
            throw new ScriptException("unknown rule result: " + value);
        }
        if (value != null) {
            return RuleResultType.valueOf(value.toString().trim().toUpperCase());
        }
        return RuleResultType.OK;
    }
}
