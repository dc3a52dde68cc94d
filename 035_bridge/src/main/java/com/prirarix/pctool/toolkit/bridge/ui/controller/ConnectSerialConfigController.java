/*
 * Lets the user choose a serial port, text encoding and baud rate, then opens a serial session tab
 * for the agent. init must be called after FXML injection: it keeps the owning config tab, fills
 * the combo boxes and wires the connect button and refresh label. The port list comes from the
 * agent as a JSON array fetched through the monitor client, and refreshing replaces it. Connecting
 * first checks that ports exist, then, on a worker thread, writes host, rate and encoding into the
 * shared ConnectBean and hands it to a new SerialTab. If the agent reports no ports, a dialog is
 * shown and the config tab is closed.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.SerialConfigTab;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.SerialTab;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectSerialConfigController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectSerialConfigController.class);

    @FXML private StackPane mainPane;
    @FXML private JFXComboBox<String> serialPortComboxBox;
    @FXML private JFXComboBox<String> encodingComboxBox;
    @FXML private JFXComboBox<Integer> rateComboxBox;
    @FXML private JFXButton connectBtn;
    @FXML private Label refreshCommPortLbl;

    /**
     * Owning tab, set by init and closed by updateCommPortComboxBox when the agent reports no
     * ports.
     */
    private SerialConfigTab configTab;

    @Override
    public void initialize(final URL url, final ResourceBundle resourceBundle) {

    }

    /**
     * configTab is assigned before initData because filling the port list may already need to
     * close the tab.
     */
    public void init(final ConnectBean connectBean, final SerialConfigTab configTab) {
        this.configTab = configTab;
        initData(connectBean);
        initListener(connectBean);
    }

    protected void initData(final ConnectBean connectBean) {
        updateCommPortComboxBox(connectBean);

        encodingComboxBox.getItems().addAll("GBK", "UTF-8");
        encodingComboxBox.getSelectionModel().selectFirst();

        rateComboxBox.getItems().addAll(2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200);
        // Index 2 of the rate list selects 9600 as the default baud rate.
        rateComboxBox.getSelectionModel().select(2);
    }

    /**
     * Clears the box before asking the agent, so a refresh replaces the list instead of appending
     * to it; if the call throws IOException the box stays empty, and validation then blocks
     * connecting.
     */
    private void updateCommPortComboxBox(final ConnectBean connectBean) {
        try {
            serialPortComboxBox.getItems().clear();
            final String json = connectBean.getMonitorClient().call("activeCommPortList", "admin");
            final List<String> commPortList = GsonUtils.fromJsonArray(json,String.class);
            // With an empty result nothing is added, and the dialog is followed by closing the
            // whole config tab rather than leaving an unusable form.
            if (commPortList.size() == 0) {
                new Dialog(mainPane).info("代理端可用COM口为空\n请检查代理端是否安装COM驱动、是否已连接设备或COMO口是否被占用");
                statService.func("connect-main/serial-config-tab/empty-com",
                        "连接主页/串口连接配置页/未搜索到可用串口信息确认");
                configTab.close();
                return;
            }

            for (String string : commPortList) {
                serialPortComboxBox.getItems().add(string);
            }
            statService.func("connect-main/serial-config-tab/commports", "连接主页/串口连接配置页/搜索到多个串口信息确认");
            // Selecting the first port means a non-empty list always has a selection, which
            // validation relies on.
            serialPortComboxBox.getSelectionModel().selectFirst();
        } catch (IOException e) {
            LOGGER.error("", e);
            new Dialog(mainPane).info("获取被控端可用COM口失败");
        }
    }

    protected void initListener(final ConnectBean connectBean) {
        connectBtn.setOnAction((event) -> {
            statService.hints("control-main-page/cli-connect-tab/connect-btn", "控制端页/串口连接标签/点击远程连接");
            try {
                // On a validation failure the exception message is shown in a dialog and no
                // connection is attempted.
                validation();
            } catch (PctoolException e) {
                new Dialog(mainPane).info(e.getMessage());
                return;
            }
            connectToSerialPort(connectBean);
        });

        refreshCommPortLbl.setOnMouseClicked((event) -> {
            updateCommPortComboxBox(connectBean);
        });
    }

    private void connectToSerialPort(final ConnectBean connectBean) {
        // Work runs on a worker thread; the loading mask is closed in finally, so it is removed
        // whether connecting succeeds or throws.
        ThreadUtils.run(() -> {
            try {
                LoadingUtils.show("连接设备中...", mainPane);
                // Serial connections always target the loopback host.
                connectBean.setAgentLocalHost("127.0.0.1");

                // Unboxing to int throws if no rate is selected; that exception reaches the catch
                // below and shows the failure dialog.
                final int bandRate = rateComboxBox.getSelectionModel().getSelectedItem();
                connectBean.setAgentBandRate(bandRate);

                final String encoding = encodingComboxBox.getSelectionModel().getSelectedItem();
                connectBean.setAgentEncoding(encoding);

                final String serialPort = serialPortComboxBox.getSelectionModel().getSelectedItem();

                final SerialTab tab = new SerialTab(serialPort, connectBean, context);
                tab.asyncConnect(mainPane);

            } catch (Exception e) {
                LOGGER.error("", e);
                new Dialog(mainPane).error("连接到设备失败，请检查填写的设备信息是否正确");
            } finally {
                LoadingUtils.close(mainPane);
            }
        });
    }

    /**
     * Only checks that at least one port was listed, since a non-empty list already has a
     * selection.
     */
    private void validation() throws PctoolException {
        if (serialPortComboxBox.getItems().size() == 0) {
            throw new PctoolException("COM口不能为空");
        }
    }

}
