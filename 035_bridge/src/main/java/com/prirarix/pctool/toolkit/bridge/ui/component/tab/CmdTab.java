package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.component.shell.CmdShellPane;

import java.io.IOException;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程CMD标签：代理端开启本地 shell 服务（SSH 方式登录，账户由代理端给出），经隧道连接
 */
public class CmdTab extends AbstractTab {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdTab.class);

    private CmdShellPane shellPane;

    public CmdTab(ConnectBean connectBean, IEclipseContext context) {
        super(connectBean, context, ProtocolEnum.SHELL);
        //本地 shell 服务按协议启停，同一代理端只开一个CMD会话
        this.singleton = true;
    }

    @Override
    public void applyAndOpenTunnel() {
        try {
            //代理端开启本地shell服务
            StartLocalServerInput input = new StartLocalServerInput();
            input.setProtocol(ProtocolEnum.SHELL);
            input.setSuggestedPort(25001);
            StartLocalServerOutput output = connectBean.getClient().startLocalServer(input);
            //应用并打开隧道
            ApplyTunnelOutput applyTunnelOutput = connectBean.getClient().applyAndOpenTunnel(ProtocolEnum.SHELL,
                    output.getHost(), output.getPort());
            connectBean.setApplyTunnelOutput(applyTunnelOutput);
            connectBean.setAgentLocalHost(output.getHost());
            connectBean.setAgentLocalPort(output.getPort());
            connectBean.setUsername(output.getUsername());
            connectBean.setPassword(output.getPassword());
            LOGGER.info("成功打开隧道 = " + applyTunnelOutput);
        } catch (IOException e) {
            throw new PctoolException("远程CMD连接失败", e);
        }
        CliUploadInput cliUploadInputTemplate = new CliUploadInput();
        cliUploadInputTemplate.setUsername(userService.getLoginUserOrDefault().getUserName());
        cliUploadInputTemplate.setProtocol(ProtocolEnum.SHELL.name());
        cliUploadInputTemplate.setHost(connectBean.getAgentLocalHost());
        cliUploadInputTemplate.setPort(connectBean.getAgentLocalPort());
        cliUploadInputTemplate.setData("-");
        connectBean.setCliUploadInputTemplate(cliUploadInputTemplate);
    }

    @Override
    protected void appendTab() {
        shellPane = new CmdShellPane(connectBean, logFile);
        setContent(shellPane);
        setClosable(true);
        setText("远程CMD");
        setId(connectBean.getAgentId());
        setGraphic(circle);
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
            connectBean.getClient().stopLocalServer(ProtocolEnum.SHELL);
        } catch (IOException e) {
            LOGGER.error("", e);
        } finally {
            consoleMainController.removeTab(connectBean.getAgentId(), this);
        }
        statService.hints("control-main-page/cmd-connect-tab/close-btn", "控制端页/远程CMD标签/点击关闭标签");
    }
}
