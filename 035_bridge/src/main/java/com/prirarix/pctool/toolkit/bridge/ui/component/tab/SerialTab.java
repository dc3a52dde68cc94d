package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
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
 * 串口标签：代理端把所选COM口开为本地串口服务（Telnet 方式收发），经隧道连接
 */
public class SerialTab extends AbstractTab {

    private static final Logger LOGGER = LoggerFactory.getLogger(SerialTab.class);

    private final String serialPort;

    private VT100ShellPane shellPane;

    public SerialTab(String serialPort, ConnectBean connectBean, IEclipseContext context) {
        super(connectBean, context, ProtocolEnum.SERIAL);
        this.serialPort = serialPort;
        //本地串口服务按协议启停，同一代理端只开一个串口会话
        this.singleton = true;
    }

    @Override
    public void applyAndOpenTunnel() {
        try {
            //代理端开启本地串口服务
            StartLocalServerInput input = new StartLocalServerInput();
            input.setProtocol(ProtocolEnum.SERIAL);
            input.setSuggestedPort(25003);
            input.setCommPort(serialPort);
            input.setBaudRate(connectBean.getAgentBandRate());
            StartLocalServerOutput output = connectBean.getClient().startLocalServer(input);
            //应用并打开隧道
            ApplyTunnelOutput applyTunnelOutput = connectBean.getClient().applyAndOpenTunnel(ProtocolEnum.SERIAL,
                    output.getHost(), output.getPort());
            connectBean.setApplyTunnelOutput(applyTunnelOutput);
            connectBean.setAgentLocalPort(output.getPort());
            LOGGER.info("成功打开隧道 = " + applyTunnelOutput);
        } catch (IOException e) {
            throw new PctoolException("串口连接失败", e);
        }
        CliUploadInput cliUploadInputTemplate = new CliUploadInput();
        cliUploadInputTemplate.setUsername(userService.getLoginUserOrDefault().getUserName());
        cliUploadInputTemplate.setProtocol(ProtocolEnum.SERIAL.name());
        cliUploadInputTemplate.setHost(serialPort);
        cliUploadInputTemplate.setPort(connectBean.getAgentBandRate());
        cliUploadInputTemplate.setData("-");
        connectBean.setCliUploadInputTemplate(cliUploadInputTemplate);
    }

    @Override
    protected void appendTab() {
        shellPane = new VT100ShellPane(connectBean, logFile, context);
        setContent(shellPane);
        setClosable(true);
        setText(serialPort + "-" + connectBean.getAgentBandRate());
        setId(connectBean.getAgentId());
        setGraphic(circle);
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
            connectBean.getClient().stopLocalServer(ProtocolEnum.SERIAL);
        } catch (IOException e) {
            LOGGER.error("", e);
        } finally {
            consoleMainController.removeAgentMessageObserver(shellPane);
            consoleMainController.removeTab(connectBean.getAgentId(), this);
        }
        statService.hints("control-main-page/serial-connect-tab/close-btn", "控制端页/串口连接标签/点击关闭标签");
    }
}
