package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.exception.ValidationException;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.worbench.Workbench;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectState;
import com.prirarix.pctool.toolkit.bridge.service.BridgeStatService;
import com.prirarix.pctool.toolkit.bridge.service.ControlService;
import com.prirarix.pctool.toolkit.bridge.service.RemoteHistoryService;
import com.prirarix.pctool.toolkit.bridge.ui.controller.ConsoleMainController;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTab extends Tab {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTab.class);
    @Inject
    UserService userService;
    @Inject
    @LocalInstance
    FXMLLoader loader;
    @Inject
    ConsoleMainController consoleMainController;
    @Inject
    BridgeStatService statService;
    @Inject
    RemoteHistoryService historyService;
    @Inject
    @Named("bridgeStage")
    Stage bridgeStage;
    //远控主页工作台
    @Inject
    @Named("bridgeWorkbench")
    Workbench bridgeWorkbench;
    @Inject
    ControlService controlService;
    //父窗格
    Pane parentPane;
    IEclipseContext context;
    ConnectBean connectBean;
    File logFile;
    //是否独占会话
    boolean singleton;
    //连接状态
    Circle circle = new Circle(5, ConnectState.ONLINE.getColor());
    ConnectState state = ConnectState.ONLINE;

    public AbstractTab(ConnectBean connectBean, IEclipseContext context, ProtocolEnum protocol) {
        this.context = context;
        this.connectBean = connectBean.clone();
        this.connectBean.setProtocol(protocol);
        ContextInjectionFactory.inject(this, context);
        initListener();
    }

    //应用隧道并打开隧道(放在子类)
    void applyAndOpenTunnel() {
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        setOnSelectionChanged(event -> setClosable(this.isSelected()));
        setOnCloseRequest(tabEvent -> ThreadUtils.run(this::close));
        disabledProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(() -> {
                    Pane maskPane = new Pane();
                    maskPane.setStyle("-fx-background-color:white;-fx-opacity: 0.5;");
                    ((Pane) this.getContent()).getChildren().add(maskPane);
                    maskPane.toFront();
                });
            }
        });
    }

    /**
     * 更新网络监控状态
     *
     * @param monitorState monitorState
     */
    public void updateMonitorState(ConnectState monitorState) {
        if (state.equals(ConnectState.OFFLINE)) {
            return;
        }
        Platform.runLater(() -> circle.setFill(monitorState.getColor()));
    }

    /**
     * 添加到标签页(放在子类)
     */
    protected abstract void appendTab();

    /**
     * 异步连接
     *
     * @param parent parent
     */
    public void asyncConnect(Pane parent) {
        ThreadUtils.run(() -> syncConnect(parent));
    }

    /**
     * 同步连接
     *
     * @param parent parent
     * @return boolean
     */
    public boolean syncConnect(Pane parent) {
        return connectHandler(parent, "玩命连接中...");
    }

    /**
     * 同步连接
     *
     * @param parent parent
     * @param prompt prompt
     * @return boolean
     */
    public boolean syncConnect(Pane parent, String prompt) {
        return connectHandler(parent, prompt);
    }

    /**
     * 连通性检测
     *
     * @throws ValidationException exc
     */
    protected void validation() throws ValidationException {
        // 校验服务器可达性
        try {
            LoadingUtils.show("正在检测连通性", this.parentPane);
            connectBean.getClient().pingTest(connectBean.getAgentLocalHost());
        } catch (Exception e) {
            throw new ValidationException("连通性检测不可达，请检查IP填写是否正确或IP是否可达");
        } finally {
            LoadingUtils.close(this.parentPane);
        }
    }

    /**
     * 获取全局单例标签页
     *
     * @return AbstractTab
     */
    public AbstractTab getSingletonTab() {
        List<Tab> list = ConsoleMainController.getUserMap().get(connectBean.getAgentId());
        for (Tab tab : list) {
            if (tab instanceof AbstractTab) {
                AbstractTab abstractTab = (AbstractTab) tab;
                if (abstractTab.getConnectBean().getProtocol().equals(connectBean.getProtocol()) && abstractTab.isSingleton()) {
                    return abstractTab;
                }
            }
        }
        return null;
    }

    /**
     * 连接处理器
     *
     * @param parent parent
     * @param prompt prompt
     * @return boolean
     */
    private boolean connectHandler(Pane parent, String prompt) {
        try {
            this.parentPane = parent;
            //获取单例标签页
            AbstractTab tab = getSingletonTab();
            if (tab != null) {
                consoleMainController.appendTab(connectBean.getAgentId(), tab);
                return true;
            }
            //前置校验
            validation();
            logFile = historyService.saveRemoteHistory(this.connectBean);
            //等待连接
            LoadingUtils.show(prompt, parent);
            //应用隧道
            applyAndOpenTunnel();
            //添加标签(放在子类)
            Platform.runLater(this::appendTab);
        } catch (ValidationException e) {
            new Dialog(parent).error(e.getMessage());
            return false;
        } catch (Exception e) {
            new Dialog(parent).error("连接失败，请检查填写的设备信息是否正确");
            return false;
        } finally {
            LoadingUtils.close(parent);
        }
        return true;
    }

    /**
     * 发送日志到客户端
     *
     * @param text text
     */
    public void sendDataToAgent(String text) {
        this.controlService.sendDataToAgent(text, this.connectBean, logFile);
    }

    /**
     * 关闭标签
     */
    public abstract void close();

    public ConnectBean getConnectBean() {
        return connectBean;
    }

    public boolean isSingleton() {
        return singleton;
    }
}
