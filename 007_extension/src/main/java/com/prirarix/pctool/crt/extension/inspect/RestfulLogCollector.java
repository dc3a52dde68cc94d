/*
 * Connects to a device over HTTP, optionally through an SSH port forward, and drives the session
 * with JavaScript run in a JSR-223 script engine. connect must run first. It resolves the target
 * address, using a local forwarded port when an agent URI is given, builds the HTTP helper over
 * the optional log writer, and creates the engine with $http and console bound. login and collect
 * then evaluate caller scripts against those shared bindings, and login also reads device details
 * back from the script. close releases the writer, drops the engine and HTTP state, then frees the
 * agent forward.
 */
package com.prirarix.pctool.crt.extension.inspect;

import cn.hutool.core.text.CharSequenceUtil;

import com.jcraft.jsch.JSchException;
import com.prirarix.pctool.crt.context.HTTP;
import com.prirarix.pctool.crt.context.User;
import com.prirarix.pctool.crt.exception.RiipConnectionException;
import com.prirarix.pctool.crt.exception.RiipLoginException;
import com.prirarix.pctool.crt.extension.inspect.base.BaseLogCollector;
import com.prirarix.pctool.crt.extension.inspect.domain.ReferenceCount;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.network.SshForwardPool;
import com.prirarix.pctool.crt.extension.inspect.network.SshForwardPool.SshToken;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SynchronizedScreenSimulate;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class RestfulLogCollector extends BaseLogCollector {

    /**
     * SSH host through which the device port is forwarded; when null the device URI is used
     * directly.
     */
    protected URI agentUri;
    /**
     * Pool reference held for the live forward; while it is non-null, connectAgent refuses to open
     * a second forward.
     */
    protected ReferenceCount<SshToken> agentSshToken;
    protected HTTP http;
    protected ScriptEngine engine;
    protected Bindings bindings;
    protected OutputStreamWriter writer;
    protected DeviceInfo deviceInfo;
    /**
     * When true, initialize gives the HTTP helper a synchronized screen simulation; otherwise it
     * gives none.
     */
    protected boolean enableScreenSimulate;

    public RestfulLogCollector(URI uri, URI agentUri, File logPath) throws IOException {
        this(uri, agentUri, logPath, false);
    }

    public RestfulLogCollector(URI uri, URI agentUri, File logPath, boolean enablePre) throws IOException {
        this.uri = uri;
        this.agentUri = agentUri;
        this.logPath = logPath;
        // Files.newOutputStream with no options creates or truncates the file, and text is written
        // as UTF-8; with a null path no log is kept and writeLog does nothing.
        this.writer = logPath == null ? null : new OutputStreamWriter(Files.newOutputStream(logPath.toPath()), StandardCharsets.UTF_8);
        this.enableScreenSimulate = enablePre;
    }

    /**
     * Needs connect to have run, because it uses the bindings and engine. The script is evaluated
     * first so it can define restfulLogin(), which must return exactly Boolean true; false, null
     * or any other value fails the login. The user object built from the device URI is exposed to
     * scripts as "user". Cancellation and IOException pass through unchanged; every other failure,
     * including the ClassCastException from a non-Boolean result, is wrapped in an IOException
     * with the localized login message.
     */
    @Override
    public void login(String script) throws IOException {
        User user = new User(uri);
        bindings.put("user", user);
        try {
            engine.eval(script);
            Boolean result = (Boolean) engine.eval("restfulLogin()");
            if (!Boolean.TRUE.equals(result)) {
                throw new IOException(I18nUtils.getMessage("pctool_riip_ext_login_exception"));
            }
            // Device details are read only after a successful login, so on failure getDeviceInfo
            // keeps its earlier value, which is null on a first attempt.
            deviceInfo = getDeviceInfoAfterLogin();
        } catch (CancellationException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_login_exception"), e);
        }
    }

    /**
     * Calls the script function named by the HTTP configuration, or getDeviceInfo() when that name
     * is blank, and expects a script object castable to Bindings. Missing keys give null fields,
     * except type, which defaults to 0; the patch version is read from the key patchNumber.
     */
    protected DeviceInfo getDeviceInfoAfterLogin() throws ScriptException {
        Bindings result = (Bindings)this.engine.eval(CharSequenceUtil.isBlank(http.getGetDeviceInfoFunction())?"getDeviceInfo()":http.getGetDeviceInfoFunction());
        DeviceInfo device = new DeviceInfo();
        device.setName((String)result.get("name"));
        device.setModel((String)result.get("model"));
        device.setType((Integer)result.getOrDefault("type", 0));
        device.setHardwareVersion((String)result.get("hardwareVersion"));
        device.setSoftwareVersion((String)result.get("softwareVersion"));
        device.setSerialNumber((String)result.get("serialNumber"));
        device.setPatchVersion((String)result.get("patchNumber"));
        device.setVendorId((String)result.get("vendorId"));
        return device;
    }

    /**
     * Runs in the same engine and bindings used by login, so functions and variables a login
     * script defined stay visible; script errors become IOException.
     */
    @Override
    public void collect(String script) throws IOException {
        try {
            this.engine.eval(script);
        } catch (ScriptException e) {
            throw new IOException(e);
        }
    }

    /**
     * Connection and login exceptions keep their type; any other failure, such as a URI syntax
     * error, a rejected agent scheme or an already open forward, becomes a RiipConnectionException
     * carrying the original message and cause.
     */
    @Override
    public void connect() throws IOException {
        try {
            initialize();
        } catch (RiipConnectionException | RiipLoginException t) {
            throw t;
        } catch (Exception t) {
            throw new RiipConnectionException(t.getMessage(), t);
        }
    }

    /**
     * The agent forward must be bound first because the HTTP helper is built with the resulting
     * local URI. A fresh engine and bindings replace any earlier ones, so script state from a
     * previous connection is lost on reconnect.
     */
    private void initialize() throws URISyntaxException, IOException {
        URI hostHttpUri = uri;
        if (agentUri != null) {
            hostHttpUri = connectAgent();
        }
        http = new HTTP(hostHttpUri, writer);
        http.setScreenSimulate(enableScreenSimulate ? new SynchronizedScreenSimulate(ScreenSimulate.create(128, 256, "ANSI")) : null);
        ScriptEngineManager sem = new ScriptEngineManager();
        // If no engine is registered under the name javascript this is null, and the next line
        // fails with a NullPointerException, which connect wraps.
        engine = sem.getEngineByName("javascript");
        bindings = engine.createBindings();
        bindings.put("$http", http);
        bindings.put("console", getConsole());
        // Engine scope makes $http, console and later user visible as global variables to every
        // evaluated script.
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * open agent connection
     */
    protected URI connectAgent() throws URISyntaxException, IOException {
        // Only ssh agent URIs are accepted; any other scheme raises IllegalArgumentException
        // before the pool is touched.
        if (!"ssh".equals(agentUri.getScheme())) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_ext_proxy_must_ssh"));
        }
        // A forward from an earlier connect must be freed by close before another can be opened.
        if (agentSshToken != null) {
            throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_close_connect_first"));
        }
        ReferenceCount<SshToken> ref = null;
        SshToken token = null;
        try {
            ref = SshForwardPool.borrowSshToken(agentUri.getHost(), agentUri.getPort(), URIUtil.getUsername(agentUri), URIUtil.getPassword(agentUri));
            token = ref.take();
            int localPort = SshForwardPool.bindForward(token, uri.getHost(), uri.getPort());
            URI hostUri = URIUtil.replaceUriAddress(uri, "127.0.0.1", localPort);
            // Stored only after the forward is bound, so a failure leaves agentSshToken null and a
            // later retry is allowed.
            agentSshToken = ref;
            return hostUri;
        } catch (JSchException e) {
            // On an SSH failure the forward and the pool reference are released before the error
            // is rethrown as IOException.
            SshForwardPool.freeForward(token, uri.getHost(), uri.getPort());
            if (ref != null) {
                ref.returnObj();
            }
            throw new IOException(e);
        }
    }

    /**
     * Evaluates a script in the shared engine; engine is null before connect and after close.
     */
    public Object eval(String script) throws ScriptException {
        return engine.eval(script);
    }

    /**
     * Does nothing when no agent was configured or no forward is held. The field is cleared only
     * when take yields a token, so a null token leaves agentSshToken set.
     */
    protected void freeAgent() {
        if (agentUri == null) {
            return;
        }
        ReferenceCount<SshToken> ref = agentSshToken;
        if (ref == null) {
            return;
        }
        SshToken t = ref.take();
        if (t != null) {
            SshForwardPool.freeForward(t, uri.getHost(), uri.getPort());
            ref.returnObj();
            this.agentSshToken = null;
        }
    }

    /**
     * Any error from closing the writer is ignored, including the one raised when no log path was
     * given and the writer is null. The fields are nulled in finally, so the delegating methods
     * below become no-ops afterwards, and the agent forward is freed last.
     */
    @Override
    public void close() {
        try {
            writer.close();
        } catch (Exception ex) {
        } finally {
            writer = null;
            bindings = null;
            engine = null;
            http = null;
        }
        freeAgent();
    }

    @Override
    public void stop() {

    }

    /**
     * Reads the field once into a local so the null check and the write use the same reference
     * even if close runs concurrently; nothing is flushed here.
     */
    @Override
    public void writeLog(String log) throws IOException {
        Writer writer = this.writer;
        if (writer != null) {
            writer.write(log);
        }
    }

    /**
     * Like writeLog, these HTTP delegates read the field once; before connect or after close they
     * return null or do nothing.
     */
    @Override
    public ScreenSimulate getScreenSimulate() {
        HTTP http = this.http;
        if (http != null) {
            return http.getScreenSimulate();
        }
        return null;
    }

    @Override
    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        HTTP http = this.http;
        if (http != null) {
            http.setScreenSimulate(screenSimulate);
        }
    }

    @Override
    public void pauseLogWriting() {
        HTTP http = this.http;
        if (http != null) {
            http.pauseLogWriting();
        }
    }

    @Override
    public void resumeLogWriting() {
        HTTP http = this.http;
        if (http != null) {
            http.resumeLogWriting();
        }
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
