/*
 * Runs database collection scripts. connect opens a Jdbc for the target URI, reached either
 * directly or through an SSH forward on the agent host, and binds it as "jdbc", together with
 * "console", into a fresh engine scope. login evaluates the caller's script and reads device info
 * from its getDeviceInfo() function, and collect then runs further scripts in the same engine. An
 * optional SQL auditor is kept on the collector and installed on every Jdbc that connect creates.
 * close closes the Jdbc and its log writer, clears the script state and releases any forward.
 */
package com.prirarix.pctool.crt.extension.inspect;

import cn.hutool.core.io.NioUtil;

import com.jcraft.jsch.JSchException;
import com.prirarix.pctool.crt.context.Jdbc;
import com.prirarix.pctool.crt.exception.RiipConnectionException;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.extension.inspect.base.BaseLogCollector;
import com.prirarix.pctool.crt.extension.inspect.domain.ReferenceCount;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.network.SshForwardPool;
import com.prirarix.pctool.crt.extension.inspect.network.SshForwardPool.SshToken;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.FileLockWriter;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SynchronizedScreenSimulate;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.BiConsumer;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * 用JS脚本方式使用数据库采集日志
 */
public class JdbcCollector extends BaseLogCollector {

    protected URI agentUri;
    protected ReferenceCount<SshToken> agentSshToken;
    protected Jdbc jdbc;
    protected ScriptEngine engine;
    protected Bindings bindings;
    protected DeviceInfo deviceInfo;
    protected boolean enableScreenSimulate;
    /**
     * Callback passed to Jdbc through setSqlAuditor. It is kept here so it also applies to a Jdbc
     * created after it was set.
     */
    private BiConsumer<String, Collection<Object>> sqlAuditor;

    public JdbcCollector(URI uri, URI agentUri, File logPath, boolean enableScreenSimulate) {
        this.uri = uri;
        this.agentUri = agentUri;
        this.logPath = logPath;
        this.engine = new ScriptEngineManager().getEngineByName("javascript");
        this.enableScreenSimulate = enableScreenSimulate;
    }

    /**
     * There is no protocol login function here. The script is evaluated and its getDeviceInfo()
     * must succeed; a ScriptException from either step becomes an IOException.
     */
    @Override
    public void login(String script) throws IOException {
        try {
            engine.eval(script);
            deviceInfo = getDeviceInfoAfterLogin();
        } catch (ScriptException e) {
            throw new IOException(e);
        }
    }

    private DeviceInfo getDeviceInfoAfterLogin() throws ScriptException {
        return CrtUtils.getDeviceInfo((Bindings)engine.eval("getDeviceInfo()"));
    }

    /**
     * Connection and login exceptions pass through unchanged, and every other failure becomes a
     * RiipConnectionException.
     */
    @Override
    public void connect() throws IOException {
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
        if (agentUri != null) {
            realUri = connectAgent();
        } else if (jdbc != null) {
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_close_connect_first"));
        }
        // The credentials are read from the original uri, because the rewritten agent URI may not
        // carry them. The URL is passed decoded, as the driver reads it.
        jdbc = createJdbc(realUri.getScheme() + ":" + realUri.getSchemeSpecificPart(), URIUtil.getUsername(uri),
                URIUtil.getPassword(uri));
        // Each connect creates a new screen simulation when the option is enabled.
        if (enableScreenSimulate) {
            jdbc.setScreenSimulate(new SynchronizedScreenSimulate(ScreenSimulate.create(128, 256, "ANSI")));
        }
        // Installs whatever auditor was set earlier, which may be null.
        jdbc.setSqlAuditor(getSqlAuditor());
        if (engine == null) {
            engine = new ScriptEngineManager().getEngineByName("javascript");
        }
        bindings = engine.createBindings();
        bindings.put("jdbc", jdbc);
        bindings.put("console", getConsole());
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        // Opened last, after the bindings are in place.
        jdbc.open();
    }

    /**
     * With a log path, wraps a FileLockWriter in a Jdbc subclass whose close also closes that
     * writer, so closing the Jdbc releases the file. Without a log path, Jdbc gets a null writer.
     */
    private Jdbc createJdbc(String url, String username, String password) throws IOException {
        if (logPath == null) {
            return new Jdbc(url, username, password, null);
        }
        FileLockWriter logWriter = new FileLockWriter(logPath, StandardCharsets.UTF_8);
        return new Jdbc(url, username, password, logWriter) {
            @Override
            public void close() {
                super.close();
                NioUtil.close(logWriter);
            }
        };
    }

    /**
     * Uses the same forwarding scheme as the command-line collector, but borrows the pooled
     * session without a socket factory.
     */
    private URI connectAgent() throws URISyntaxException, IOException {
        if (!"ssh".equals(agentUri.getScheme())) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_ext_proxy_must_ssh"));
        }
        if (agentSshToken != null) {
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_close_connect_first"));
        }
        ReferenceCount<SshToken> sshToken = null;
        SshToken sshTkObj = null;
        try {
            sshToken = SshForwardPool.borrowSshToken(agentUri.getHost(), agentUri.getPort(),
                    URIUtil.getUsername(agentUri), URIUtil.getPassword(agentUri));
            sshTkObj = sshToken.take();
            int localPort = SshForwardPool.bindForward(sshTkObj, uri.getHost(), uri.getPort());
            URI realUri = URIUtil.replaceUriAddress(uri, "127.0.0.1", localPort);
            agentSshToken = sshToken;
            return realUri;
        } catch (JSchException e) {
            // sshTkObj is still null here if borrowing or take threw.
            SshForwardPool.freeForward(sshTkObj, uri.getHost(), uri.getPort());
            if (sshToken != null) {
                sshToken.returnObj();
            }
            throw new IOException(e);
        }
    }

    /**
     * Unbinds the forward, returns the pooled session and clears agentSshToken; it does nothing
     * when there is no agent.
     */
    private void freeAgent() {
        if (agentUri == null) {
            return;
        }
        ReferenceCount<SshToken> agentSshToken0 = agentSshToken;
        if (agentSshToken0 != null) {
            SshToken sshTkObj = agentSshToken0.take();
            if (sshTkObj != null) {
                SshForwardPool.freeForward(sshTkObj, uri.getHost(), uri.getPort());
                agentSshToken0.returnObj();
                agentSshToken = null;
            }
        }
    }

    @Override
    public void collect(String script) throws IOException {
        try {
            engine.eval(script);
        } catch (ScriptException e) {
            throw new IOException(e);
        }
    }

    public Object eval(String script) throws ScriptException {
        return engine.eval(script);
    }

    @Override
    public void close() {
        // NioUtil.close skips null and ignores close errors, so close can run before connect or
        // twice. deviceInfo is kept.
        NioUtil.close(jdbc);
        jdbc = null;
        bindings = null;
        engine = null;
        // Runs after the Jdbc is closed, so the forward outlives the database connection.
        freeAgent();
    }

    @Override
    public ScreenSimulate getScreenSimulate() {
        Jdbc jdbc0 = jdbc;
        if (jdbc0 != null) {
            return jdbc0.getScreenSimulate();
        }
        return null;
    }

    @Override
    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        Jdbc jdbc0 = jdbc;
        if (jdbc0 != null) {
            jdbc0.setScreenSimulate(screenSimulate);
        }
    }

    @Override
    public void writeLog(String text) throws IOException {
        // Reads jdbc into a local once, so a concurrent close cannot turn the later call into a
        // null dereference. Text is dropped when there is no Jdbc or no writer.
        Jdbc jdbc0 = jdbc;
        if (jdbc0 != null) {
            Writer pipeWriter = jdbc0.getPipeWriter();
            if (pipeWriter != null) {
                pipeWriter.write(text);
            }
        }
    }

    @Override
    public void pauseLogWriting() {
        Jdbc jdbc0 = jdbc;
        if (jdbc0 != null) {
            jdbc0.pauseLogWriting();
        }
    }

    @Override
    public void resumeLogWriting() {
        Jdbc jdbc0 = jdbc;
        if (jdbc0 != null) {
            jdbc0.resumeLogWriting();
        }
    }

    @Override
    public void stop() {
        // Interrupts the Jdbc so that a running script can be aborted. It does nothing when there
        // is no Jdbc.
        Jdbc jdbc0 = jdbc;
        if (jdbc0 != null) {
            jdbc0.interrupt();
        }
    }

    /**
     * Stores the auditor and also applies it to the open Jdbc, if there is one. The change takes
     * effect in the current session as well as on the next connect.
     */
    public void setSqlAuditor(BiConsumer<String, Collection<Object>> sqlAuditor) {
        this.sqlAuditor = sqlAuditor;
        Jdbc jdbc0 = jdbc;
        if (jdbc0 != null) {
            jdbc0.setSqlAuditor(sqlAuditor);
        }
    }

    public Jdbc getJdbc() {
        return jdbc;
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

    public BiConsumer<String, Collection<Object>> getSqlAuditor() {
        return sqlAuditor;
    }
}
