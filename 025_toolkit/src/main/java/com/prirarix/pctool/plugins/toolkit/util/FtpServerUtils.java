/*
 * Holds at most one embedded Apache FtpServer in a static field, with start and stop synchronized
 * on the class. startServer first stops and discards any held server. It then builds one listener
 * on the given address and port and one user with write permission rooted at the home directory,
 * and starts the server. stopServer stops the server if it is still running and clears the field,
 * so the next start builds a new one.
 */
package com.prirarix.pctool.plugins.toolkit.util;

import com.prirarix.pctool.framework.exception.BusinessException;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpServerUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FtpServerUtils.class);

    /**
     * Shared by startServer and stopServer; null whenever no server is held.
     */
    private static FtpServer ftpServer;

    private FtpServerUtils() {}

    /**
     * 初始化创建ftp服务
     */
    public static synchronized void startServer(String ip, String username, String password, int port, String home) {
        stopServer();
        // Always true after stopServer, so each call builds a fresh server with the new settings.
        if (ftpServer == null) {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory factory = new ListenerFactory();
            factory.setPort(port);
            factory.setServerAddress(ip);
            serverFactory.addListener("default", factory.createListener());

            BaseUser user = new BaseUser();
            user.setName(username);
            user.setPassword(password);
            user.setHomeDirectory(home);
            List<Authority> authorities = new ArrayList<>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);

            try {
                // The user is saved into the factory's user manager before the server is created
                // from that factory.
                serverFactory.getUserManager().save(user);
                ftpServer = serverFactory.createServer();
                ftpServer.start();
                LOGGER.info("=========ftpServer启动成功=========");

            } catch (FtpException e) {
                LOGGER.error("ftpServer启动失败", e.getMessage());
                // If start fails, the field still holds the created server, and the next
                // stopServer call clears it.
                throw new BusinessException(e.getMessage());
            }
        }
    }

    /**
     * 停止ftp服务
     */
    public static synchronized void stopServer() {
        if (ftpServer != null) {
            if (!ftpServer.isStopped()) {
                ftpServer.stop();
            }
            ftpServer = null;
        }
    }
}
