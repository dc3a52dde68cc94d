/*
 * Opens a single FTP server dialog and serves the calls made by its page: the page reads local IP
 * addresses, picks a home directory, starts and stops the injected FTP service, and polls its log
 * text. Before starting the shared service, start copies the page's settings and the current
 * dialog into it, so the settings always reflect the latest call. The service's log buffer is
 * emptied both when a dialog opens and when it is destroyed, so each session starts with a blank
 * log.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.MyFtpService;
import com.prirarix.pctool.plugins.toolkit.util.IpAddressUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class FtpServerToolkitHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(FtpServerToolkitHandle.class);

    @Inject
    private MyFtpService myFtpService;

    @Override
    public boolean useful(String toolId) {
        return "Prirarix_FTP_Server".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // This singleton binder holds at most one dialog, so while one is registered a repeated
        // launch does nothing.
        CefDialog dialog = getCurrentWindow();
        if (dialog != null) {
            return;
        }
        // The log is cleared before opening so that the new page's first log poll shows nothing
        // from an earlier run.
        clearLog();
        dialog = CefDialogUtils.openDialog(null,
                false,
                Rect.of(1100, 650),
                "FTP服务器",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/ftp_server/index.vue",
                this,
                CefDialogUtils.PARAM_DEF_WIN_BTN);

        dialog.addWindowDestroyEventHandler(dia -> {
            clearLog();
        });
        setCurrentWindow(dialog);
    }


    /**
     * 获取本机IPV4地址
     */
    @CefMethod
    public String getIpAddressOld() {
        // This stays empty if the local host cannot be resolved, so after the error alert the page
        // receives an empty string.
        String ipAddress = "";

        try {
            InetAddress localHost = InetAddress.getLocalHost();
            ipAddress = localHost.getHostAddress();
        } catch (UnknownHostException e) {
            CefDialogUtils.showInnerAlert(getCurrentWindow(), "错误", e.toString(), "error");
        }

        // 返回本地主机 IP 地址
        return ipAddress;
    }

    /**
     * 获取本机所有IP地址
     */
    @CefMethod
    public List<Map<String, String>> getIpAddress() {
        return IpAddressUtils.getIpAddress();
    }

    /**
     * 打开目录窗口
     */
    @CefMethod
    public String openDirDialog() {
        File file = FileDialogUtils.openFolderDialog("选择用户主目录", getCurrentWindow());
        // Cancelling the folder picker sends null to the page.
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 启动
     *
     * @param port     端口号
     * @param timeout  超时时间
     * @param userName 用户名
     * @param password 密码
     * @param homeDir  用户主目录
     */
    @CefMethod
    public Boolean start(@CefParam("port") int port,
                         @CefParam("timeout") int timeout,
                         @CefParam("userName") String userName,
                         @CefParam("password") String password,
                         @CefParam("homeDir") String homeDir) {
        // The settings must be applied before start, and the success flag is read only after start
        // returns, so the page gets whatever result the service recorded for this run.
        initMyFtpServer(port, timeout, userName, password, homeDir);
        myFtpService.start();
        return myFtpService.getIsSuccess();
    }

    /**
     * 停止
     */
    @CefMethod
    public void stop() {
        myFtpService.stop();
    }

    /**
     * 返回日志信息
     */
    @CefMethod
    public String log() {
        return myFtpService.logInfo.toString();
    }

    /**
     * 初始化 FtpService属性
     *
     * @param port     端口号
     * @param timeout  超时时间
     * @param userName 用户名
     * @param password 密码
     * @param homeDir  用户主目录
     */
    private void initMyFtpServer(int port, int timeout, String userName, String password, String homeDir) {
        myFtpService.setDialog(getCurrentWindow());
        myFtpService.setPort(port);
        // The page's value is multiplied by 1000 before it is stored, so 30 becomes 30000; inputs
        // above 2147483 overflow int.
        myFtpService.setTimeout(timeout * 1000);
        myFtpService.setUserName(userName);
        myFtpService.setPassword(password);
        myFtpService.setHomeDir(homeDir);
    }

    /**
     * 清空日志
     */
    private void clearLog() {
        // Deleting from 0 to the current length empties the buffer in place, so log() goes on
        // reading the same object.
        myFtpService.logInfo.delete(0, myFtpService.logInfo.length());
    }
}
