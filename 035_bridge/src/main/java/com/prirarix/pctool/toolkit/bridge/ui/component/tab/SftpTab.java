package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.SftpController;

import java.io.IOException;

import javafx.scene.layout.StackPane;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP文件传输
 */
public class SftpTab extends AbstractTab {
    private static final Logger LOGGER = LoggerFactory.getLogger(SftpTab.class);
    private ChannelSftp sftpChannel;
    private StackPane tabContent;

    public SftpTab(ConnectBean connectBean, IEclipseContext context) {
        super(connectBean, context, ProtocolEnum.SFTP);
        //SFTP独占会话（即同一台代理机只能打一个SFTP会话）
        this.singleton = true;
    }

    @Override
    public void applyAndOpenTunnel() {
        try {
            //本地启动SFTP服务
            StartLocalServerInput input = new StartLocalServerInput();
            input.setProtocol(ProtocolEnum.SFTP);
            input.setSuggestedPort(25004);
            StartLocalServerOutput output = this.connectBean.getClient().startLocalServer(input);
            //应用并打开隧道
            ApplyTunnelOutput applyTunnelOutput = this.connectBean.getClient().applyAndOpenTunnel(ProtocolEnum.SFTP, output.getHost(), output.getPort());
            this.connectBean.setApplyTunnelOutput(applyTunnelOutput);
            this.connectBean.setAgentLocalHost(output.getHost());
            this.connectBean.setAgentLocalPort(output.getPort());
            LOGGER.info("成功打开隧道 = " + applyTunnelOutput);
            //设置一个默认的Cli模型
            CliUploadInput cliUploadInputTemplate = new CliUploadInput();
            cliUploadInputTemplate.setUsername(userService.getLoginUserOrDefault().getUserName());
            cliUploadInputTemplate.setProtocol(ProtocolEnum.SFTP.name());
            cliUploadInputTemplate.setHost(this.connectBean.getAgentLocalHost());
            cliUploadInputTemplate.setPort(this.connectBean.getAgentLocalPort());
            cliUploadInputTemplate.setData("-");
            this.connectBean.setCliUploadInputTemplate(cliUploadInputTemplate);
            //安全拷贝组件连接远程服务器
            sftpChannel = connectToSftp(output, applyTunnelOutput);
            this.connectBean.setSftpChannel(sftpChannel);
            sendDataToAgent("远程文件连接成功");
        } catch (Exception e) {
            LOGGER.error("Sftp连接失败", e);
            new Dialog(parentPane).error("文件传输连接建立失败，请重试");
        }
    }

    @Override
    public void appendTab() {
        setClosable(true);
        setText("文件传输");
        setId(connectBean.getAgentId());
        //加载文件传输组件
        tabContent = FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/connect-sftp-tab.fxml");
        SftpController controller = loader.getController();
        controller.initUI(connectBean, this);
        setContent(tabContent);

        //统一放置到主节点
        consoleMainController.appendTab(connectBean.getAgentId(), this);
    }

    private ChannelSftp connectToSftp(StartLocalServerOutput output, ApplyTunnelOutput applyTunnelOutput) throws JSchException {
        JSch.setConfig("PreferredAuthentications", "password, keyboard-interactive, publickey");
        JSch jsch = new JSch();
        int timeout = 5000;
        //获取session，并将连接信息写入session
        Session session = jsch.getSession(output.getUsername(), applyTunnelOutput.getTunnelServerHost(), applyTunnelOutput.getForwardPort());
        session.setPassword(output.getPassword());
        session.setConfig("StrictHostKeyChecking", "no");
        //超时5秒
        session.connect(timeout);
        ChannelSftp sftpChannel = (ChannelSftp) session.openChannel("sftp");
        sftpChannel.connect();
        return sftpChannel;
    }

    @Override
    public void close() {
        LoadingUtils.show(tabContent);
        try {
            sendDataToAgent("远程文件连接已断开");
            if (sftpChannel != null) {
                sftpChannel.disconnect();
            }
            this.connectBean.getClient().closeTunnel(this.connectBean.getApplyTunnelOutput().getTunnelId());
            this.connectBean.getClient().stopLocalServer(ProtocolEnum.SFTP);
        } catch (IOException e) {
            LOGGER.error("", e);
        } finally {
            LoadingUtils.close(tabContent);
            consoleMainController.removeTab(connectBean.getAgentId(), this);
        }
        statService.hints("control-main-page/serial-connect-tab/close-btn", "控制端页/文件传输标签/点击关闭标签");
    }
}
