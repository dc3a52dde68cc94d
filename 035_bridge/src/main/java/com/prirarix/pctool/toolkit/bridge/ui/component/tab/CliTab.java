package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.component.shell.VT100ShellPane;

import java.io.IOException;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令行标签：经代理端的隧道以 SSH/Telnet（协议取自 ConnectBean）登录代理端网络中的设备
 */
public class CliTab extends AbstractTab {

    private static final Logger LOGGER = LoggerFactory.getLogger(CliTab.class);

    private VT100ShellPane shellPane;

    public CliTab(ConnectBean connectBean, IEclipseContext context) {
        super(connectBean, context, connectBean.getProtocol());
    }

    @Override
    public void applyAndOpenTunnel() {
        try {
            //在云端开启到设备的隧道
            ApplyTunnelOutput applyTunnelOutput = connectBean.getClient().applyAndOpenTunnel(connectBean.getProtocol(),
                    connectBean.getAgentLocalHost(), connectBean.getAgentLocalPort());
            connectBean.setApplyTunnelOutput(applyTunnelOutput);
            LOGGER.info("成功打开隧道 = " + applyTunnelOutput);
        } catch (IOException e) {
            throw new PctoolException(connectBean.getProtocol() + "隧道打开失败", e);
        }
        CliUploadInput cliUploadInputTemplate = new CliUploadInput();
        cliUploadInputTemplate.setUsername(userService.getLoginUserOrDefault().getUserName());
        cliUploadInputTemplate.setProtocol(connectBean.getProtocol().name());
        cliUploadInputTemplate.setHost(connectBean.getAgentLocalHost());
        cliUploadInputTemplate.setPort(connectBean.getAgentLocalPort());
        cliUploadInputTemplate.setData("-");
        connectBean.setCliUploadInputTemplate(cliUploadInputTemplate);
    }

    @Override
    protected void appendTab() {
        shellPane = new VT100ShellPane(connectBean, logFile, context);
        setContent(shellPane);
        setClosable(true);
        setText(connectBean.getAgentLocalHost() + ":" + connectBean.getAgentLocalPort() + "-"
                + connectBean.getProtocol().name().toLowerCase());
        setId(connectBean.getAgentId());
        setGraphic(circle);
        //被控端回复设备账户密码时由 shellPane 处理
        consoleMainController.addAgentMessageObserver(shellPane);
        consoleMainController.appendTab(connectBean.getAgentId(), this);
        ThreadUtils.run(() -> {
            try {
                shellPane.connection();
            } catch (PctoolException e) {
                LOGGER.error("", e);
            }
        });
    }

    @Override
    public void close() {
        try {
            shellPane.close();
            connectBean.getClient().closeTunnel(connectBean.getApplyTunnelOutput().getTunnelId());
        } catch (IOException e) {
            LOGGER.error("", e);
        } finally {
            consoleMainController.removeAgentMessageObserver(shellPane);
            consoleMainController.removeTab(connectBean.getAgentId(), this);
        }
        statService.hints("control-main-page/cli-console-tab/close-btn", "控制端页/cli控制台标签/点击关闭标签");
    }

    public VT100ShellPane getShellPane() {
        return shellPane;
    }
}
