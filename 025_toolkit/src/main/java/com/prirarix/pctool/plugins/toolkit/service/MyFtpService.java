/*
 * Runs an embedded Apache FtpServer with one user, built from this service's port, timeout, user
 * name, password and home directory fields. Callers set these fields through the Lombok-generated
 * setters, then call start. If no server exists or the last one is stopped, start rebuilds it
 * through init and starts it. Errors are logged and shown as alerts in the dialog rather than
 * thrown. Start and stop append status lines to the shared static logInfo buffer.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.listener.FtpServerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import lombok.Data;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
@Data
public class MyFtpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyFtpService.class);
    private FtpServer ftpServer;
    private int port;
    private int timeout;
    private String userName;
    private String password;
    private String homeDir;
    private CefDialog dialog;
    /**
     * Reset to false by each init and set to true only after the server starts, so it tells
     * whether the latest start attempt succeeded.
     */
    private Boolean isSuccess;

    /**
     * Static, so all instances share it; entries end with CRLF and nothing here clears it.
     */
    public static final StringBuilder logInfo = new StringBuilder();

    public FtpServer init() {
        this.isSuccess = false;
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();
        factory.setPort(this.port);
        factory.setIdleTimeout(this.timeout);
        // The listener captures port and timeout when it is created, so setting them later only
        // takes effect on the next init.
        serverFactory.addListener("default", factory.createListener());

        BaseUser user = new BaseUser();
        user.setName(this.userName);
        user.setPassword(this.password);
        user.setHomeDirectory(this.homeDir);
        List<Authority> authorities = new ArrayList<>();
        // 增加上传文件
        authorities.add(new WritePermission());
        // WritePermission is the only authority this user gets, which lets it upload files.
        user.setAuthorities(authorities);

        Map<String, Ftplet> m = new HashMap<>();
        // Registers FtpServerListener under this key so it receives the server's ftplet callbacks.
        m.put("miaFtplet", new FtpServerListener());

        serverFactory.setFtplets(m);

        try {
            // The user must be in the factory's user manager before createServer builds the
            // server.
            serverFactory.getUserManager().save(user);
            this.ftpServer = serverFactory.createServer();
        } catch (FtpException e) {
            LOGGER.error(e.getMessage());
            CefDialogUtils.showInnerAlert(dialog, "错误", e.toString(), "error");
        }

        return this.ftpServer;
    }

    public void start() {
        try {
            // Does nothing if a server is already running; a stopped server is rebuilt so it uses
            // the current field values.
            if (this.ftpServer == null || this.ftpServer.isStopped()) {
                // 初始化服务
                this.init();
                this.ftpServer.start();
                this.isSuccess = true;
                logInfo.append("=========ftpServer启动成功=========");
                logInfo.append("\r\n");
            }
        } catch (FtpServerConfigurationException e) {
            LOGGER.error(e.getMessage());
            // A port that is already in use is detected from the exception text, and the alert
            // names the port.
            if (e.toString().contains("Failed to bind to address")) {
                // 端口号被占用
                CefDialogUtils.showInnerAlert(dialog, "错误", "端口号：" + port + "被占用,请输入其他端口号", "error");
            } else {
                CefDialogUtils.showInnerAlert(dialog, "错误", e.toString(), "error");
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            CefDialogUtils.showInnerAlert(dialog, "错误", e.toString(), "error");
        }
    }

    public void stop() {
        // Does nothing when there is no server or it is already stopped, so logInfo records only
        // real stops.
        if (this.ftpServer != null && !this.ftpServer.isStopped()) {
            this.ftpServer.stop();
            logInfo.append("=========ftpServer已停止=========");
            logInfo.append("\r\n");
        }
    }

}
