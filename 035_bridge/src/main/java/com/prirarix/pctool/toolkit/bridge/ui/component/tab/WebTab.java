/*
 * Shows an agent's web console in a tab through a cloud tunnel. applyAndOpenTunnel opens a tunnel
 * for connectBean's protocol to the agent's local host and port, stores the output and a CLI
 * upload template on connectBean, and notifies the agent. appendTab then builds a URL from that
 * tunnel output and urlSuffix and loads it in a Browser. A ping every five seconds sets the online
 * state and masks the browser while the agent is unreachable. close closes the tunnel off the
 * calling thread, then removes the tab, stops the ping and disposes the browser.
 */
package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.pctool.common.service.DownloadService;
import com.prirarix.pctool.common.ui.component.browser.Browser;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectState;

import io.jfxcef.web.event.downlaad.DownloadEvent;
import io.jfxcef.web.event.downlaad.DownloadEventAdapter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * web类型的标签页
 */
public class WebTab extends AbstractTab {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebTab.class);

  /**
   * Used by the browser's download listener to save files into the chosen directory.
   */
  @Inject
  private DownloadService downloadService;

  private Browser browserPane;
  /**
   * Handle of the repeating ping task; close cancels it.
   */
  private Future<?> pingFuture;
  /**
   * Appended after "/" in the tunnel URL.
   */
  private String urlSuffix;

  public WebTab(String urlSuffix, ConnectBean connectBean, IEclipseContext context) {
    super(connectBean, context, connectBean.getProtocol());
    this.urlSuffix = urlSuffix;
  }

  @Override
  public void applyAndOpenTunnel() {
    try {
      //在云端开启隧道
      ApplyTunnelOutput applyTunnelOutput = connectBean.getClient()
          .applyAndOpenTunnel(connectBean.getProtocol(), connectBean.getAgentLocalHost(),
              connectBean.getAgentLocalPort());
      connectBean.setApplyTunnelOutput(applyTunnelOutput);
      LOGGER.info("成功打开隧道 = " + applyTunnelOutput);

      CliUploadInput cliUploadInputTemplate = new CliUploadInput();
      cliUploadInputTemplate.setUsername(super.userService.getLoginUserOrDefault().getUserName());
      cliUploadInputTemplate.setProtocol(connectBean.getProtocol().toString());
      cliUploadInputTemplate.setHost(connectBean.getAgentLocalHost());
      cliUploadInputTemplate.setPort(connectBean.getAgentLocalPort());
      cliUploadInputTemplate.setData("-");
      connectBean.setCliUploadInputTemplate(cliUploadInputTemplate);

      String connectedMsg =
          "已通过" + cliUploadInputTemplate.getProtocol() + "方式连接设备 " + cliUploadInputTemplate.getHost();
      super.sendDataToAgent(connectedMsg);
    } catch (Exception e) {
      // Unlike WdspTab, a failure here only shows a dialog and does not close the tab.
      LOGGER.error(connectBean.getProtocol() + "连接失败", e);

      new Dialog(super.parentPane).error(connectBean.getProtocol() + "方式连接到设备失败，请检查ip、账户、密码是否填写正确");
    }
  }

  @Override
  public void appendTab() {
    // Title has the form host:port-protocol, with the protocol name in lower case.
    String tabTitle = connectBean.getAgentLocalHost() + ":" + connectBean.getAgentLocalPort()
        + "-" + connectBean.getProtocol().toString().toLowerCase();
    super.setClosable(true);
    super.setText(tabTitle);
    super.setId(connectBean.getAgentId());

    String url =
        connectBean.getApplyTunnelOutput().getProtocol().name().toLowerCase() + "://" +
            connectBean.getApplyTunnelOutput().getTunnelServerHost() + ":" +
            connectBean.getApplyTunnelOutput().getForwardPort() + "/" + urlSuffix;
    LOGGER.info("web url = " + url);
    browserPane = new Browser(url);
    browserPane.getEngine().setDownloadListener(new DownloadEventAdapter() {
      @Override
      public void handle(DownloadEvent event) {
        LOGGER.info("文件下载地址：" + event);
        // A download happens only if the user picks a directory that exists; a cancelled chooser
        // returns null and nothing is downloaded.
        File file = FileUtils.openDirChoose("选择文件保位置", bridgeStage);
        if (file != null && file.exists()) {
          downloadService.download(browserPane, event.getUrl(), event.getSuggestedName(), file);
        }
      }
    });
    super.setContent(browserPane);
    super.setGraphic(circle);

    connectListener(connectBean);

    consoleMainController.appendTab(connectBean.getAgentId(), this);
  }

  private void connectListener(ConnectBean connectBean) {
    // Starts at once and repeats every five seconds. A successful ping of the agent's local host
    // sets ONLINE and removes the mask, while an IOException sets OFFLINE and shows it; both
    // updates run through Platform.runLater.
    pingFuture = ThreadUtils.scheduleAtFixedRate(() -> {
      try {
        connectBean.getClient().pingTest(connectBean.getAgentLocalHost());
        Platform.runLater(() -> {
          state = ConnectState.ONLINE;
          LoadingUtils.close(browserPane);
        });
      } catch (IOException e) {
        Platform.runLater(() -> {
          state = ConnectState.OFFLINE;
          LoadingUtils.show("设备无法连接，请检查网络！", browserPane);
        });
      }
    }, 0, 5, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    // The mask is shown right away and the tunnel is closed on another thread. The finally block
    // removes the tab, cancels the ping (interrupting it if it is running) and disposes the
    // browser even when closing the tunnel fails.
    LoadingUtils.show("正在与云端断开连接中...", browserPane);
    ThreadUtils.run(() -> {
      try {
        sendDataToAgent("web远程连接已断开");
        connectBean.getClient().closeTunnel(connectBean.getApplyTunnelOutput().getTunnelId());
        LOGGER.info("成功关闭web隧道");
      } catch (IOException e) {
        LOGGER.error("", e);
      } finally {
        LoadingUtils.close(browserPane);
        Platform.runLater(() -> {
          consoleMainController.removeTab(connectBean.getAgentId(), this);
          if (pingFuture != null)
            pingFuture.cancel(true);
          browserPane.dispose();
        });
      }

      statService.hints("control-main-page/web-console-tab/close-btn", "控制端页/web控制台标签/点击关闭标签");
    });
  }

}
