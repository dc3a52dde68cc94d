/*
 * Opens a remote-desktop session in a tab. applyAndOpenTunnel starts a local WDSP forwarding
 * server, opens a cloud tunnel to it, and builds a connection string from the local password and
 * the tunnel endpoint. It also creates the WdspView, so it must run before appendTab, which lays
 * out the view and connects it. The view stays hidden until a connection is established; after
 * that, each failure callback shows an error and calls close. Full screen moves the tab's
 * StackPane onto bridgeWorkbench and resizes bridgeStage, and exitFullScreen undoes this with the
 * saved bounds.
 */
package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.mbs.wdsp.client.WdspView;
import com.prirarix.mbs.wdsp.client.event.EventListener;
import com.prirarix.mbs.wdsp.common.util.ConnectionStrUtils;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;

import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程桌面客户端标签
 */
public class WdspTab extends AbstractTab {

  private static final Logger LOGGER = LoggerFactory.getLogger(WdspTab.class);

  /**
   * Set only when applyAndOpenTunnel gets through the tunnel step; appendTab passes it to
   * WdspView.connect.
   */
  private String connectionStr;
  /**
   * Created at the end of applyAndOpenTunnel, so it stays null if any earlier step throws; close
   * checks for that case.
   */
  private WdspView wdspView;
  private Button maxBtn;
  private Button restoreBtn;
  private StackPane tabContent;
  /**
   * Stage bounds saved by fullScreen and cleared once exitFullScreen restores them; null means
   * there is nothing to restore.
   */
  private Rectangle2D currentRectangle2D;

  public WdspTab(ConnectBean connectBean, IEclipseContext context) {
    super(connectBean, context, ProtocolEnum.WDSP);
    this.getStyleClass().add("wdsp-tab");
    super.singleton = true;
  }

  /**
   * The steps must run in this order: the tunnel targets the host and port the local server
   * reports, and the connection string needs the tunnel's host and forward port. An exception from
   * any step shows an error dialog and closes the tab.
   */
  @Override
  public void applyAndOpenTunnel() {
    try {
      //开启本地转发
      StartLocalServerInput input = new StartLocalServerInput();
      input.setProtocol(ProtocolEnum.WDSP);
      // Only a suggested port; the host and port actually used are read back from output.
      input.setSuggestedPort(25002);
      StartLocalServerOutput output = connectBean.getClient().startLocalServer(input);

      //在云端开启隧道
      ApplyTunnelOutput applyTunnelOutput = connectBean.getClient()
          .applyAndOpenTunnel(ProtocolEnum.WDSP, output.getHost(), output.getPort());
      // Stored on connectBean so close can find the tunnel id and the CLI template can use the
      // local host and port.
      connectBean.setApplyTunnelOutput(applyTunnelOutput);
      connectBean.setAgentLocalHost(output.getHost());
      connectBean.setAgentLocalPort(output.getPort());
      LOGGER.info("成功打开隧道 = " + applyTunnelOutput);

      connectionStr = ConnectionStrUtils.toRemoteConnectionStr(output.getPassword(),
          applyTunnelOutput.getTunnelServerHost(), applyTunnelOutput.getForwardPort());
      // the connection string carries the password, so only the endpoint is logged
      LOGGER.info("remote endpoint = " + applyTunnelOutput.getTunnelServerHost() + ":"
          + applyTunnelOutput.getForwardPort());

      // The template records the logged-in user (or the default user), the protocol name and the
      // local host and port, with a fixed "-" as data.
      CliUploadInput cliUploadInputTemplate = new CliUploadInput();
      cliUploadInputTemplate.setUsername(super.userService.getLoginUserOrDefault().getUserName());
      cliUploadInputTemplate.setProtocol(ProtocolEnum.WDSP.name());
      cliUploadInputTemplate.setHost(connectBean.getAgentLocalHost());
      cliUploadInputTemplate.setPort(connectBean.getAgentLocalPort());
      cliUploadInputTemplate.setData("-");
      connectBean.setCliUploadInputTemplate(cliUploadInputTemplate);

      initWdspView();
    } catch (Exception e) {
      LOGGER.error("远程桌面连接失败，请重新尝试连接", e);
      new Dialog(super.parentPane).error("远程桌面连接失败，请重新尝试连接");
      this.close();
    }
  }

  /**
   * The view starts hidden, so an unconnected view is never shown.
   */
  private void initWdspView() throws IOException {
    wdspView = new WdspView();
    wdspView.setVisible(false);
    wdspView.setEventListener(new EventListener() {
      @Override
      public void onConnectionEstablished() {
        LOGGER.info("javafx WdspView: onConnectionEstablished");
        // From here on the view is visible only while this tab is selected.
        wdspView.visibleProperty().bind(selectedProperty());
      }

      @Override
      public void onConnectionFailed() {
        // Each failure callback shows its own message and then closes the tab, which also shuts
        // down the tunnel and the local server.
        new Dialog(WdspTab.this.parentPane).error("远程桌面连接失败，请检查受控端是否在线\n请尝试关闭其它运行软件和杀毒软件后重新尝试");
        WdspTab.this.close();
      }

      @Override
      public void onConnectionTerminated() {
        new Dialog(WdspTab.this.parentPane).error("远程桌面连接超时！");
        WdspTab.this.close();
      }

      @Override
      public void onError() {
        new Dialog(WdspTab.this.parentPane).error("远程桌面连接发生错误！");
        WdspTab.this.close();
      }
    });
  }

  @Override
  public void appendTab() {
    // Layout is StackPane > VBox(toolbar, view); ESCAPE anywhere in the pane leaves full screen.
    tabContent = new StackPane();
    tabContent.getStyleClass().add("wdsp-tab-pane");
    tabContent.getStylesheets().add(this.getClass().getResource("/css/tab/wdsp-tab.css").toExternalForm());
    tabContent.setOnKeyPressed(event -> {
      if (event.getCode().equals(KeyCode.ESCAPE)) {
        exitFullScreen(tabContent);
      }
    });

    VBox vBox = new VBox();
    vBox.setAlignment(Pos.TOP_CENTER);
    tabContent.getChildren().add(vBox);
    createToolbar(tabContent, vBox);

    // Lets the view take all the height left below the toolbar.
    VBox.setVgrow(wdspView, Priority.ALWAYS);
    vBox.getChildren().add(wdspView);

    setContent(tabContent);
    setClosable(true);
    setText("远程桌面");
    setId(connectBean.getAgentId());
    consoleMainController.appendTab(connectBean.getAgentId(), this);

    // Connects only after the tab is registered and shown; the agent is told when this succeeds,
    // and an IOException closes the tab.
    try {
      wdspView.connect(connectionStr);
      sendDataToAgent("远程桌面连接成功");
    } catch (IOException e) {
      LOGGER.error("", e);

      new Dialog(super.parentPane).error("远程桌面连接失败，请重新尝试连接");
      this.close();
    }
  }

  private void createToolbar(StackPane tabContent, VBox vBox) {
    HBox toolBarHbox = new HBox();
    toolBarHbox.setAlignment(Pos.CENTER);
    vBox.getChildren().add(toolBarHbox);

    ToolBar toolBar = new ToolBar();
    toolBarHbox.getChildren().add(toolBar);

    //1.文件传输
    Button fileTranferBtn = new Button("\uf0ec 文件传输");
    fileTranferBtn.getStyleClass().add("font-awesome");
    // Leaves full screen first. A background thread then hides the view while SftpTab.syncConnect
    // runs over tabContent and binds it to tab selection again afterwards. The unbind must come
    // first, because JavaFX throws when a bound property is set.
    fileTranferBtn.setOnAction(event -> {
      exitFullScreen(tabContent);
      statService.hints("remote-desktop-tab/file-transfer-btn", "远程桌面标签页/点击文件传输");
      SftpTab tab = new SftpTab(connectBean, context);
      ThreadUtils.run(() -> {
        wdspView.visibleProperty().unbind();
        wdspView.setVisible(false);
        wdspView.setVisible(false);
        tab.syncConnect(tabContent, "正在打开文件传输，请稍等...");
        wdspView.visibleProperty().bind(selectedProperty());
      });
    });
    toolBar.getItems().add(fileTranferBtn);

    //2.全屏
    maxBtn = new Button("\uf0b2 全屏");
    maxBtn.getStyleClass().add("font-awesome");
    // maxBtn and restoreBtn swap visibility, so only one of them shows at a time; restoreBtn
    // starts hidden.
    maxBtn.setOnAction(event -> fullScreen(tabContent));
    toolBar.getItems().add(maxBtn);
    //3.退出全屏
    restoreBtn = new Button("\uf0b2 退出全屏");
    restoreBtn.getStyleClass().add("font-awesome");
    restoreBtn.setVisible(false);
    restoreBtn.setOnAction(event -> exitFullScreen(tabContent));
    toolBar.getItems().add(restoreBtn);
  }

  /**
   * Saves the stage bounds, sizes the stage to the primary screen's full bounds, and adds
   * tabContent to bridgeWorkbench. Because a JavaFX node has one parent, adding it moves it out of
   * the tab.
   */
  private void fullScreen(StackPane tabContent) {
    currentRectangle2D = new Rectangle2D(bridgeStage.getX(), bridgeStage.getY(),
        bridgeStage.getWidth(), bridgeStage.getHeight());

    Screen screen = Screen.getPrimary();
    Rectangle2D bounds = screen.getBounds();
    bridgeStage.setX(bounds.getMinX());
    bridgeStage.setY(bounds.getMinY());
    bridgeStage.setWidth(bounds.getWidth());
    bridgeStage.setHeight(bounds.getHeight());

    bridgeWorkbench.getChildren().add(tabContent);

    maxBtn.setVisible(false);
    // Unmanaged as well as hidden, so it takes no space in the toolbar.
    maxBtn.setManaged(false);
    restoreBtn.setVisible(true);
    statService.func("remote-desktop-tab/full-screen-btn", "远程桌面标签页/全屏按钮");
  }

  /**
   * Acts only when root is the last child of bridgeWorkbench, that is, while full screen is
   * active; otherwise ESCAPE and the button do nothing.
   */
  private void exitFullScreen(StackPane root) {
    Node currentNode = bridgeWorkbench.getChildren().get(bridgeWorkbench.getChildren().size() - 1);
    if (currentNode.equals(root)) {
      bridgeWorkbench.getChildren().remove(currentNode);
      // The content property still holds this node, so it is cleared first to make the second set
      // a real change.
      super.setContent(null);
      super.setContent(currentNode);

      maxBtn.setVisible(true);
      restoreBtn.setVisible(false);
      restoreBtn.setManaged(false);

      // Restores the saved bounds only if fullScreen recorded them, then clears them so they are
      // not reused.
      if (currentRectangle2D != null) {
        bridgeStage.setX(currentRectangle2D.getMinX());
        bridgeStage.setY(currentRectangle2D.getMinY());
        bridgeStage.setWidth(currentRectangle2D.getWidth());
        bridgeStage.setHeight(currentRectangle2D.getHeight());
        currentRectangle2D = null;
      }

      statService.func("remote-desktop-tab/exit-full-screen-btn", "远程桌面标签页/退出全屏按钮");
    }
  }

  /**
   * 关闭做对应处理
   */
  @Override
  public void close() {
    // Notifies the agent, disconnects the view if it exists, closes the tunnel and stops the local
    // server, and logs an IOException. The finally block always removes the tab and raises the
    // stage, but a runtime exception would skip the stats call below.
    LoadingUtils.show("正在断开与设备的连接中...", tabContent);
    try {
      sendDataToAgent("远程桌面连接已断开");
      if (wdspView != null) {
        wdspView.disconnect();
      }
      connectBean.getClient().closeTunnel(connectBean.getApplyTunnelOutput().getTunnelId());
      connectBean.getClient().stopLocalServer(ProtocolEnum.WDSP);
    } catch (IOException e) {
      LOGGER.error("", e);
    } finally {
      LoadingUtils.close(tabContent);
      consoleMainController.removeTab(connectBean.getAgentId(), this);
      Platform.runLater(() -> bridgeStage.toFront());
    }

    statService.hints("control-main-page/desktop-connect-tab/close-btn", "控制端页/远程桌面标签/点击关闭标签");
  }

}
