/*
 * Runs CRT-style automation through a JavaScript engine. The constructor wraps the inherited
 * connection in a screen and builds the crt object with a dialog helper. It exposes crt, a
 * console, the logger and this collector to the engine, then evaluates the latest diagnosis script
 * so its functions exist. The patch methods call those script functions by name with escaped
 * single-quoted arguments, and invoke turns each JSON-stringified result into a Java type. Every
 * invoke depends on the script evaluated in the constructor, and close clears the bindings the
 * script reads.
 */
package com.prirarix.pctool.plugins.toolkit.inspect.collector;

import com.prirarix.pctool.crt.context.Console;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.DiagnosisScriptDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ResultDTO;
import com.prirarix.pctool.plugins.toolkit.handle.PatchUpgradeHandle;
import com.prirarix.pctool.plugins.toolkit.inspect.PrirarixCRT;
import com.prirarix.pctool.plugins.toolkit.inspect.base.BaseLogCollector;
import com.prirarix.pctool.plugins.toolkit.inspect.context.CrtDialog;
import com.prirarix.pctool.plugins.toolkit.inspect.context.JsScreen;
import com.prirarix.pctool.plugins.toolkit.inspect.exception.LoginFailException;
import com.prirarix.pctool.plugins.toolkit.inspect.listener.ProcessListener;
import com.prirarix.pctool.plugins.toolkit.util.CrtUtilsExt;
import com.prirarix.pctool.plugins.toolkit.util.DiagnosisScriptUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.function.BiFunction;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * t_description: 使用脚本引擎执行CRT自动化命令
 */
public class JsCrtLogCollector extends BaseLogCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsCrtLogCollector.class);
    //crt对象
    protected PrirarixCRT crt;
    //js引擎
    protected ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
    //crt 上下文环境
    protected Bindings bindings;
    /**
     * Script description chosen in the constructor; its script file is what the engine evaluates,
     * so it is set before any invoke runs.
     */
    protected DiagnosisScriptDTO diagnosisScriptDTO;

    /**
     *
     * @param uri 链接地址
     * @param logPath 日志路径
     * @param enableScreenSimulate 是否开启截屏模拟
     * @throws IOException
     * @throws ScriptException
     */
    public JsCrtLogCollector(URI uri, File logPath, boolean enableScreenSimulate,
            PatchUpgradeTaskDTO patchUpgradeTaskDTO) throws IOException, ScriptException {
        super(uri, logPath, enableScreenSimulate);
        // connection is the field filled by the superclass constructor, so the screen can only be
        // built after super returns.
        JsScreen jsScreen = new JsScreen(connection);
        crt = new PrirarixCRT(jsScreen,
                new CrtDialog("提示", json -> {
                    // The dialog's JSON convertor evaluates the text as a JavaScript expression
                    // inside an immediately called function, so results from CrtDialog.opens come
                    // back to the script as script values. A ScriptException yields null instead
                    // of failing the dialog.
                    try {
                        return engine.eval(String.format("(function(){return %s;})()", json));
                    } catch (ScriptException e) {
                        return null;
                    }
                }, PatchUpgradeHandle.getBaseDialog()));
        // The listener is added before createCrtParams replaces crt, so it is attached to the
        // first PrirarixCRT instance.
        addProcessListener(new ProcessListener());
        crt = createCrtParams(crt, patchUpgradeTaskDTO);

        // The bindings are installed as ENGINE_SCOPE, so the script sees crt, console, mylog,
        // jsCrtLogCollector and the message constants as globals.
        bindings = engine.createBindings();
        bindings.put("crt", crt);
        bindings.put("console", new Console());
        bindings.put("mylog", LOGGER);
        bindings.put("jsCrtLogCollector", this);
        CrtDialog.bindMessageConstants(bindings);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);

        // The script is evaluated only after setBindings, so its top-level code already sees the
        // bound names. A ScriptException here aborts construction.
        diagnosisScriptDTO = DiagnosisScriptUtils.getLastScriptFile();
        engine.eval(DiagnosisScriptUtils.getCrtScript(diagnosisScriptDTO.getScriptFile()));
    }

    /**
     * A null listener is ignored; others attach to whatever crt currently holds.
     */
    public void addProcessListener(BiFunction<String, String, Void> listener) {
        if (null != listener) {
            crt.addListener(listener);
        }
    }

    @Override
    public void login() throws LoginFailException {
        // Only a login result of exactly 1 counts as success. An exception from the login call is
        // handed to throwLoginFailed with its cause.
        int isLogin = 0;
        User user = new User(uri);
        try {
            isLogin = CrtUtilsExt.login(uri.getScheme(), crt, user);
        } catch (Exception e) {
            throwLoginFailed(e);
        }
        if (isLogin != 1) {
            LOGGER.error("线程id {} 登录失败", Thread.currentThread().getName());
            throwLoginFailed();
        }
    }

    @Override
    public void close() {
        // The parent close runs first, then the engine scope is emptied, so later script calls no
        // longer reach crt, console, the logger or this collector.
        super.close();
        bindings.clear();
    }

    @Override
    public void stop() {
        // Only crt is interrupted; the connection and bindings stay until close.
        crt.interrupt();
    }

    /**
     * 执行上传补丁命令
     * @param translateCommand
     * @param patchFileName
     * @param patchMd5
     * @return
     * @throws ScriptException
     */
    public ResultDTO uploadPatch(String  translateCommand, String patchFileName, String patchMd5) throws ScriptException {
        // Each argument is escaped and wrapped in single quotes, e.g. the file name it's becomes
        // 'it\'s' inside upload_patch(...).
        String func = "upload_patch('" + escapeJs(translateCommand) + "'" + "," + "'" + escapeJs(patchFileName) + "'"+ "," + "'" + escapeJs(patchMd5) + "'" + ")";
        return invoke(func, ResultDTO.class);
    }

    /**
     *  安装补丁包
     * @param patchFileName
     * @return
     * @throws ScriptException
     */
    public ResultDTO installActivation(String patchFileName) throws ScriptException {
        resumeLogWriting();
        // The patch number is read before installing so the check can compare against it. invoke
        // returns raw JSON text, so a string result arrives quoted, e.g. "V1" with quotes, and the
        // replace strips the quotes to V1.
        String oldPatchNumber = invoke("getSystemPatchNumber()", String.class);
        oldPatchNumber = oldPatchNumber.replace("\"", "");
        // The install call's own result is ignored; the outcome comes only from the following
        // check call.
        invoke("install_activation('" + escapeJs(patchFileName) + "')");
        return invoke("check_install_activation('" + escapeJs(oldPatchNumber) + "')",
                ResultDTO.class);
    }

    /**
     * 回退安装补丁包
     * @return
     * @throws ScriptException
     */
    public ResultDTO cancelActivationPatch()
            throws ScriptException {
        resumeLogWriting();
        // Same two-step pattern as installActivation: run the action, then return the result of a
        // separate check function.
        invoke("cancel_activation_patch()");
        return invoke("check_deactive_patch_all_install()", ResultDTO.class);
    }

    /**
     * 删除补丁包
     * @return
     * @throws ScriptException
     */
    public ResultDTO deletePatch()
            throws ScriptException {
        resumeLogWriting();
        invoke("delete_patch()");
        return invoke("check_delete_patch_success()", ResultDTO.class);
    }

    /**
     * 获取补丁信息
     * @return
     * @throws ScriptException
     */
    public ResultDTO getPatchInfo()
            throws ScriptException {
        return invoke("get_patch_info()",ResultDTO.class);
    }


    /**
     * 根据返回对象序列化成JSON字符串，再转换成对应类型
     *
     * @param func
     *            函数JS写法
     * @param resultClass
     *            返回类型
     * @return
     */
    public <T> T invoke(String func, Class<T> resultClass)
            throws ScriptException {
        LOGGER.info("执行脚本方法：{}()", func);
        // Wrapping the call in JSON.stringify makes the engine hand back JSON text, which can then
        // be parsed into any result class.
        String json = (String) engine.eval("JSON.stringify(" + func + ")");
        // A script function that returns nothing or null yields the text undefined or null, and
        // both map to a Java null instead of a parse attempt.
        if ("undefined".equals(json) || "null".equals(json)) {
            return null;
        }
        // For String the JSON text is returned unparsed, so string results keep their surrounding
        // double quotes.
        if (String.class.equals(resultClass)) {
            return (T) json;
        }
        return (T) JsonUtils.toBean(json, resultClass);
    }

    //返回字符串
    public String invoke(String func) throws ScriptException {
        return invoke(func, String.class);
    }

    //转义后放入单引号JS字符串字面量
    private static String escapeJs(String value) {
        // Backslashes are doubled first, before quotes are escaped. If this ran later, the
        // backslash added for a quote (a'b gives a\'b) would be doubled into a\\'b, ending the
        // literal early.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
