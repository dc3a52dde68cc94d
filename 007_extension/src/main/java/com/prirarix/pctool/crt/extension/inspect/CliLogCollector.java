/*
 * Drives a device's command-line session from JavaScript. connect builds a Connection to the
 * target URI, reached either directly or through an SSH port forward on the agent host. It wraps
 * that Connection in a CRT object and binds it as "crt", together with "console", into a fresh
 * engine scope. The calls must run in the order connect, login, then collect or eval, because
 * login and collect use the engine and bindings that connect sets up. login either runs the
 * caller's script and then its protocol login function, or falls back to CrtUtils. close drops the
 * connection, the script state and any borrowed forward; openConnection looks the engine up again
 * if it is missing, so connect can follow close.
 */
package com.prirarix.pctool.crt.extension.inspect;

import com.jcraft.jsch.JSchException;
import com.prirarix.pctool.crt.connection.Connection;
import com.prirarix.pctool.crt.connection.ConnectionFactory;
import com.prirarix.pctool.crt.context.CRT;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.crt.exception.RiipConnectionException;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.extension.inspect.base.BaseLogCollector;
import com.prirarix.pctool.crt.extension.inspect.base.NetworkLogCollector;
import com.prirarix.pctool.crt.extension.inspect.domain.ReferenceCount;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.network.SshForwardPool;
import com.prirarix.pctool.crt.extension.inspect.network.SshForwardPool.SshToken;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SynchronizedScreenSimulate;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CancellationException;

import javax.net.SocketFactory;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * 用JS脚本方式采集日志
 */
public class CliLogCollector extends BaseLogCollector implements NetworkLogCollector {

    /**
     * SSH jump host. When it is non-null, the target is reached through a local port forwarded by
     * this host, and only the "ssh" scheme is accepted for it.
     */
    protected URI agentUri;
    /**
     * Pooled SSH session held while a forward is bound. A non-null value means a forward is
     * active, and connectAgent refuses to run until freeAgent clears it.
     */
    protected ReferenceCount<SshToken> agentSshToken;
    protected CRT crt;
    protected ScriptEngine engine;
    protected Bindings bindings;
    protected DeviceInfo deviceInfo;
    /**
     * Read only in openConnection, so changing it affects only the next connect.
     */
    protected boolean enableScreenSimulate;
    protected Connection connection;
    /**
     * Set on the device connection only when there is no agent. With an agent, it is passed to the
     * SSH pool when the session to the agent is borrowed.
     */
    protected SocketFactory socketFactory;

    public CliLogCollector(URI uri, URI agentUri, File logPath) {
        this(uri, agentUri, logPath, false);
    }

    public CliLogCollector(URI uri, URI agentUri, File logPath, boolean enableScreenSimulate) {
        this.uri = uri;
        this.agentUri = agentUri;
        this.logPath = logPath;
        // getEngineByName returns null when no JavaScript engine is available; openConnection
        // repeats the lookup in that case.
        this.engine = new ScriptEngineManager().getEngineByName("javascript");
        this.enableScreenSimulate = enableScreenSimulate;
    }

    @Override
    public void connect() throws IOException {
        // Connection and login exceptions pass through unchanged. Any other failure, including the
        // IllegalStateException for a collector that was not closed, is rewrapped as
        // RiipConnectionException with the same message.
        try {
            openConnection();
        } catch (RiipConnectionException | RiipLoginException e) {
            throw e;
        } catch (Exception e) {
            throw new RiipConnectionException(e.getMessage(), e);
        }
    }

    private void openConnection() throws URISyntaxException, IOException {
        URI realUri = uri;
        // With an agent, the target address is swapped for the forwarded local port, and
        // connectAgent makes the reuse check. Without one, a live connection means close was not
        // called first.
        if (agentUri != null) {
            realUri = connectAgent();
        } else if (connection != null) {
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_close_connect_first"));
        }
        connection = ConnectionFactory.create(realUri, logPath == null ? null : logPath.toPath(),
                enableScreenSimulate ? new SynchronizedScreenSimulate(ScreenSimulate.create(128, 256, "ANSI")) : null);
        crt = new CRT(connection);
        // close sets engine to null, so a reconnect after close needs a fresh lookup.
        if (engine == null) {
            engine = new ScriptEngineManager().getEngineByName("javascript");
        }
        // Each connect gets new engine-scope bindings, so variables defined by scripts in an
        // earlier session are not carried over.
        bindings = engine.createBindings();
        bindings.put("crt", crt);
        bindings.put("console", getConsole());
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        if (agentUri == null) {
            connection.setSocketFactory(getSocketFactory());
        }
        connection.open();
    }

    private URI connectAgent() throws URISyntaxException, IOException {
        if (!"ssh".equals(agentUri.getScheme())) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_ext_proxy_must_ssh"));
        }
        if (agentSshToken != null) {
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_close_connect_first"));
        }
        ReferenceCount<SshToken> sshToken = null;
        SshToken sshTokenObj = null;
        try {
            sshToken = SshForwardPool.borrowSshToken(agentUri.getHost(), agentUri.getPort(),
                    URIUtil.getUsername(agentUri), URIUtil.getPassword(agentUri), getSocketFactory());
            sshTokenObj = sshToken.take();
            int localPort = SshForwardPool.bindForward(sshTokenObj, uri.getHost(), uri.getPort());
            URI realUri = URIUtil.replaceUriAddress(uri, "127.0.0.1", localPort);
            // Stored only after the forward is bound. A failure therefore leaves agentSshToken
            // null, and connect can be tried again.
            agentSshToken = sshToken;
            return realUri;
        } catch (JSchException e) {
            // sshTokenObj is still null if borrow or take threw. freeForward is called with it
            // anyway.
            SshForwardPool.freeForward(sshTokenObj, uri.getHost(), uri.getPort());
            // Returns the pooled reference whenever borrowing had succeeded, so a failed bind
            // gives back what it took.
            if (sshToken != null) {
                sshToken.returnObj();
            }
            throw new IOException(e);
        }
    }

    /**
     * Runs in the current engine scope, so the script sees crt, console and, after login, user and
     * any functions the login script defined.
     */
    public Object eval(String script) throws ScriptException {
        return engine.eval(script);
    }

    /**
     * Binds a User built from the target URI as "user". If a script is given, it logs in with the
     * script and always fetches device info; otherwise it uses the CrtUtils routine for the
     * scheme. Exceptions go to throwLoginFailed, and a result that is still false afterwards
     * raises RiipLoginException.
     */
    @Override
    public void login(String script) throws IOException {
        User user = new User(uri);
        bindings.put("user", user);
        boolean loginRes = false;
        try {
            if (CharSeqUtils.isNotBlank(script)) {
                loginRes = loginWithScript(uri.getScheme(), script, true);
            } else {
                loginRes = CrtUtils.login(uri.getScheme(), crt, user);
                if (loginRes) {
                    deviceInfo = CrtUtils.getDeviceInfo(crt);
                }
            }
        } catch (Exception e) {
            throwLoginFailed(e);
        }
        if (!loginRes) {
            throw new RiipLoginException(I18nUtils.getMessage("pctool_riip_ext_device_login_failed"));
        }
    }

    /**
     * 执行登录流程并获取设备信息
     */
    public void login(String script, Boolean fetchDeiceInfo) throws IOException {
        // Same as login(String), except that fetchDeiceInfo decides whether a script login also
        // calls getDeviceInfo(). The CrtUtils path fetches device info whenever login succeeds.
        User user = new User(uri);
        bindings.put("user", user);
        boolean loginRes = false;
        try {
            if (CharSeqUtils.isNotBlank(script)) {
                loginRes = loginWithScript(uri.getScheme(), script, fetchDeiceInfo);
            } else {
                loginRes = CrtUtils.login(uri.getScheme(), crt, user);
                if (loginRes) {
                    deviceInfo = CrtUtils.getDeviceInfo(crt);
                }
            }
        } catch (Exception e) {
            throwLoginFailed(e);
        }
        if (!loginRes) {
            throw new RiipLoginException(I18nUtils.getMessage("pctool_riip_ext_device_login_failed"));
        }
    }

    /**
     * Evaluates the script to define its functions, then calls telnetLogin(), sshLogin() or
     * serialLogin() according to the protocol. Only Boolean.TRUE counts as success: null is a
     * failure, and a non-Boolean result fails the cast and ends as RiipLoginException.
     */
    private boolean loginWithScript(String protocol, String script, Boolean fetchDeiceInfo) throws IOException {
        try {
            engine.eval(script);
            Boolean loginRes;
            if ("telnet".equals(protocol)) {
                loginRes = (Boolean)engine.eval("telnetLogin()");
            } else if ("ssh".equals(protocol)) {
                loginRes = (Boolean)engine.eval("sshLogin()");
            } else if ("serial".equals(protocol)) {
                loginRes = (Boolean)engine.eval("serialLogin()");
            } else {
                // Unknown schemes throw inside the try block, so they also close the connection
                // and surface as RiipLoginException.
                throw new UnsupportedOperationException(
                        I18nUtils.getMessage("pctool_riip_ext_un_support_protocol_that") + protocol);
            }
            if (Boolean.TRUE.equals(loginRes) && Boolean.TRUE.equals(fetchDeiceInfo)) {
                deviceInfo = getDeviceInfoAfterLogin();
            }
            return Boolean.TRUE.equals(loginRes);
        } catch (Exception e) {
            // Any failure drops the connection, and connection is set to null even if close
            // throws. connect must run again before the next login.
            try {
                connection.close();
            } catch (Exception ie) {
            } finally {
                connection = null;
            }
            // 登录过程可能会出现取消错误，需要透传上层
            if (e instanceof CancellationException) {
                throw (CancellationException)e;
            }
            throw new RiipLoginException(I18nUtils.getMessage("pctool_riip_ext_login_exception"), e);
        }
    }

    /**
     * The script's getDeviceInfo() must return a Bindings object, which CrtUtils turns into a
     * DeviceInfo.
     */
    private DeviceInfo getDeviceInfoAfterLogin() throws ScriptException {
        return CrtUtils.getDeviceInfo((Bindings)engine.eval("getDeviceInfo()"));
    }

    /**
     * Needs connect to have run, because the engine is null before then and after close.
     */
    @Override
    public void collect(String script) throws IOException {
        try {
            engine.eval(script);
        } catch (ScriptException e) {
            throw new IOException(e);
        }
    }

    /**
     * Unbinds the forward, returns the pooled session and clears agentSshToken so a later connect
     * can borrow again. It does nothing when there is no agent.
     */
    private void freeAgent() {
        if (agentUri == null) {
            return;
        }
        ReferenceCount<SshToken> agentSshToken0 = agentSshToken;
        if (agentSshToken0 != null) {
            SshToken sshTokenObj = agentSshToken0.take();
            if (sshTokenObj != null) {
                SshForwardPool.freeForward(sshTokenObj, uri.getHost(), uri.getPort());
                agentSshToken0.returnObj();
                agentSshToken = null;
            }
        }
    }

    @Override
    public void close() {
        // Close errors are ignored, including the NullPointerException when a failed login already
        // set connection to null. The script state is cleared in every case.
        try {
            connection.close();
        } catch (Exception e) {
        } finally {
            bindings = null;
            engine = null;
            crt = null;
            connection = null;
        }
        // Runs after the device connection is closed, so the forward stays up while that
        // connection shuts down.
        freeAgent();
    }

    @Override
    public ScreenSimulate getScreenSimulate() {
        // Reads connection into a local once, so a concurrent close between the check and the use
        // cannot leave a null reference. The method returns null when there is no connection.
        Connection conn = connection;
        if (conn != null) {
            return conn.getScreenSimulate();
        }
        return null;
    }

    @Override
    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        Connection conn = connection;
        if (conn != null) {
            conn.setScreenSimulate(screenSimulate);
        }
    }

    @Override
    public void writeLog(String text) throws IOException {
        Connection conn = connection;
        if (conn != null) {
            Writer pipeWriter = conn.getPipeWriter();
            if (pipeWriter != null) {
                pipeWriter.write(text);
            }
        }
    }

    @Override
    public void pauseLogWriting() {
        Connection conn = connection;
        if (conn != null) {
            conn.pauseLogWriting();
        }
    }

    @Override
    public void resumeLogWriting() {
        Connection conn = connection;
        if (conn != null) {
            conn.resumeLogWriting();
        }
    }

    /**
     * Interrupts the CRT so that a running script can be aborted. It does nothing before connect
     * or after close.
     */
    @Override
    public void stop() {
        CRT crt0 = crt;
        if (crt0 != null) {
            crt0.interrupt();
        }
    }

    @Override
    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    @Override
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public CRT getCrt() {
        return crt;
    }

    public ScriptEngine getEngine() {
        return engine;
    }

    public Bindings getBindings() {
        return bindings;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

}
