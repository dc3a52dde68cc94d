/*
 * Runs a UDP syslog receiver on port 514 behind a dialog page and streams each received message to
 * that page. exec opens one dialog, and the page calls start, which binds the socket and then
 * blocks in the receive loop of startServer. That loop appends each escaped line to the shared
 * static logInfo, pushes the whole buffer as a refreshLog event and, in save mode, also appends
 * the line to a per-source file. stop and requestClose set shutdown before closing the socket, so
 * the receive error that ends the loop is treated as a normal stop.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * syslog
 *
 */
@Creatable
@Singleton
public class SyslogServiceToolkitHandle extends DefaultCefWindowBinder<CefDialog>
        implements ToolkitHandle, CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyslogServiceToolkitHandle.class);

    @Inject
    private StatisticsService statisticsService;

    /**
     * Static, so every instance shares one buffer of HTML text, and the whole buffer is sent with
     * each refresh event.
     */
    public static final StringBuilder logInfo = new StringBuilder();

    /**
     * 实时显示日志路由
     */
    public static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/syslog_server/index.vue";

    /**
     * 模块名称 用于区别其他模块事件跟当前事件
     */
    public static final String MODULE_NAME = "syslog";
    /**
     * 日志刷新动作名称
     */
    public static final String EVENT_NAME = "refreshLog";

    /**
     * 埋点记录前缀
     */
    public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.syslog";

    /**
     * SYSLOG服务监听端口 固定514端口
     */
    public static final int PORT = 514;

    /**
     * Socket对象
     */
    private DatagramSocket socket;
    /**
     * 用户指定存储日志的路径 为空则说明用户仅选择日志实时打印 不保存文件
     */
    private String saveDirPath;
    /**
     * 服务关闭标志位 true的话即是主动关闭服务不需要再抛异常提示
     */
    private boolean shutdown;

    @Override
    public boolean useful(String toolId) {
        return "syslog_server".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog cefDialog = getCurrentWindow();
        if (cefDialog != null) {
            // 窗口已存在
            return;
        }
        // 创建SYSLOG日志服务器窗口
        cefDialog = CefDialogUtils.openDialog(
                null,
                false,
                Rect.of(800, 680),
                "SYSLOG日志服务器",
                PAGE,
                this,
                CefDialogUtils.PARAM_DEF_WIN_BTN
        );
        // Clearing the held window lets the next exec open a fresh dialog, and emptying the log
        // keeps old lines from carrying over.
        cefDialog.addWindowDestroyEventHandler(event -> {
            setCurrentWindow(null);
            clearLog();
        });
        setCurrentWindow(cefDialog);
    }

    /**
     * 创建SYSLOG服务器并开启服务
     */
    @CefMethod
    public Boolean start(@CefParam("modelType") String modelType, @CefParam("logSavePath") String logSavePath) {
        // 清空日志缓存
        clearLog();
        // 使用模式为空不启动服务
        if (StringUtils.isBlank(modelType)) {
            // A blank mode shows an alert and returns false before any socket is opened.
            CefDialogUtils.showInnerAlert(getCurrentWindow(), "错误", "请选择使用模式!", "error");
            return false;
        }
        // Remembers the socket from any earlier run, so the catch block closes only a socket
        // opened by this attempt.
        DatagramSocket previousSocket = socket;
        try {
            // 根据用户选择的使用模式决定是否使用用户指定的存储路径 模式1的话不保存日志文件
            saveDirPath = "2".equals(modelType) ? logSavePath : "";
            // 启动Syslog服务
            statisticsService.func(STAT_PREFIX, "开启SYSLOG服务，使用模式" + modelType);
            // startServer returns only once the loop ends through stop or requestClose, so start
            // blocks until then and returns true only after a normal stop. Any exception from
            // binding, receiving or saving lands in the catch and returns false.
            startServer();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            if (socket != previousSocket) {
                IoUtil.close(socket);
            }
            CefDialogUtils.showInnerAlert(getCurrentWindow(), "错误", e.toString(), "error");
            return false;
        }
        return true;
    }

    /**
     * 开启syslog服务监听动作
     */
    public void startServer() throws IOException {
        byte[] logBuffer = new byte[2048];
        // Fixed once per start, so all messages from one source during this run go to one file
        // named by the source address and this time.
        String dateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd HHmmss");
        DatagramPacket packet = new DatagramPacket(logBuffer, logBuffer.length);
        socket = new DatagramSocket(PORT);
        if (!StringUtils.isBlank(saveDirPath)) {
            logInfo.append("SYSLOG服务已开启，实时打印并保存至用户指定路径！<br/>");
        } else {
            logInfo.append("SYSLOG服务已开启，日志将实时打印！<br/>");
        }
        // Reset for this run, so from here a receive error counts as a failure until stop or
        // requestClose sets the flag again.
        shutdown = false;
        JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, EVENT_NAME, logInfo));
        // 死循环 处于打开状态随时接收日志数据
        while (true) {
            try {
                socket.receive(packet);
            } catch (SocketException e) {
                LOGGER.info(" SYSLOG服务停止... ");
                // A receive error without the flag is a real failure and is rethrown to start.
                // With the flag set, the error comes from the socket being closed on purpose.
                if (!shutdown) {
                    throw e;
                }
            }
            // 标志位true的话 即服务关闭 return
            if (shutdown) {
                return;
            }
            // 过滤提取日志中有效信息
            String packetString = new String(logBuffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            // Drops the first five characters, so '<134>Link up' becomes 'Link up', and a message
            // of five characters or fewer becomes empty.
            packetString = StringUtils.substring(packetString, 5);
            // 拼接接收到的数据单元 展示在日志框中
            String tempLog = "日志来源IP：" + packet.getAddress().getHostAddress() + "   日志ID：" + packetString;
            // Escaped because the buffer is rendered as HTML with <br/> line breaks, so message
            // text cannot add markup.
            logInfo.append(StringEscapeUtils.escapeHtml(tempLog)).append("<br/>");
            JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, EVENT_NAME, logInfo));
            // 根据用户选择的模式决定是否将日志保存到用户指定位置
            if (!StringUtils.isBlank(saveDirPath)) {
                // Each source address gets its own file, and saved lines are unescaped and end
                // with a newline.
                String savaLogFilePath =
                        saveDirPath + File.separator + packet.getAddress().getHostAddress() + '_' + dateStr + ".log";
                FileUtil.appendString(tempLog + "\n", savaLogFilePath, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * 获取用户设置的日志保存路径
     */
    @CefMethod
    public String getSaveDirPath() {
        File file = FileDialogUtils.openFolderDialog("日志保存路径", getCurrentWindow());
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }


    /**
     * 获取日志内容并返回
     */
    @CefMethod
    public String log() {
        return logInfo.toString();
    }

    /**
     * 关闭服务
     */
    @CefMethod
    public void stop() {
        // 标志位赋值为true
        shutdown = true;
        // The flag is set before the close so the blocked receive in startServer sees it and
        // returns quietly.
        IoUtil.close(socket);
        logInfo.append("SYSLOG服务已关闭！");
        statisticsService.func(STAT_PREFIX, "停止SYSLOG服务");
        JfxCefUtils.dispatchEvent(getCurrentWindow(), new CustomEvent(MODULE_NAME, EVENT_NAME, logInfo));
    }

    private void clearLog() {
        logInfo.setLength(0);
    }

    @Override
    @CefMethod
    public void requestClose() {
        // Follows the same shutdown steps as stop after the base close request, but clears the log
        // instead of adding a closing message.
        super.requestClose();
        // 标志位赋值为true
        shutdown = true;
        IoUtil.close(socket);
        clearLog();
        statisticsService.func(STAT_PREFIX, "关闭SYSLOG服务");
    }

}
