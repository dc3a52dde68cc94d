/*
 * Builds the operation console for one connection. initUi loads one of two connect layouts
 * depending on whether the ConnectBean carries a customer name, passes the bean to that layout's
 * ConnectMainController and puts the layout into connectPane, then adds tooltips to four tiles.
 * initListener wires each tile so that a click records a statistics hint, creates a
 * remote-desktop, CMD, serial or file-transfer tab for the same bean, and starts that tab's
 * asynchronous connect inside mainPane. Because initialize does nothing, init must be called after
 * the FXML has been loaded and before the tiles are used.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.CmdTab;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.SerialConfigTab;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.SftpTab;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.WdspTab;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主页 - 连接标签页 - 操作终端 - 展示对连接的对象的操作的一些功能 远程桌面，cmd，串口，文件传输
 */
public class ConsoleTabController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleTabController.class);
    /**
     * 当前{@link ConsoleTabController}所在的总{@link StackPane}，提供给各个包含协议的tab进行定位和添加的对象
     */
    @FXML
    private StackPane mainPane;
    /** 存放主要连接界面的pane框，可能存在部分选择器，可能只有客户在的主窗口 */
    @FXML
    private StackPane connectPane;
    /**
     * The four VBox tiles are the click targets; each gets a tooltip in initUi and a click handler
     * in initListener.
     */
    @FXML
    private VBox remoteDesktopVbox;
    @FXML
    private VBox cmdVbox;
    @FXML
    private VBox serialVbox;
    @FXML
    private VBox fileVbox;

    /**
     * 初始化工作在{@link #init(ConnectBean)}中进行
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // nothing to do
    }

    /**
     * 使用传入的{@link ConnectBean}初始化界面和监听
     * 
     * @param connectBean
     */
    public void init(ConnectBean connectBean) {
        // The layout is set up first and the handlers second, and all of them use this same
        // connectBean.
        initUi(connectBean);
        initListener(connectBean);
    }

    /**
     * 根据{@link ConnectBean#customerName}的是否为空，从而选择加载contect-main和connect-main-with-customer
     * 
     * @param connectBean
     */
    protected void initUi(ConnectBean connectBean) {
        String fxmlPath = "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/connect-main.fxml";
        // 如果是客户选择器
        String customerName = connectBean.getCustomerName();
        // A null, empty or whitespace-only name such as "  " keeps the plain layout; any name with
        // visible characters switches to the customer layout.
        if (StringUtils.isNotBlank(customerName)) {
            fxmlPath = "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/connect-main-with-customer.fxml";
        }
        StackPane connectMainPane = FxmlLoaderUtils.load(loader, fxmlPath);
        // getController is read right after load, so it returns the controller of the file just
        // loaded; both layouts need a controller that can be cast to ConnectMainController.
        ConnectMainController controller = (ConnectMainController) loader.getController();
        controller.init(connectBean);
        connectPane.getChildren().add(connectMainPane);
        Tooltip.install(remoteDesktopVbox, new Tooltip("通过远程桌面的方式远程到客户现场电脑"));
        Tooltip.install(cmdVbox, new Tooltip("打开代理端CMD命令，您可以进行ping等命令的使用"));
        Tooltip.install(serialVbox, new Tooltip("使用串口方式连接到设备"));
        Tooltip.install(fileVbox, new Tooltip("发送本地文件到客户现场电脑或下载文件到本机"));
    }

    protected void initListener(ConnectBean connectBean) {
        // Every click builds a new tab object and calls asyncConnect on it, so repeated clicks
        // each go through their own tab.
        remoteDesktopVbox.setOnMouseClicked(e -> {
            statService.hints("control-main-page/remote-desktop-btn", "控制端页/点击远程桌面");
            WdspTab tab = new WdspTab(connectBean, context);
            tab.asyncConnect(mainPane);
        });
        cmdVbox.setOnMouseClicked(e -> {
            statService.hints("control-main-page/cmd-btn", "控制端页/点击远程CMD");
            CmdTab tab = new CmdTab(connectBean, context);
            tab.asyncConnect(mainPane);
        });
        serialVbox.setOnMouseClicked(e -> {
            statService.hints("control-main-page/serial-btn", "控制端页/点击串口连接");
            SerialConfigTab tab = new SerialConfigTab(connectBean, context);
            tab.asyncConnect(mainPane);
        });
        fileVbox.setOnMouseClicked(e -> {
            statService.hints("control-main-page/file-transfer-btn", "控制端页/点击文件传输");
            SftpTab tab = new SftpTab(connectBean, context);
            tab.asyncConnect(mainPane);
        });

    }

}
