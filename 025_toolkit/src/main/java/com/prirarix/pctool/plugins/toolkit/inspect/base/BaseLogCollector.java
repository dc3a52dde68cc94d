/*
 * Base for device log collectors that own one CRT Connection, built from a URI and an optional log
 * file. The constructor stores both, optionally creates a synchronized screen simulator, and then
 * asks ConnectionFactory for the connection. The connection therefore exists after construction
 * but is only opened by connect(). Subclasses supply login and stop, and close shuts the
 * connection down, so a collector can be used with try-with-resources.
 */
package com.prirarix.pctool.plugins.toolkit.inspect.base;

import com.prirarix.pctool.crt.connection.Connection;
import com.prirarix.pctool.crt.connection.ConnectionFactory;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.io.screen.SynchronizedScreenSimulate;
import com.prirarix.pctool.plugins.toolkit.dto.vo.PatchUpgradeTaskDTO;
import com.prirarix.pctool.plugins.toolkit.inspect.PrirarixCRT;
import com.prirarix.pctool.plugins.toolkit.inspect.exception.LoginFailException;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLogCollector implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseLogCollector.class);

    protected URI uri;

    protected File logPath;

    protected Connection connection;

    /**
     * 控制台实例
     */
    protected ScreenSimulate screenSimulate;

    protected BaseLogCollector(URI uri, File logPath) throws IOException {
        this(uri, logPath, false);
    }

    /**
     * screenSimulate must be assigned before buildConnection runs because it is passed to the
     * factory. When enableScreenSimulate is false, the factory receives null.
     */
    protected BaseLogCollector(URI uri, File logPath, boolean enableScreenSimulate) throws IOException {
        this.uri = uri;
        this.logPath = logPath;
        // 创建控制台采集实例
        if (enableScreenSimulate) {
            this.screenSimulate = new SynchronizedScreenSimulate(ScreenSimulate.create(120, 500, "VT100"));
        }
        buildConnection();
    }

    /**
     * 构建连接
     *
     * @throws IOException
     */
    private void buildConnection() throws IOException {
        // A null logPath is passed on as a null Path rather than rejected.
        Path path = (logPath == null) ? null : logPath.toPath();
        this.connection = ConnectionFactory.create(uri, path, screenSimulate);
    }

    /**
     * Copies task context onto the session and returns the same object; with a null DTO nothing is
     * set. The task id joins the parent id and the id with '@', so pId 7 and id 42 give "7@42".
     * The DTO's type must be non-null for getText to be called.
     */
    protected PrirarixCRT createCrtParams(PrirarixCRT crt, PatchUpgradeTaskDTO patchUpgradeTaskDTO) {
        if (null == patchUpgradeTaskDTO) {
            return crt;
        }
        crt.setDeviceIp(patchUpgradeTaskDTO.getDeviceIp());
        crt.setTaskId(patchUpgradeTaskDTO.getPId() + "@" + patchUpgradeTaskDTO.getId());
        crt.setTaskType(patchUpgradeTaskDTO.getType().getText());
        return crt;
    }

    /**
     * 开启连接，子类可以复写
     *
     * @throws IOException
     */
    public void connect() throws IOException {
        // Opens the connection that the constructor already built; calling this is what actually
        // connects.
        connection.open();
    }

    /**
     * 登录，子类实现
     *
     * @throws IOException
     * @throws LoginFailException
     */
    protected abstract void login() throws IOException, LoginFailException;

    public DeviceInfo getDeviceInfo() throws IOException {
        return null;
    }

    /**
     * Both helpers always throw LoginFailException with the same message, and this one keeps the
     * cause.
     */
    protected static void throwLoginFailed(Exception e) throws LoginFailException {
        throw new LoginFailException("设备登录失败，请检查连接信息", e);
    }

    protected static void throwLoginFailed() throws LoginFailException {
        throw new LoginFailException("设备登录失败，请检查连接信息");
    }

    /**
     * Both pause and resume delegate to the connection, which the constructor always assigns.
     */
    public void pauseLogWriting() {
        connection.pauseLogWriting();
    }

    public void resumeLogWriting() {
        connection.resumeLogWriting();
    }

    /**
     * 关闭连接，异常只记录日志，不向外抛出
     */
    @Override
    public void close() {
        try {
            connection.close();
        } catch (Exception e) {
            LOGGER.error("close  err {}", e.toString());
        }
    }

    public abstract void stop();

    public URI getUri() {
        return uri;
    }

    public File getLogPath() {
        return logPath;
    }

    public ScreenSimulate getScreenSimulate() {
        return screenSimulate;
    }
}
