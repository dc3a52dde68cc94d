/*
 * Drives the controller side of the remote console: connecting to agents, listing them on the
 * left, and showing each agent's tabs in the right-hand pane. appendUser starts connectToAgent on
 * a worker thread. That thread runs connection, which does the bridge connect and then
 * openMonitorService, and then starts the ttlDetection ping loop. UI changes are posted back with
 * Platform.runLater. Per-agent tabs live in the static userMap keyed by agent id, and appendTab,
 * removeTab and selectUser keep it in step with tabPane. Disconnect and agent-offline events go
 * through retryConnect, while calls arriving over each monitor client are passed to the observers
 * in callHandlerList.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.monitor.client.MonitorClient;
import com.prirarix.mbs.monitor.core.exception.RpcException;
import com.prirarix.mbs.monitor.core.misc.CallHandler;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.exception.VersionNotMatchException;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.notification.NotificationUtils;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.MeasureTextUtils;
import com.prirarix.pctool.common.util.lang.DateUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.security.HmacUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectState;
import com.prirarix.pctool.toolkit.bridge.service.BridgeExceptionService;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.AbstractTab;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程控制台控制器
 */
@Singleton
@Creatable
public class ConsoleMainController extends BaseController{

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleMainController.class);

    /**
     * Number of reconnect attempts retryConnect makes before marking the connection OFFLINE and
     * showing the error dialog.
     */
    private static final int RETYR_COUNT = 3;

    /**
     * Method name of the round-trip probe: the monitor call handler echoes its params back for
     * this name, and ttlDetection sends the same name and compares the echo with what it sent.
     */
    private static final String PING_TEST = "pingTest";

    @FXML
    StackPane mainPane;
    @FXML
    private JFXButton backBtn;

    @FXML
    private JFXButton addUserBtn;

    @FXML
    private JFXListView<ConnectBean> listView;

    @FXML
    private TabPane tabPane;

    @Inject
    private UserService userService;

    @Inject
    private BridgeExceptionService exceptionService;

    /**
     * Tabs per agent id, static and also handed out by getUserMap; createConsoleTab puts a tab
     * here whose id equals the agent id, which selectUser looks for.
     */
    private static Map<String, List<Tab>> userMap = new HashMap<>();

    /**
     * Agent whose tabs are currently in tabPane; selectUser compares against it to skip rebuilding
     * the tabs for the same bean.
     */
    private ConnectBean currentConnectBean;

    /**
     * Observers for calls coming from agents; one list serves the monitor clients of all connected
     * agents.
     */
    private List<CallHandler> callHandlerList = new ArrayList<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The bridge window's close handler looks this controller up here to drop all sessions.
        context.set(ConsoleMainController.class, this);
        initListView();
        initListener();
    }

    /**
     * 向左侧列表添加选项
     *
     * @param connectBean
     */
    public void appendUser(StackPane parent, ConnectBean connectBean, Callback<Void, Void> callback) {
        // Agents are matched by agent id, not by bean identity, so a new bean for an agent already
        // in the list counts as a duplicate.
        Optional<ConnectBean> optional = listView.getItems().stream().filter(p -> p.getAgentId().equals(connectBean.getAgentId())).findFirst();
        if (optional.isPresent()) {
            // On confirm the old bean is closed and the new one connected; if the user does not
            // confirm, no connection is made for the new bean.
            new Dialog(mainPane).confirmWithCallback("连接已存在", "伙伴ID已存在，是否覆盖连接？", (alert)-> {
                alert.close();
                closeUser(optional.get());
                connectToAgent(parent, connectBean, callback);
            });
        } else {
            connectToAgent(parent, connectBean, callback);
        }
        // Registered on either branch: each state change pushes the new state to every AbstractTab
        // of this agent and enables the agent's tabs only while ONLINE, so for example CONNECTING
        // during a retry disables them.
        connectBean.stateProperty().addListener((ChangeListener)(observable, oldVal, newVal)-> {
            List<Tab> tabList = getUserMap().get(connectBean.getAgentId());
            // No entry yet (still connecting) or already removed by removeTab means there are no
            // tabs to update.
            if (tabList == null) {
                return;
            }
            for (Tab tab : tabList) {
                if (tab instanceof AbstractTab) {
                    AbstractTab abstractTab = (AbstractTab)tab;
                    abstractTab.updateMonitorState((ConnectState) newVal);
                }
                if (ConnectState.ONLINE.equals(newVal)) {
                    tab.setDisable(false);
                } else {
                    tab.setDisable(true);
                }
            }
        });
    }

    /**
     * The blocking connect and monitor setup run off the FX thread. On success the bean is listed,
     * its console tab is built and selected, and then the callback runs, all on the FX thread in
     * that order. On any failure the client is disconnected, the bean is set OFFLINE and the error
     * goes to exceptionService, so nothing is listed. The loading mask is closed in both cases.
     */
    private void connectToAgent(StackPane parent, ConnectBean connectBean, Callback<Void, Void> callback) {
        LoadingUtils.show("正在与伙伴建立连接中...", parent);
        ThreadUtils.run(()-> {
            try {
                connection(connectBean);
                // Started only after connection returns, because the ping loop calls the monitor
                // client that openMonitorService has just set on the bean.
                ttlDetection(connectBean);
                Platform.runLater(()-> {
                    listView.getItems().add(connectBean);
                    createConsoleTab(connectBean);
                    selectUser(connectBean);
                });
                // Queued behind the previous runnable, so the callback runs after the bean is
                // already listed and selected.
                Platform.runLater(()-> {
                    callback.call(null);
                });
            } catch (Exception e) {
                try {
                    // A failing disconnect is only logged, so the OFFLINE state and the error
                    // report still happen.
                    connectBean.getClient().disconnect();
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
                connectBean.setState(ConnectState.OFFLINE);
                exceptionService.exceptionHandle(parent, e);
            } finally {
                LoadingUtils.close(parent);
            }
        });
    }

    /**
     * 主界面左侧添加用户列表
     *
     */
    private void initListView() {
        listView.setPlaceholder(new Label("暂时没有更多的连接记录"));
        // Each cell builds a new row node on every non-empty update; empty cells clear their
        // graphic so a reused cell does not keep another agent's row.
        listView.setCellFactory(new Callback<ListView<ConnectBean>, ListCell<ConnectBean>>() {
            @Override
            public ListCell<ConnectBean> call(ListView<ConnectBean> p) {

                return new ListCell<ConnectBean>() {
                    @Override protected void updateItem (ConnectBean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null || empty) {
                            setGraphic(null);
                        } else {
                            Node node = createListViewItem(item);
                            setGraphic(node);
                        }

                    }
                };
            }
        });

        // selectUser itself calls select, which re-enters this listener once; the nested call
        // rebuilds the same tabs, and its own select fires no change because the item is already
        // selected. A null newValue, as when a row is removed, is ignored by selectUser.
        listView.getSelectionModel().selectedItemProperty().addListener((obsevable, oldValue, newValue)-> {
            statService.hints("control-main-page/user-item", "控制端页/切换用户");
            selectUser(newValue);
        });
    }

    /**
     * Replaces the tab pane contents with the agent's tabs and marks the agent current; null and
     * the current bean are ignored. The whole list is added when a tab in it carries the agent id
     * as its id, which the console tab from createConsoleTab does.
     */
    private void selectUser(ConnectBean connectBean) {
        if (connectBean == null) {
            return;
        }
        if (this.currentConnectBean != null && currentConnectBean.equals(connectBean)) {
            return;
        }
        if (listView.getItems().size() > 0) {
            tabPane.getTabs().clear();
            // Precondition: userMap must hold an entry for every agent in the list, since a
            // missing entry would make this loop fail.
            for (Tab tab : userMap.get(connectBean.getAgentId())) {
                if (tab.getId().equals(connectBean.getAgentId())) {
                    tabPane.getTabs().addAll(userMap.get(connectBean.getAgentId()));
                }
            }
            listView.getSelectionModel().select(connectBean);
            currentConnectBean = connectBean;
        }
    }

    /**
     * 开启监控服务
     * @param connectBean
     * @throws IOException
     * @throws VersionNotMatchException
     */
    private void openMonitorService(ConnectBean connectBean) throws IOException, VersionNotMatchException {
        // Disconnects any existing monitor client, asks the bridge client to start a MONITOR local
        // server, opens a tunnel to the host and port it returns, and connects a new MonitorClient
        // through the tunnel server host and forward port. The username is the server time's
        // getTime() divided by 10000 as a string, and the password comes from HmacUtils.hamcSha1
        // applied to that same string in both arguments. A protocol-version mismatch reported by
        // connect is rethrown as VersionNotMatchException.
        if (connectBean.getMonitorClient() != null) {
            connectBean.getMonitorClient().disconnect();
        }
        StartLocalServerInput input = new StartLocalServerInput();
        input.setProtocol(ProtocolEnum.MONITOR);
        // Only a suggestion: the host and port actually used for the tunnel are the ones returned
        // in output.
        input.setSuggestedPort(25000);
        StartLocalServerOutput output = connectBean.getClient()
            .startLocalServer(input);
        // Long division drops the remainder, so the value stays the same across each span of 10000
        // in getTime(); for example, 1234567 and 1239999 both give 123.
        Long time = DateUtils.getServerTime().getTime() / 10000 ;
        ApplyTunnelOutput applyTunnelOutput = connectBean.getClient().applyAndOpenTunnel(ProtocolEnum.MONITOR, output.getHost(),
            output.getPort());
        LOGGER.info("成功打开隧道 = " + applyTunnelOutput);
        String username = time.toString();
        String password = HmacUtils.hamcSha1(time.toString(), username);
        System.out.println("username = " + username);
        MonitorClient monitorClient = new MonitorClient(applyTunnelOutput.getTunnelServerHost(), applyTunnelOutput.getForwardPort(),
            username, password);
        connectBean.setMonitorClient(monitorClient);
        // Every incoming call is first passed to all registered observers, whose return values are
        // ignored. Only pingTest gets a non-empty reply, its params echoed back, which is what
        // ttlDetection checks.
        connectBean.getMonitorClient().setCallHandler(new CallHandler() {
            @Override
            public String handleCall(String method, String params) {
                for (CallHandler callHandler : callHandlerList) {
                    callHandler.handleCall(method, params);
                }
                if (PING_TEST.equals(method)) {
                    return params;
                }
                return "";
            }
        });
        try {
            monitorClient.connect();
        } catch (Exception e) {
            //协议版本不一致时转为版本异常抛出
            if (e.getCause() instanceof RpcException) {
                RpcException rpcException = (RpcException)e.getCause();
                // Only this exact brief message is converted; any other failure is rethrown
                // unchanged.
                if ("协议版本不一致".equals(rpcException.getBriefMessage())) {
                    throw new VersionNotMatchException("协议版本不一致");
                }
            }
            throw e;
        }
        LOGGER.info("连接监控服务成功");
    }


    /**
     * 添加消息监听器，当有客户端发消息过来的时候会触发该回调
     *
     * @param callHandler
     */
    public void addAgentMessageObserver(CallHandler callHandler) {
        // Observers are kept in registration order, and the same handler added twice is called
        // twice.
        this.callHandlerList.add(callHandler);
    }

    /**
     * 移除监听器
     *
     * @param callHandler
     */
    public void removeAgentMessageObserver(CallHandler callHandler) {
        // Removes one occurrence, matched by equals.
        this.callHandlerList.remove(callHandler);
    }


    /**
     * Builds the non-closable console tab, loads its FXML and initialises its controller with the
     * bean, then registers the tab through appendTab so it is added and selected. The tab id is
     * set to the agent id because selectUser looks for that id.
     */
    private void createConsoleTab(ConnectBean connectBean) {
        Tab consoleTab = new Tab();
        consoleTab.setClosable(false);
        consoleTab.setText("控制台");
        consoleTab.setId(connectBean.getAgentId());
        StackPane consoleTabPane = FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/console-tab.fxml");
        ConsoleTabController controller = loader.getController();
        controller.init(connectBean);
        consoleTab.setContent(consoleTabPane);
        appendTab(connectBean.getAgentId(), consoleTab);
    }


    /**
     * Row layout: a box for the status or latency icon, the name label, then the close label. The
     * icon box starts empty and is filled by the listeners from initConnectBeanListener.
     */
    private HBox createListViewItem(ConnectBean connectBean) {
        HBox hBox = new HBox();
        hBox.getStyleClass().add("user-item");
        HBox ttlIconHbox = new HBox();
        ttlIconHbox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(ttlIconHbox);

        initConnectBeanListener(connectBean, hBox, ttlIconHbox);

        Label userNameLbl = createUserNameLabel(connectBean);

        Label closeLbl = new Label("\uf00d");
        closeLbl.getStyleClass().add("close-lbl");
        // Clicking the close label disconnects this agent and removes its row and tabs through
        // closeUser.
        closeLbl.setOnMouseClicked(event -> {
            statService.hints("control-main-page/user-close", "控制端页/点击关闭用户");
            closeUser(connectBean);
        });
        hBox.getChildren().addAll(userNameLbl, closeLbl);
        return hBox;
    }

    /**
     * State changes draw a coloured status dot except when ONLINE; in that case the latency image
     * from ttlIconHandler stays. Every TTL change redraws that image. The client's controller
     * listener is replaced so that both a server disconnect and an agent going offline go into
     * retryConnect with their own messages.
     */
    private void initConnectBeanListener(ConnectBean connectBean, HBox hBox, HBox ttlIconHbox) {
        connectBean.stateProperty().addListener((ChangeListener)(observable, oldVal, newVal) -> {
            if (ConnectState.ONLINE.equals(connectBean.getState())){
                return;
            }
            updateTtlIcon(connectBean.getState(), ttlIconHbox);
        });
        connectBean.ttlProperty().addListener((observable, oldVal, newVal) -> {
            ttlIconHandler(ttlIconHbox, connectBean);
        });
        connectBean.getClient().setControllerListener(null);
        connectBean.getClient().setControllerListener(new ControllerListener() {
            @Override
            public void disconnected() {
                retryConnect(connectBean, hBox, "与服务器断线了，正在重连中...", "与服务器连接中断，请检查网络！\n网络恢复后请重新建立连接");
            }

            @Override
            public void agentOffline() {
                retryConnect(connectBean, hBox, "远程的代理端离线了，正在重连中...", "远程的代理端离线了，请重新连接代理端");
            }
        });
    }


    /**
     * The circle is built on the calling thread and only attached on the FX thread, because state
     * changes are also set from worker threads in connection and retryConnect.
     */
    private void updateTtlIcon(ConnectState state ,HBox ttlIconHbox) {
        Circle circle = new Circle();
        Tooltip.install(circle, new Tooltip(state.getText()));
        circle.setRadius(5);
        circle.setFill(state.getColor());
        Platform.runLater(() -> {
            ttlIconHbox.getChildren().clear();
            ttlIconHbox.getChildren().add(circle);
        });
    }


    /**
     * Maps the last TTL in milliseconds to one of five images; for example, 250 gives 1.png, 180
     * gives 2.png and 40 gives 5.png. A TTL of -1, set when a ping fails or the loop ends, shows
     * the INTERRUPT dot instead.
     */
    private void ttlIconHandler(HBox ttlIconHbox, ConnectBean connectBean) {
        Platform.runLater(() -> {
            ImageView ttlIcon = new ImageView();
            int ttl = connectBean.getTtl();
            if (ttl == -1) {
                updateTtlIcon(ConnectState.INTERRUPT, ttlIconHbox);
                return;
            }
            if (ttl >= 200) {
                ttlIcon.setImage(new Image("/image/ttl/1.png"));
            } else if (150 <= ttl && ttl <= 199) {
                ttlIcon.setImage(new Image("/image/ttl/2.png"));
            } else if (100 <= ttl && ttl <= 149) {
                ttlIcon.setImage(new Image("/image/ttl/3.png"));
            } else if (50 <= ttl && ttl <= 99) {
                ttlIcon.setImage(new Image("/image/ttl/4.png"));
            } else if (ttl <= 49) {
                ttlIcon.setImage(new Image("/image/ttl/5.png"));
            }

            // This already runs on the FX thread; the inner runLater just queues the icon swap
            // behind the current task.
            Platform.runLater(() -> {
                ttlIconHbox.getChildren().clear();
                ttlIconHbox.getChildren().add(ttlIcon);
            });
        });
    }


    /**
     * Shows "customerName(agentId)" when a customer name is set and the bare agent id otherwise.
     * The full text goes into a tooltip only when its measured width exceeds 150, so a long text
     * such as "Shop(123456)" gets one only if it measures wider than that.
     */
    private Label createUserNameLabel(ConnectBean connectBean) {
        String customerName = connectBean.getCustomerName();
        String userName = connectBean.getAgentId();

        if (StringUtils.isNotBlank(customerName)) {
            userName = customerName + "(" + connectBean.getAgentId() + ")";
        }
        Label userNameLbl = new Label(userName);
        if (MeasureTextUtils.measureWidth(userName) > 150) {
            userNameLbl.setTooltip(new Tooltip(userName));
        }
        return userNameLbl;
    }

    /**
     * Background loop that runs while the bean is not OFFLINE. In each round it sends a random
     * 1024-character pingTest payload and, when the reply matches, records the elapsed
     * milliseconds as the TTL. A reply that does not match leaves the previous TTL. An IOException
     * sets the TTL to -1 and goes straight to the next round without the sleep. When the loop ends
     * the TTL is set to -1.
     */
    private void ttlDetection(ConnectBean connectBean) {
        ThreadUtils.run(()-> {
            while (!ConnectState.OFFLINE.equals(connectBean.getState())) {
                // A new random payload each round means only this call's own echo can match.
                String requestStr = RandomStringUtils.randomAlphanumeric(1024);
                String responseStr = "";
                long startTime = System.currentTimeMillis();
                try {
                    responseStr = connectBean.getMonitorClient().call("pingTest", requestStr);
                } catch (IOException e) {
                    connectBean.setTtl(-1);
                    continue;
                }
                long elaspedTime = System.currentTimeMillis() - startTime;
                if (requestStr.equals(responseStr)) {
                    connectBean.setTtl((int)elaspedTime);
                }
                ThreadUtils.sleep(1000 * 1);
            }
            connectBean.setTtl(-1);
        });
    }

    /**
     * Tears down one agent on a worker thread. It closes and unregisters the agent's tabs, clears
     * the controller listener before disconnecting, marks the bean OFFLINE and removes the row on
     * the FX thread. Setting OFFLINE also ends ttlDetection and stops a running retry loop at its
     * next check. Errors are only logged, the mask is always closed, and null does nothing.
     */
    private void closeUser(ConnectBean connectBean) {
        if (Objects.isNull(connectBean)) {
            return;
        }
        ThreadUtils.run(() -> {
            LoadingUtils.show("正在断开连接中...", mainPane);
            try {
                removeTab(connectBean.getAgentId());
                connectBean.getClient().setControllerListener(null);
                connectBean.getClient().disconnect();
                connectBean.setState(ConnectState.OFFLINE);
                Platform.runLater(() -> listView.getItems().remove(connectBean));
            } catch (Exception e) {
                LOGGER.error("", e);
            } finally {
                LoadingUtils.close(mainPane);
            }
        });
    }

    /**
     * synchronized together with the CONNECTING check, so two events arriving at once start only
     * one retry loop; the second sees CONNECTING and returns. Each of up to RETYR_COUNT attempts
     * waits 5000 first, and the loop stops on the first successful connection or when the bean
     * becomes OFFLINE. With RETYR_COUNT 3, if all three attempts fail, the bean goes OFFLINE and
     * errorMsg is shown.
     */
    private synchronized void retryConnect(ConnectBean connectBean, HBox userHbox, String notificationMsg, String errorMsg) {
        if (ConnectState.CONNECTING.equals(connectBean.getState())) {
            return;
        }
        connectBean.setState(ConnectState.CONNECTING);
        NotificationUtils.notification(bridgeStage, notificationMsg, 10);
        ThreadUtils.run(()-> {
            for (int i = 1; i <= RETYR_COUNT; i ++) {
                try {
                    if (ConnectState.OFFLINE.equals(connectBean.getState())) {
                        return;
                    }
                    ThreadUtils.sleep(1000 * 5);
                    LOGGER.info("第{}次重连中", i);
                    connection(connectBean);
                    return;
                } catch (Exception e) {
                    continue;
                }
            }
            connectBean.setState(ConnectState.OFFLINE);
            new Dialog(mainPane).error(errorMsg);
            return;
        });
    }


    /**
     * 连接代理端
     *
     * @param connectBean
     * @throws IOException
     * @throws VersionNotMatchException
     */
    private void connection(ConnectBean connectBean) throws IOException, VersionNotMatchException {
        // The client is tagged with the logged-in or default user before connecting. ONLINE is set
        // as soon as the bridge connect returns, before the monitor channel exists, and
        // openMonitorService follows after ThreadUtils.sleep(500).
        User user = userService.getLoginUserOrDefault();
        connectBean.getClient().setControllerId(user.getUserId());
        connectBean.getClient().setControllerName(user.getUserName());
        connectBean.getClient().connect();
        connectBean.setState(ConnectState.ONLINE);
        LOGGER.info("用户{}连接成功", connectBean.getAgentId());
        ThreadUtils.sleep(1000 / 2);
        openMonitorService(connectBean);
    }


    @Override
    protected void initListener() {
        // With agents in the list, leaving asks for confirmation and disconnects them all before
        // going back; with none, it goes back straight away.
        backBtn.setOnAction(event -> {
            statService.hints("control-main-page/back-btn", "控制端页/点击退出");
            if (this.listView.getItems().size() > 0){
                new Dialog(mainPane).confirmWithCallback("退出连接", "确定要退出所有设备连接？", (alert)-> {
                    disconnectAll();
                    alert.close();
                    this.bridgeWorkbench.prevPage();
                });
            } else {
                this.bridgeWorkbench.prevPage();
            }

        });

        addUserBtn.setOnAction(event -> {
            statService.hints("control-main-page/add-user", "控制端页/点击新建连接");
            // The add-user dialog opens inside mainPane, and its controller is given the JFXAlert
            // that holds it.
            StackPane addUserPane = FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/add-user.fxml");
            JFXAlert<Void> dialog = new Dialog(mainPane).open("新建连接", addUserPane);
            AddUserController controller = loader.getController();
            controller.setDialog(dialog);
        });
    }


    /**
     * closeUser only queues work, and rows are removed later through runLater. So when this is
     * called on the FX thread, indexing the live list still reaches every row during the loop.
     */
    public void disconnectAll() {
        for (int i = 0; i < listView.getItems().size(); i ++) {
            closeUser(listView.getItems().get(i));
        }
    }

    public void appendTab(String agentId, Tab tab) {
        appendTab(agentId, tab, true);
    }

    /**
     * Tabs are unique per agent by text: if a tab with the same text already exists, the new one
     * is not added and the existing one is selected when select is true. An unknown agent id gets
     * a new list with this tab as its first entry. A new tab also goes straight onto the pane,
     * whichever agent is shown.
     */
    public void appendTab(String agentId, Tab tab, boolean select) {
        SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
        if (userMap.containsKey(agentId)) {
            List<Tab> tabList = userMap.get(agentId);
            Optional<Tab> optional = tabList.stream().filter(p -> p.getText().equals(tab.getText())).findFirst();
            if (optional.isPresent()) {
                if (select) {
                    selectionModel.select(optional.get());
                }
            } else {
                userMap.get(agentId).add(tab);
                tabPane.getTabs().add(tab);
                if (select) {
                    selectionModel.select(tab);
                }
            }
        } else {
            List<Tab> list = new ArrayList<>();
            list.add(tab);
            userMap.put(agentId, list);
            tabPane.getTabs().add(tab);
            if (select) {
                selectionModel.select(tab);
            }
        }
    }

    /**
     * Runs on the FX thread: it selects the tab before the removed one, then drops the tab from
     * the agent's list and from the pane. Nothing happens if the agent has no entry.
     */
    public void removeTab(String agentId, Tab tab) {
        Platform.runLater(()-> {
            if (userMap.containsKey(agentId)) {
                int index = tabPane.getTabs().indexOf(tab);
                SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
                selectionModel.select(index - 1);
                userMap.get(agentId).remove(tab);
                tabPane.getTabs().remove(tab);
            }
        });

    }

    /**
     * The entry leaves userMap at once, each AbstractTab is closed, and the tabs come off the pane
     * later on the FX thread, which lets closeUser call this from its worker thread.
     */
    public void removeTab(String agentId) {
        if (userMap.containsKey(agentId)) {
            List<Tab> list = userMap.remove(agentId);
            for (Tab tab : list) {
                if (tab instanceof AbstractTab) {
                    ((AbstractTab)tab).close();
                }
            }
            Platform.runLater(() -> tabPane.getTabs().removeAll(list));
        }

    }


    /**
     * Returns the live static map itself; the state listener in appendUser reads it to reach an
     * agent's tabs.
     */
    public static Map<String, List<Tab>> getUserMap() {
        return userMap;
    }
}
