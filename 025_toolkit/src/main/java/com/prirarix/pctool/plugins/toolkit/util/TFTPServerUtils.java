/*
 * Keeps one TFTP server in static fields, running on its own thread on PatchConstants.TFTP_PORT
 * with the given directory for both GET and PUT. Both methods synchronize on the class, so a start
 * and a stop never interleave.
 */
package com.prirarix.pctool.plugins.toolkit.util;

import com.prirarix.pctool.plugins.toolkit.misc.PatchConstants;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: tftp服务
 */
public class TFTPServerUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TFTPServerUtils.class);

    private TFTPServerUtils() {
    }

    public static TFTPServer tftpServer = null;
    public static Thread thread;

    /**
     * 功能描述：启动TFTP服务
     */
    public static synchronized void startTftpServer(String path) {
        // Any earlier server is stopped first, so a restart replaces it rather than leaving it
        // running.
        stopTftpServer();
        File dir = new File(path);
        try {
            // 创建TFTP服务
            tftpServer = new TFTPServer(dir, dir, PatchConstants.TFTP_PORT, TFTPServer.ServerMode.GET_AND_PUT);
            //重试10次
            tftpServer.setMaxTimeoutRetries(10);
            //超时时间为5秒，超时重试次数10
            tftpServer.setSocketTimeout(5000);
            thread = new Thread(tftpServer);
            // As a non-daemon thread, it keeps the JVM alive until the server stops.
            thread.setDaemon(false);
            thread.start();
            LOGGER.info("启动tftp服务成功");
        } catch (IOException e) {
            LOGGER.error("启动tftp服务失败,原因{}", e);
        }
    }


    /**
     * 功能描述：停止tftp服务
     */
    public static synchronized void stopTftpServer() {
        // Nothing has been started yet; after a stop, both fields still refer to the stopped
        // server.
        if (Objects.isNull(tftpServer)) {
            return;
        }
        thread.interrupt();
        tftpServer.shutdown();
        LOGGER.info("关闭tftp服务成功");
    }

}
