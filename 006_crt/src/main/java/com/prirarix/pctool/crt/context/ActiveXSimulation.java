/*
 * Gives scripts run by a javax.script engine a global ActiveXObject function, as in Windows
 * scripting hosts, backed by Java. install puts an ActiveXSimulation into the engine-scope
 * bindings under __ActiveXSimulation__ and defines ActiveXObject to call its create. That method
 * only knows Scripting.FileSystemObject and returns a FileSystemObject built with the file given
 * at install.
 */
package com.prirarix.pctool.crt.context;

import com.prirarix.pctool.crt.scripting.FileSystemObject;
import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.File;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class ActiveXSimulation {
    /**
     * Passed unchanged to each FileSystemObject created; it is null when installed through the
     * one-argument install.
     */
    private File file;

    private ActiveXSimulation() {
    }

    public ActiveXSimulation(File file) {
        this.file = file;
    }

    /**
     * ActiveXSimulation 是SecureCRT 提供的一个API，用于在windows系统上使用window相关的API
     * 比如使用文件系统等
     * @param engine 要安装功能的RiiPEngine
     */
    public static void install(ScriptEngine engine) {
        install(engine, null);
    }

    /**
     * ActiveXSimulation 是SecureCRT 提供的一个API，用于在windows系统上使用window相关的API
     * 比如使用文件系统等
     * @param engine 要安装功能的RiiPEngine
     */
    public static void install(ScriptEngine engine, File file) {
        // Engine scope is used so that the binding and the function are seen by scripts later
        // evaluated on this engine.
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        if (bindings == null) {
            bindings = engine.createBindings();
            engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        }
        bindings.put("__ActiveXSimulation__", new ActiveXSimulation(file));
        try {
            // A script error here is swallowed, so install returns normally even when the engine
            // cannot define ActiveXObject.
            engine.eval("function ActiveXObject(axId){return __ActiveXSimulation__.create(axId);}");
        } catch (ScriptException ignored) {
        }
    }

    /**
     * create(String progId)是ActiveXSimulation中唯一的公有实例方法。
     * 该方法以可以使用的progId作为参数，并返回相应的Object actXObj。
     * 客户端可以使用此方法尝试创建新的ActiveX对象
     *
     * @param progId 要创建的activeX对象的ProgId
     * @return 创建的activeX对象
     * @throws IllegalArgumentException 不支持的ActiveX对象ProgId时抛出异常
     */
    public FileSystemObject create(String progId) {
        // Any other progId, null included, throws IllegalArgumentException.
        if ("Scripting.FileSystemObject".equals(progId)) {
            return new FileSystemObject(file);
        }
        throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_un_support_activex_simulation"));
    }
}
