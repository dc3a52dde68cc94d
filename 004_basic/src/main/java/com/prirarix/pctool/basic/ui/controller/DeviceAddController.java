/*
 * Implements the add-device form: it binds the form fields both ways to a DeviceVo, shows
 * placeholder text in the read-only result labels until a matched plugin fills them, and checks
 * that the device can be reached. A connectivity test either runs one user-chosen plugin on a
 * worker thread while showing the device output in an echo dialog, or runs a cancellable Task that
 * tries each valid driver in turn under a progress dialog. Choosing a protocol swaps the port
 * input in the grid between a text field and COM-port/baud-rate combos, and shows or hides the IP
 * box with its validators. setDeviceVo must be called before init, because initData reads the
 * protocol through the bindings that setDeviceVo creates.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.RegexValidator;
import com.jfoenix.validation.RequiredFieldValidator;
import com.jfoenix.validation.base.ValidatorBase;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.dto.PluginVo;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.exception.DeviceNotSupportException;
import com.prirarix.pctool.basic.exception.PasswordIncorrectException;
import com.prirarix.pctool.basic.service.DeviceAddService;
import com.prirarix.pctool.basic.service.connection.ConnectService;
import com.prirarix.pctool.basic.service.connection.event.AddressMatchPluginFinishedEvent;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.passwordfield.RFXPasswordField;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.crt.event.StringReceivedEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.When;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.converter.NumberStringConverter;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备添加
 */
public class DeviceAddController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceAddController.class);
    /**
     * Key under which the auto-match finished subscriber is registered and later unregistered, so
     * both calls must use this same id.
     */
    private final static String MATCH_PLUGIN_FINISHED_EVENT_ID = "com.prirarix.pctool.basic.addressMatchPluginFinishedEventHandle";

    @FXML
    private StackPane mainPane;

    // 端口区域
    @FXML
    private GridPane portGridPane;

    // 协议
    @FXML
    private JFXComboBox<String> protocolCombo;
    // 编码
    @FXML
    private JFXComboBox<String> decodeCombo;
    // 匹配方式
    @FXML
    private JFXComboBox<Label> matchTypeCombo;
    // 端口
    @FXML
    private JFXTextField portText;
    // 端口label
    @FXML
    private Label portLbl;
    // IP
    @FXML
    private JFXTextField IpText;
    // 用户名
    @FXML
    private JFXTextField usernameText;
    // 密码
    @FXML
    private RFXPasswordField passwordText;
    // 特权密码
    @FXML
    private RFXPasswordField superPasswordText;
    // 插件编号
    @FXML
    private Label pluginIdLbl;
    // 插件名称
    @FXML
    private Label pluginNameLbl;
    // 设备序列号
    @FXML
    private Label serialNumber;
    // 型号
    @FXML
    private Label model;
    // 软件版本
    @FXML
    private Label softwareVersion;
    // 连通性测试
    @FXML
    private JFXButton matchBtn;
    // 设备客户选择列表
    @FXML
    private JFXComboBox<Label> customCombo;
    // 设备客户组选择列表
    @FXML
    private JFXComboBox<Label> groupCombo;

    @Inject
    private DeviceAddService deviceAddService;

    private static final String STAT_PAGE = "device-manager/add-device/add/";

    @Inject
    private StatService statService;

    @FXML
    private HBox ipHbox;

    // 协议类型
    private static String SSH = "ssh";
    private static String SERIAL = "serial";
    private static String TELNET = "telnet";
    // 设备
    private DeviceVo deviceVo = new DeviceVo();

    /**
     * One loader shared by the manual-match dialog and the echo dialog; getController is read
     * right after a dialog loads its FXML, so it returns the controller of the most recently
     * loaded file.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    @Inject
    private IEclipseContext context;
    /**
     * Kept as fields so that showOrHideIpBox can add and remove these exact instances from the IP
     * field's validator list.
     */
    private RegexValidator ipValidator;
    private RequiredFieldValidator ipRequiredValidator = new RequiredFieldValidator("不能为空");
    /**
     * 地址匹配对象绑定监听器
     */
    private Object addressMatchPluginFinishedEventHandle;

    @Inject
    private ConnectService connectService;

    /**
     * Fills the customer and group combos through the service and preselects the given customer
     * and group ids.
     */
    public void fillData(String customerId, String groupId) {
        deviceAddService.fillCustomerCombo(customCombo, groupCombo, customerId, groupId);
    }

    /**
     * initData must come first: the match-button handler reads
     * matchTypeCombo.getValue().getText(), which needs the default selection that initData makes.
     */
    public void init(URL url, ResourceBundle resourceBundle) {
        initData();
        initListener();
        // Chooses the first encoding; through the binding this also writes it into deviceVo.
        decodeCombo.getSelectionModel().select(0);
    }

    /**
     * Wires the match button, IP validation when the field loses focus, and protocol switching;
     * each handler reads the current form state when it fires.
     */
    private void initListener() {
        // 连通性测试
        matchBtn.setOnAction(event -> {
            // Stops here if the IP is invalid; validateForm has already shown the message.
            if (!validateForm()) {
                return;
            }
            String matchId = "pctool/com.prirarix.pctool.basic/device-manager/add-device/add/";
            // The choice depends on the visible label text of the match-type item, so renaming the
            // "自动匹配" item in the FXML sends every click to manual matching.
            if ("自动匹配".equals(matchTypeCombo.getValue().getText())) {
                autoMatchPlugin();
                String id = matchId + "auto-match";
                statService.func(id, "用户在添加设备页面选择自动匹配");
            } else {
                munualMatchPlugin();
                String id = matchId + "munual-match";
                statService.func(id, "用户在添加设备页面选择手动匹配");
            }
        });

        // 确认IP地址
        IpText.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // newValue false means focus was lost, so validation runs when the user leaves the
            // field, not on each keystroke.
            if (!newValue) {
                IpText.validate();
            }
        });
        // A protocol change rebuilds the port area and resets the port value.
        protocolCombo.setOnAction(event -> {
            portAction(protocolCombo.getSelectionModel().getSelectedItem());
        });
    }

    /**
     * 手动匹配插件
     */
    private void munualMatchPlugin() {

        // Opens manual-match.fxml in a confirm dialog; the callback runs when the user confirms
        // and receives the dialog itself.
        DialogUtils.confirmWithFxmlAndCallback(loader, "手动匹配驱动", "连接测试",
                "platform:/plugin/com.prirarix.pctool.basic/fxml/device/add/manual-match.fxml", obj -> {
                    @SuppressWarnings("unchecked")
                    JFXAlert<Void> dialog = obj;

                    // Finds the plugin table by its FXML id inside the dialog pane and takes its
                    // selected row, so that id must stay "pluginTableView".
                    @SuppressWarnings("unchecked")
                    PluginVo pluginVo =
                            ((TableView<PluginVo>) dialog.getDialogPane().lookup("#pluginTableView")).selectionModelProperty()
                                    .getValue().getSelectedItem();
                    // Returning before close keeps the dialog open, so the user can pick a plugin
                    // and confirm again.
                    if (pluginVo == null) {
                        DialogUtils.warn("请至少选中一个插件");
                        return;
                    }
                    String id =
                            "pctool/com.prirarix.pctool.basic/device-manager/add-device/add/munual-match/link-test";
                    statService.func(id, "pluginName=" + pluginVo.getName(), "用户手动匹配选择插件后连接测试");
                    // The test starts before the dialog closes, but it runs on its own thread, so
                    // the close is not delayed.
                    manualTestConnection(pluginVo);
                    dialog.close();
                });

    }

    /**
     * Connects with one chosen plugin and reports the result; a blank plugin id is rejected before
     * any thread starts.
     */
    private void manualTestConnection(PluginVo pluginVo) {

        // A null or whitespace-only id, for example "  ", is treated as missing.
        if (pluginVo.getId() == null || pluginVo.getId().trim().isEmpty()) {
            DialogUtils.error("插件编号为空，不能被使用");
            return;
        }

        // The connection blocks, so it runs off the JavaFX thread; every UI change inside it goes
        // through Platform.runLater.
        ThreadUtils.run(() -> {
            Device device = new Device();
            try {
                // Accumulates device output: each received chunk is appended to the current value,
                // and the echo dialog shows this property through bindEcho.
                StringProperty echoProperty = new SimpleStringProperty();
                StringReceivedListener stringReceivedListener = new StringReceivedListener() {
                    @Override
                    public void handle(StringReceivedEvent event) {
                        String result = event.getResult();
                        echoProperty.set(echoProperty.get() + result);
                    }
                };
                // 弹出回显框
                Platform.runLater(() -> {

                    JFXButton okBtn = DialogUtils.createYesButton("确定");
                    List<JFXButton> btnList = new ArrayList<>();
                    btnList.add(okBtn);
                    JFXAlert<Void> dialog = DialogUtils.openWithFxmlAndBtns(loader, "回显命令",
                            "platform:/plugin/com.prirarix.pctool.basic/fxml/command-echo.fxml", btnList);
                    // Valid only because openWithFxmlAndBtns has just loaded command-echo.fxml
                    // with the shared loader.
                    CommandEchoController echoController = loader.getController();
                    echoController.bindEcho(echoProperty);

                    okBtn.setOnAction(event -> dialog.close());

                });

                // The form's deviceVo is converted to a Device for the connection; the Device that
                // comes back carries the detected details.
                device = connectService.connect(pluginVo.getId(), VoUtils.toDevice(deviceVo),
                        stringReceivedListener, false);
                final Device deviceTemp = device;
                // UI更新
                Platform.runLater(() -> {
                    // Copying into the existing deviceVo, not replacing it, keeps the form
                    // bindings alive, so the plugin, model and version labels update.
                    BeanUtilsExt.copyProperties(deviceVo, VoUtils.toDeviceVo(deviceTemp));
                    DialogUtils.info("匹配成功");
                });
            } catch (PasswordIncorrectException e) {
                LOGGER.error(e.getMessage(), e);
                DialogUtils.error(e.getMessage());
            } catch (DeviceNotSupportException e) {
                LOGGER.error("设备型号：{} 不支持巡检", device.getModel(), e);
                DialogUtils.error("设备型号：" + device.getModel() + " 不支持巡检，请使用质检表进行巡检");
            } catch (PctoolException e) {
                DialogUtils.infoWithMoreTextArea(e.getMessage());
            } catch (Exception e) {
                LOGGER.error("匹配错误！", e);
                connectService.generatePrompt();
            }
        });

    }

    /**
     * 自动匹配插件
     */
    private void autoMatchPlugin() {
        // 异步操作，主要是为了不锁UI线程，卡死
        Task<Void> task = autoMatchPluginTask();
        // 弹出进度条
        JFXAlert<Void> progressDialog = DialogUtils.progress("自动匹配插件", loader, task);

        // 初始化监听
        initEventListener(progressDialog);

        // 执行异步操作
        ThreadUtils.run(task);
    }

    /**
     * Subscribes a one-off listener that closes the progress dialog when the task posts
     * AddressMatchPluginFinishedEvent; it must be registered before the task starts, or the post
     * could arrive with no subscriber. Each call replaces the stored handle.
     */
    private void initEventListener(JFXAlert<Void> progressDialog) {
        // 监听器
        addressMatchPluginFinishedEventHandle = new Object() {
            @Subscribe
            public void addressMatchPluginFinishedEventHandle(AddressMatchPluginFinishedEvent event) {
                Platform.runLater(() -> {
                    progressDialog.close();
                });
            }
        };
        // 指定EventBus标记，并且初始化绑定监听器
        EventBusUtils.register(MATCH_PLUGIN_FINISHED_EVENT_ID, addressMatchPluginFinishedEventHandle);
    }

    /**
     * Tries each valid driver in list order until one connection yields a non-blank plugin id;
     * exceptions from a single driver are swallowed so that the next driver is tried.
     */
    private Task<Void> autoMatchPluginTask() {
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() throws InterruptedException, PctoolException {
                updateTitle("标题");
                // Tracks whether to finish normally; cancelling also sets it true, so a cancelled
                // run does not throw "设备连接失败".
                boolean isComplete = false;

                List<Driver> driverList = connectService.getValidDriverList();
                int total = driverList.size();

                updateMessage("测试连接（自动匹配插件）...");
                updateProgress(0, driverList.size());
                for (int i = 0; i < total; i++) {

                    // Cancellation is checked only between drivers, so a connect call already in
                    // progress runs to its end.
                    if (isCancelled()) {
                        isComplete = true;
                        break;
                    }
                    updateMessage("尝试使用以下驱动进行登录：" + driverList.get(i).getName());
                    // Progress shows drivers already tried: with 5 drivers, trying the third (i =
                    // 2) shows 2 of 5.
                    updateProgress(i, driverList.size());

                    try {
                        String pluginId =
                                PluginLoaderUtils.getPluginLoaderExt().getPluginByDriver(driverList.get(i).getId());
                        // Passes the shared deviceVo straight to the connect overload without a
                        // listener, so nothing is echoed during auto-matching.
                        final DeviceVo deviceVoTemp =
                                connectService.connect(pluginId, deviceVo, null);

                        // UI更新
                        Platform.runLater(() -> {
                            // The copy is queued on the JavaFX thread because deviceVo is bound to
                            // UI controls; it may run after the loop has moved on.
                            BeanUtilsExt.copyProperties(deviceVo, deviceVoTemp);
                        });
                        // Reads the plugin id from the returned object, not from deviceVo, because
                        // the queued copy may not have run yet.
                        if (StringUtils.isNotBlank((deviceVoTemp.getPluginId()))) {
                            isComplete = true;
                            break;
                        }
                    } catch (Exception e) {
                        // 不进行处理，由下一个尝试匹配插件进行接管操作
                    }
                }
                // Sets progress to full on every exit from the loop, whether by success,
                // cancellation or running out of drivers.
                updateProgress(total, total);
                // Posting closes the progress dialog through the listener from initEventListener;
                // this runs before the failure exception below, so the dialog also closes when
                // matching fails.
                EventBusUtils.getEventBus().post(new AddressMatchPluginFinishedEvent());
                // Unregisters right after posting, so a later auto-match registers a fresh
                // listener under the same id.
                EventBusUtils.unregister(MATCH_PLUGIN_FINISHED_EVENT_ID, addressMatchPluginFinishedEventHandle);
                // An empty driver list leaves isComplete false, so it ends as a failure.
                if (!isComplete) {
                    throw new PctoolException("设备连接失败");
                }
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                updateMessage("匹配成功!");
                DialogUtils.info("匹配成功");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                // On failure the serial protocol gets fixed advice about port settings; other
                // protocols show the connection service's prompt.
                super.failed();
                updateMessage("匹配失败!");
                String selectedItem = protocolCombo.getSelectionModel().getSelectedItem();
                if (SERIAL.equals(selectedItem)) {
                    DialogUtils
                            .infoWithMoreTextArea("连通性测试失败，请先断开其它串口的连接占用\n连接参数为：\n波特率为9600、数据位8、停止位1、无奇偶校验位\n如果以上确认无误，请更改匹配方式为“手动匹配”，进行匹配！");
                } else {
                    connectService.generatePrompt();
                }
            }

        };
        return task;
    }

    /**
     * 数据绑定
     */
    private void dataBinding() {
        // Two-way bindings: each user edit reaches deviceVo, and values copied into deviceVo after
        // a match reach the controls.
        protocolCombo.valueProperty().bindBidirectional(deviceVo.protocoldProperty());
        decodeCombo.valueProperty().bindBidirectional(deviceVo.encodingProperty());
        usernameText.textProperty().bindBidirectional(deviceVo.usernameProperty());
        // The port is numeric in the model, so NumberStringConverter converts it to and from the
        // text field.
        Bindings.bindBidirectional(portText.textProperty(), deviceVo.portProperty(),
                new NumberStringConverter());
        passwordText.textProperty().bindBidirectional(deviceVo.passwordProperty());
        IpText.textProperty().bindBidirectional(deviceVo.ipProperty());
        superPasswordText.textProperty().bindBidirectional(deviceVo.superPasswordProperty());

        // 更新样式
        pluginIdLbl.textProperty().addListener((InvalidationListener) event -> {
            // Each text change adds one of two style classes depending on whether the placeholder
            // is showing.
            if (pluginIdLbl.getText().equals("匹配驱动后自动获取")) {
                pluginIdLbl.getStyleClass().add("labeltext");
            } else {
                pluginIdLbl.getStyleClass().add("labeltextfill");
            }
        });
        // The label shows the plugin id once it is non-empty, and the placeholder otherwise.
        StringBinding pluginIdlbl = new When(deviceVo.pluginIdProperty().isNotEmpty())
                .then(deviceVo.pluginIdProperty()).otherwise("匹配驱动后自动获取");
        pluginIdLbl.textProperty().bind(pluginIdlbl);

        // 更新样式
        pluginNameLbl.textProperty().addListener((InvalidationListener) event -> {
            if ("匹配驱动后自动获取".equals(pluginNameLbl.getText())) {
                pluginNameLbl.getStyleClass().add("labeltext");
            } else {
                pluginNameLbl.getStyleClass().add("labeltextfill");
            }
        });
        // The name, model and serial-number labels all switch on softwareVersion being non-empty,
        // not on their own values, so they show the placeholder until a software version is
        // present.
        StringBinding pluginNamelbl = new When(deviceVo.softwareVersionProperty().isNotEmpty())
                .then(deviceVo.nameProperty()).otherwise("匹配驱动后自动获取");
        pluginNameLbl.textProperty().bind(pluginNamelbl);


        model.textProperty().addListener((InvalidationListener) event -> {
            if (model.getText().equals("匹配驱动后自动获取")) {
                model.getStyleClass().add("labeltext");
            } else {
                model.getStyleClass().add("labeltextfill");
            }
        });
        StringBinding modelname =
                new When(deviceVo.softwareVersionProperty().isNotEmpty()).then(deviceVo.modelProperty())
                        .otherwise("匹配驱动后自动获取");
        model.textProperty().bind(modelname);
        // 更新样式
        serialNumber.textProperty().addListener((InvalidationListener) event -> {
            if ("匹配驱动后自动获取".equals(serialNumber.getText())) {
                serialNumber.getStyleClass().add("labeltext");
            } else {
                serialNumber.getStyleClass().add("labeltextfill");
            }
        });
        StringBinding serialnumber = new When(deviceVo.softwareVersionProperty().isNotEmpty())
                .then(deviceVo.serialNumberProperty()).otherwise("匹配驱动后自动获取");
        serialNumber.textProperty().bind(serialnumber);
        // 更新样式
        softwareVersion.textProperty().addListener((InvalidationListener) event -> {
            if (softwareVersion.getText().equals("匹配驱动后自动获取")) {
                softwareVersion.getStyleClass().add("labeltext");
            } else {
                softwareVersion.getStyleClass().add("labeltextfill");
            }
        });
        StringBinding softwareversion =
                new When(deviceVo.softwareVersionProperty().isNotEmpty()).then(deviceVo.softwareVersionProperty())
                        .otherwise("匹配驱动后自动获取");
        softwareVersion.textProperty().bind(softwareversion);
    }

    /**
     * 根据协议选择不同端口输入框
     *
     * @param itemName 协议名称
     */
    public void portAction(String itemName) {
        // Relies on child index 1 of portGridPane being the current port input, which is removed
        // and replaced at column 2, row 0; itemName must be non-null.
        if (itemName.equals(SSH)) {
            Node port = portGridPane.getChildren().get(1);
            portLbl.setText("端口号");
            portText.setText("22");
            // SSH defaults the port to 22 and TELNET to 23; the existing text field is moved back
            // into the grid in place of the removed node.
            final Region re = (Region) portGridPane.getChildren().remove(1);
            changePort(re, portText);
            showOrHideIpBox(true);
        } else if (itemName.equals(TELNET)) {
            Node port = portGridPane.getChildren().get(1);
            portLbl.setText("端口号");
            portText.setText("23");
            final Region re = (Region) portGridPane.getChildren().remove(1);
            changePort(re, portText);
            showOrHideIpBox(true);
        } else if (itemName.equals(SERIAL)) {
            mainPane.getParent();
            // 当协议为串口时，ip地址默认为127.0.0.1
            IpText.setText("127.0.0.1");
            portLbl.setText("端口与波特率");
            // For serial, the removed text field is replaced by an HBox of two combos, and its
            // preferred size is copied to the HBox.
            final Region node = (Region) portGridPane.getChildren().remove(1);
            // COM下拉框
            final JFXComboBox<String> comBox = new JFXComboBox<>();
            // Offers COM1 through COM20; the choice goes to deviceVo's comPort through the two-way
            // binding.
            for (int i = 1; i <= 20; i++) {
                comBox.getItems().add("COM" + i);
            }
            // Each serial switch creates new combos and binds them again, so the deviceVo
            // properties gain new bound controls every time.
            comBox.valueProperty().bindBidirectional(deviceVo.comPortProperty());
            // 波特率下拉框
            final JFXComboBox<Integer> baudRateBox = new JFXComboBox<>();
            baudRateBox.getItems().addAll(2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200);
            baudRateBox.valueProperty().bindBidirectional(deviceVo.baudRateProperty());
            HBox.setHgrow(baudRateBox, Priority.ALWAYS);
            final HBox hBox = new HBox();
            hBox.setSpacing(7);
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.getChildren().addAll(comBox, baudRateBox);
            changePort(node, hBox);
            showOrHideIpBox(false);
            Platform.runLater(() -> {
                DialogUtils
                        .info("串口不是我们推荐的连接方式，请慎重使用！\n此方式无法再通过telnet、ssh连接到其它设备\n不支持堡垒机登录\n不支持在serial的设备连接其它同网设备");

            });
        }
    }

    /**
     * Keeps the IP validators in step with visibility: both are present only while the IP box is
     * shown.
     */
    private void showOrHideIpBox(boolean show) {
        ipHbox.setVisible(show);
        if (show) {
            // The contains checks stop repeated protocol switches from adding the same validator
            // twice.
            if (!IpText.getValidators().contains(ipValidator)) {
                IpText.getValidators().add(ipValidator);
            }

            if (!IpText.getValidators().contains(ipRequiredValidator)) {
                IpText.getValidators().add(ipRequiredValidator);
            }

        } else {
            // Removing them means that a later IpText.validate() finds no rule to break while
            // serial is selected.
            if (IpText.getValidators().contains(ipValidator)) {
                IpText.getValidators().remove(ipValidator);
            }
            if (IpText.getValidators().contains(ipRequiredValidator)) {
                IpText.getValidators().remove(ipRequiredValidator);
            }

        }
    }

    /**
     * 切换端口输入框位置相关
     *
     * @param re 被替换的节点
     * @param child 新的端口输入节点
     */
    private void changePort(Region re, Region child) {
        // The new node takes the preferred size of the node it replaces, so the grid layout does
        // not shift.
        child.setPrefWidth(re.getPrefWidth());
        child.setPrefHeight(re.getPrefHeight());
        GridPane.setHalignment(child, HPos.LEFT);
        // Column 2, row 0 is where the port input always goes, whichever node is used.
        GridPane.setConstraints(child, 2, 0);
        portGridPane.getChildren().add(child);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Selects the first protocol and match type; with setDeviceVo already called, the protocol
        // choice is written into deviceVo.
        protocolCombo.setValue(protocolCombo.getItems().get(0));
        matchTypeCombo.setValue(matchTypeCombo.getItems().get(0));

        ipValidator = new RegexValidator("ip地址格式不正确");
        ipValidator
                .setRegexPattern(
                        "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
        IpText.getValidators().add(ipValidator);
        IpText.getValidators().add(ipRequiredValidator);
        // Must be non-null, because equals is called on it; it holds the combo's value only
        // through the binding.
        String protocol = deviceVo.getProtocol();
        if (protocol.equals(SERIAL)) {
            showOrHideIpBox(false);
        } else {
            showOrHideIpBox(true);
        }

    }

    /**
     * @return deviceVo
     */
    public DeviceVo getDeviceVo() {
        return deviceVo;
    }

    /**
     * @param deviceVo the deviceVo to set
     */
    public void setDeviceVo(DeviceVo deviceVo) {
        // 绑定
        this.deviceVo = deviceVo;
        // Binds the controls to the new object; calling it again on the same controls adds more
        // listeners and rebinds the labels.
        dataBinding();
    }

    public boolean validateForm() {
        // Reads the combo, not deviceVo, although the two stay equal through the binding.
        String protocol = protocolCombo.getSelectionModel().getSelectedItem();
        // 只有在不是串口时进行验证
        if (SERIAL.equals(protocol)) {
            return true;
        }
        // 触发校验
        if (!IpText.validate()) {
            // The active validator is the one that failed, so its message is what the user sees,
            // for example the format error for "10.0.0".
            ValidatorBase validator = IpText.getActiveValidator();
            if (validator != null) {
                DialogUtils.info(validator.getMessage());
            }
            return false;
        }
        return true;
    }
}
