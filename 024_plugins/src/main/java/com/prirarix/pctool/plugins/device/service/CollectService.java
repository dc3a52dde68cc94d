/*
 * Drives a device session by pairing a terminal or RESTful connection with one JavaScript engine
 * whose engine-scope bindings expose crt, console, user and, for RESTful schemes, $http. The
 * constructor builds the connection from the URI scheme, attaches an internal listener that
 * buffers screen text, then evaluates a shared header script. Callers log in, either directly or
 * through loginOnAgent, which first types a telnet or ssh command on an agent. They then run
 * collect, eval or getDeviceInfo, each of which evaluates a script and returns buffered text, its
 * value or a named function's result. logout clears everything and must come last.
 */
package com.prirarix.pctool.plugins.device.service;

import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.device.common.constants.DeviceConstants;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.inspect.core.base.ReadTimeoutBreak;
import com.prirarix.pctool.plugins.device.inspect.core.base.TimeoutBreak;
import com.prirarix.pctool.crt.connection.SerialConnection;
import com.prirarix.pctool.crt.connection.SshConnection;
import com.prirarix.pctool.crt.connection.TelnetConnection;
import com.prirarix.pctool.plugins.device.inspect.core.scriptcontext.CrtEx;
import com.prirarix.pctool.plugins.device.inspect.core.util.CommonHeaderUtils;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceInfoExt;
import com.prirarix.pctool.crt.connection.Connection;
import com.prirarix.pctool.crt.context.HTTP;
import com.prirarix.pctool.crt.exception.RiipConnectInterruptException;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipScriptException;
import com.prirarix.pctool.crt.exception.RiipSendException;
import com.prirarix.pctool.crt.context.Console;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.Screen;
import com.prirarix.pctool.crt.event.StringReceivedEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.crt.utils.URIUtil;
import com.prirarix.pctool.crt.extension.inspect.enums.DeviceType;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * login in device with jdk javascript; every connect use one script
 * engine, every script engine has its own bindings
 */
public class CollectService {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectService.class);

    /**
     * Scheme names compared with the URI scheme; they also decide which login function the driver
     * script must define.
     */
    private static final String PTL_TELNET = "telnet";
    private static final String PTL_SSH = "ssh";
    private static final String PTL_SERIAL = "serial";

    /**
     * Set once; its scheme decides RESTful handling in login, even when loginOnAgent passes a
     * different target protocol.
     */
    private final URI uri; // 连接的uri

    // 连接
    private Connection connection;

    // 连接处理
    private CRT crt;

    /**
     * Created only for RESTful schemes and null otherwise, which getJsHttp returns as is.
     */
    private HTTP jsHttp;

    /**
     * Every script given to this class runs in this one engine, so functions and variables defined
     * by one script stay visible to the next until logout.
     */
    private ScriptEngine engine;

    /**
     * Registered on the screen only for non-RESTful schemes, so for RESTful sessions its buffer
     * stays empty.
     */
    private MyStringReceivedListener receivedListener = new MyStringReceivedListener();

    /**
     * For a RESTful scheme create returns null and crt stays null, so the "crt" binding is null
     * and scripts work through $http and user.
     */
    public CollectService(URI uri) throws Exception {
        this.uri = uri;
        connection = create(uri);
        if (!DeviceConstants.RESTFUL_PROTOCOL.contains(uri.getScheme())) {
            crt = new CrtEx(connection);
            crt.getScreen().addStringReceivedListener(receivedListener);
        }

        engine = new ScriptEngineManager().getEngineByName("javascript");
        Bindings bind = engine.createBindings();

        // 设置变量
        bind.put("crt", crt);

        bind.put("console", new Console());

        // 定义user
        if (DeviceConstants.RESTFUL_PROTOCOL.contains(uri.getScheme())) {

            // 初始化$http 相关的信息
            jsHttp = new HTTP(new URI(uri.toString().split("\\?")[0]));
            bind.put("$http", jsHttp);

            // 初始化 user 的相关信息
            User user = new User(uri);
            Map<String, String> queryParams = URIUtil.getQueryParams(uri);

            // Both username and password query parameters must be present; their values are
            // URL-decoded, so "p%40ss" becomes "p@ss".
            String username = queryParams.get("username");
            String password = queryParams.get("password");

            user.setUsername(URLDecoder.decode(username, StandardCharsets.UTF_8.toString()));
            user.setPassword(URLDecoder.decode(password, StandardCharsets.UTF_8.toString()));

            bind.put("user", user);
        } else {
            bind.put("user", new User(uri));
        }

        // Setting the engine scope here means the header script and every later script see these
        // bindings.
        engine.setBindings(bind, ScriptContext.ENGINE_SCOPE);

        // 加载 js 公共函数
        loadHeaderScript(CommonHeaderUtils.getCommonHeader());
    }

    /**
     * 加载 js 公共函数
     *
     * @param headerScript js 公共函数脚本
     */
    public void loadHeaderScript(String headerScript) {
        // Failures are only logged, so a broken header shows up later when a driver script calls
        // one of its functions.
        try {
            engine.eval(headerScript);
        } catch (Exception exp) {
            LOGGER.error("collect service failed to load header", exp);
        }
    }

    public void addStringReceivedListener(StringReceivedListener listener) {
        // Valid only for non-RESTful schemes, since crt is null otherwise; the added listener gets
        // the same text as the internal buffer.
        crt.getScreen().addStringReceivedListener(listener);
    }

    /**
     * The riip collect service's name for {@link #addStringReceivedListener}, which its callers use.
     */
    public void addStringReceviedListener(StringReceivedListener listener) {
        addStringReceivedListener(listener);
    }

    /**
     * 通过Agent跳转登录设备，再执行登录脚本
     *
     * @param uri         连接设备的uri
     * @param driverScript 登录代码
     * @return true：登录成功；false：登录失败
     */
    public boolean loginOnAgent(URI uri, String driverScript) throws Exception {

        // 打开连接
        connection.open();

        // The user binding is replaced with one built from the target URI, so driver scripts see
        // the target's credentials rather than the agent's.
        User user = new User(uri);
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        bindings.put("user", user);

        Screen screen = crt.getScreen();

        String protocol = uri.getScheme();
        String name = "name:";
        String word = "word:";
        // WaitForStrings returns a 1-based match index, with 0 when nothing matched in time, as
        // tryInputPassword treats it; here 0 to 4 mean timeout or an error reply, 5 to 8 mean a
        // prompt appeared.
        if (PTL_TELNET.equals(protocol) || PTL_SERIAL.equals(protocol)) {
            screen.Send(String.format("telnet %s %d\r", uri.getHost(), uri.getPort()));
            int index =
                    screen.WaitForStrings(new String[] {"nvalid", "unreachable",
                            "nrecognized", "nknown", name, word, ">", "#"}, 10);

            // Example: the agent replies "Host unreachable", which matches the second string,
            // index 2, so login fails.
            if (index <= 4) {
                throw new BusinessException(DeviceNLSMessage.device_login_failed);
            }

            // 输入回车
            screen.Send("\r\n");
        } else if (PTL_SSH.equals(protocol)) {

            // %n inserts the platform line separator, unlike the "\r" used in the telnet command.
            screen.Send(String.format("ssh %s@%s -p %d%n", user.getUsername(), uri.getHost(),
                    uri.getPort()));
            int index =
                    screen.WaitForStrings(new String[] {"nvalid", "unreachable", "nrecognized",
                            "nknown", "connecting (yes/no", name, word, ">", "#"}, 10);

            // Indices follow the array: 5 is the host-key confirmation, 6 "name:", 7 "word:", 8
            // and 9 shell prompts; 6, 8 and 9 take no action before the driver script runs.
            if (index <= 4) {
                throw new BusinessException(DeviceNLSMessage.device_login_failed);
            } else if (index == 5) {
                screen.Send("yes\r\n");
                // In this shorter array 1 is "name:" and 2 is "word:", so only a password prompt
                // leads to tryInputPassword.
                index = screen.WaitForStrings(new String[] {name, word, ">", "#"}, 5);
                if (index == 0) {
                    throw new BusinessException(DeviceNLSMessage.device_login_failed);
                } else if (index == 2) {
                    tryInputPassword(screen, user);
                }
            } else if (index == 7) {
                tryInputPassword(screen, user);
            }

        } else {
            throw new NotImplementedException(DeviceNLSMessage.device_unsupport_protocol);
        }

        // Hands over to the driver script, whose function is chosen by the target protocol.
        return login(protocol, driverScript);
    }

    /**
     * Waits at most three times: 0 aborts, 1 (another "word:") resends the password, and a shell
     * prompt such as "~$" ends the loop. If the password prompt appears on all three waits, the
     * method returns without an exception.
     */
    private void tryInputPassword(Screen screen, User user) throws RiipSendException, RiipReceiveException {
        screen.Send(user.getPassword() + "\r\n");
        for (int i = 0; i < 3; i++) {
            int index = screen.WaitForStrings(new String[] {"word:", ">", "#", "~$"}, 5);
            if (index == 0) {
                // 未等到任何提示，登录失败
                throw new BusinessException(DeviceNLSMessage.device_login_failed);
            } else if (index == 1) {
                // 再次出现密码提示，重新输入密码
                screen.Send(user.getPassword() + "\r\n");
            } else {
                // 连接成功，退出
                break;
            }
        }
    }

    /**
     * 执行脚本，登录设备
     *
     * @param driverScript 登录脚本
     * @return 登录结果，成功返回true；其他返回false
     */
    public boolean login(String driverScript) throws RiipLoginException {
        // Uses the service's own scheme, which for a RESTful URI leads to restfulLogin.
        return login(uri.getScheme(), driverScript);
    }

    public boolean login(String protocol, String driverScript)
            throws RiipLoginException {
        try {
            // RESTful sessions have no connection to open; their driver talks through $http.
            if (!DeviceConstants.RESTFUL_PROTOCOL.contains(uri.getScheme())) {
                LOGGER.debug("open connection, uri:{}", uri);
                connection.open();
            }

            // The driver script must define the login function called below and return a boolean
            // from it; another return type fails the cast and lands in the catch block.
            engine.eval(driverScript);

            boolean res;
            Invocable invoke = (Invocable) engine;

            if (PTL_TELNET.equals(protocol)) {
                res = (Boolean) invoke.invokeFunction("telnetLogin");
            } else if (PTL_SSH.equals(protocol)) {
                res = (Boolean) invoke.invokeFunction("sshLogin");
            } else if (PTL_SERIAL.equals(protocol)) {
                res = (Boolean) invoke.invokeFunction("serialLogin");
            } else if (DeviceConstants.RESTFUL_PROTOCOL.contains(uri.getScheme())) {
                res = (Boolean) invoke.invokeFunction("restfulLogin");
            } else {
                throw new NotImplementedException(
                        DeviceNLSMessage.device_unsupport_protocol + protocol);
            }
            return res;
        } catch (Exception exp) {
            // Any failure closes and nulls the connection, so this instance cannot be used for
            // another login afterwards.
            try {
                connection.close();
            } catch (Exception ignored) {
            } finally {
                connection = null;
            }
            throw new RiipLoginException(DeviceNLSMessage.device_login_exception, exp);
        }
    }

    /**
     * 注销、清理资源
     */
    public void logout() {
        // Clearing the bindings drops the engine's references to crt, user and $http before the
        // fields are nulled.
        if (engine != null) {
            Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
            if (bindings != null) {
                bindings.clear();
            }
        }
        engine = null;
        crt = null;
        receivedListener = null;
        jsHttp = null;

        // Close errors are ignored so logout always ends with connection null; other methods fail
        // after this, since engine and receivedListener are null.
        try {
            connection.close();
        } catch (Exception ignored) {
        } finally {
            connection = null;
        }
    }

    /**
     * 收集信息
     *
     * @param script 收集信息的脚本
     * @return 收集到的信息
     */
    public String collect(String script) throws RiipScriptException, RiipConnectInterruptException {
        // Resetting first makes the result hold only screen text received while this script ran.
        try {
            receivedListener.reset();
            engine.eval(script);
            return receivedListener.getResult();
        } catch (RuntimeException e) {
            throw new RiipConnectInterruptException(
                    DeviceNLSMessage.device_connect_interrupt_exception);
        } catch (Exception exp) {
            throw new RiipScriptException(DeviceNLSMessage.device_execute_collect_exception, exp);
        }
    }

    /**
     * 执行脚本，返回结果
     *
     * @param script 脚本
     * @return 最后执行的脚本结果
     */
    public Object eval(String script) throws RiipScriptException {
        try {
            // Clears the buffer so getReceivedResult afterwards reflects only this script; only
            // ScriptException is wrapped, unchecked exceptions pass through.
            receivedListener.reset();
            return engine.eval(script);
        } catch (ScriptException exp) {
            throw new RiipScriptException(DeviceNLSMessage.device_execute_method_exception, exp);
        }
    }

    /**
     * 获取设备信息
     *
     * @param script 脚本
     * @return 设备信息
     */
    public DeviceInfoExt getDeviceInfo(String script) throws RiipScriptException {
        try {
            // The script must define getDeviceInfo returning a map; absent keys become null
            // fields, and any failure, such as a missing function or a wrongly typed value, is
            // wrapped.
            engine.eval(script);
            Map<String, Object> hashMap;
            Invocable invoke = (Invocable) engine;
            hashMap = (Map<String, Object>) invoke.invokeFunction("getDeviceInfo");
            DeviceInfoExt deviceInfo = new DeviceInfoExt();
            deviceInfo.setName((String) hashMap.get("name"));
            deviceInfo.setModel((String) hashMap.get("model"));
            deviceInfo.setHardwareVersion((String) hashMap.get("hardwareVersion"));
            deviceInfo.setSoftwareVersion((String) hashMap.get("softwareVersion"));
            deviceInfo.setSerialNumber((String) hashMap.get("serialNumber"));
            // When DeviceType.get yields null for the code, the stored type is null.
            DeviceType type = DeviceType.get((Integer) hashMap.get("type"));
            deviceInfo.setType(type == null ? null : type.getValue());
            deviceInfo.setVendorId((String) hashMap.get("vendorId"));
            // The script's "patchNumber" key fills the patch version.
            deviceInfo.setPatchVersion((String) hashMap.get("patchNumber"));
            return deviceInfo;
        } catch (Exception exp) {
            throw new RiipScriptException(
                    DeviceNLSMessage.device_execute_getDeviceIndo_exception, exp);
        }
    }

    /**
     * 获取设备信息（协议类型）
     *
     * @param protocol 协议种类，restful或其他种类，如：telnet，ssh，serial
     * @param script 脚本
     * @return 设备信息
     */
    public DeviceInfoExt getDeviceInfo(String protocol, String script) throws RiipScriptException {
        try {
            engine.eval(script);
            Map<String, Object> hashMap;
            Invocable invoke = (Invocable) engine;
            // Only the exact string "restful" selects getDeviceInfoRestful; any other value, null
            // included, calls getDeviceInfo.
            if ("restful".equals(protocol)) {
                hashMap = (Map<String, Object>) invoke.invokeFunction("getDeviceInfoRestful");
            } else {
                hashMap = (Map<String, Object>) invoke.invokeFunction("getDeviceInfo");
            }

            DeviceInfoExt deviceInfo = new DeviceInfoExt();
            deviceInfo.setName((String) hashMap.get("name"));
            deviceInfo.setModel((String) hashMap.get("model"));
            deviceInfo.setHardwareVersion((String) hashMap.get("hardwareVersion"));
            deviceInfo.setSoftwareVersion((String) hashMap.get("softwareVersion"));
            deviceInfo.setSerialNumber((String) hashMap.get("serialNumber"));
            DeviceType type = DeviceType.get((Integer) hashMap.get("type"));
            deviceInfo.setType(type == null ? null : type.getValue());
            deviceInfo.setVendorId((String) hashMap.get("vendorId"));
            deviceInfo.setPatchVersion((String) hashMap.get("patchNumber"));
            // This variant also reads patch state and transmission protocol, which the
            // one-argument version leaves unset.
            deviceInfo.setPatchVersionState((String) hashMap.get("patchVersionState"));
            deviceInfo.setTransmissionProtocol((String) hashMap.get("transmissionProtocol"));
            return deviceInfo;
        } catch (Exception exp) {
            throw new RiipScriptException(
                    DeviceNLSMessage.device_execute_getDeviceIndo_exception, exp);
        }
    }

    /**
     * 根据uri创建Connection对象
     *
     * @return Connection
     */
    public static Connection create(URI uri) {
        // Telnet and ssh need an exact scheme match, while any scheme containing "serial", such as
        // "serial2", gets a SerialConnection; other schemes, RESTful ones included, yield null.
        String protocol = uri.getScheme();
        Connection connection;

        // 创建Connection
        if (protocol.equals(PTL_TELNET)) {
            connection = new TelnetConnection(uri);
        } else if (protocol.equals(PTL_SSH)) {
            connection = new SshConnection(uri);
        } else if (protocol.contains(PTL_SERIAL)) {
            connection = new SerialConnection(uri);
        } else {
            connection = null;
        }
        return connection;
    }

    /**
     * 获取缓存信息
     */
    public String getReceivedResult() {
       // Returns all text buffered since the last reset by collect or eval, including text that
       // arrived after that script finished.
       return receivedListener.getResult();
    }

    public Bindings getBindings() {
        // Returns the live engine scope, so entries put here are visible to later scripts.
        return engine.getBindings(ScriptContext.ENGINE_SCOPE);
    }

    /**
     * 用于在收集任务超时等时候尝试去中止当前的阻塞操作
     */
    public void tryTimeoutBreak() {
        // The instanceof checks make this a no-op for a null connection or crt, as in RESTful
        // sessions or after logout.
        if (connection instanceof ReadTimeoutBreak) {
            ((ReadTimeoutBreak) connection).readTimeoutBreak();
        }

        if (crt instanceof TimeoutBreak) {
            ((TimeoutBreak) crt).timeoutBreak();
        }

    }

    /**
     * 获取 RESTful 接口
     */
    public HTTP getJsHttp() {
        return jsHttp;
    }

    /**
     * Buffers screen text by appending each event's result; reset swaps in a new builder instead
     * of clearing the old one.
     */
    private static class MyStringReceivedListener implements StringReceivedListener {
        StringBuilder sb = new StringBuilder();
        public void reset() {
            sb = new StringBuilder();
        }

        public String getResult() {
            return sb.toString();
        }

        @Override
        public void handle(StringReceivedEvent event) {
            sb.append(event.getResult());
        }
    }
}
