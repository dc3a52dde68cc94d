/*
 * Adds devices by probing every address in a run of last octets within one IPv4 /24 segment. init
 * sets form defaults and binds the fields into a DeviceSearchDto. segmentSearchDevice stamps
 * customer, group and user ids onto the DTO, builds and starts one DeviceSearchTask per address
 * through a DeviceSearchTestManager, then opens a progress dialog driven by a background Task that
 * polls the manager's completed count. An event-bus subscriber, registered before that Task runs,
 * shows the search result and closes the dialog; the polling Task unregisters it and then syncs
 * data once it stops.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.basic.dto.DeviceSearchDto;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.service.DataRoamingService;
import com.prirarix.pctool.basic.service.DeviceAddService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.service.connection.DeviceSearchTask;
import com.prirarix.pctool.basic.service.connection.DeviceSearchTestManager;
import com.prirarix.pctool.basic.service.connection.event.AllSearchFinishedEvent;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.passwordfield.RFXPasswordField;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.util.converter.NumberStringConverter;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DeviceAddWithSearchController extends BaseFxController {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceAddWithSearchController.class);
    
    /**
     * Registration key for the finish subscriber; register and unregister must use the same id or
     * the subscriber stays attached.
     */
    private static final String SEARCH_FINISHED_EVENT_ID = "com.prirarix.pctool.basic.searchFinishEvent";
    
    @FXML
    private StackPane searchPane;
    
    @FXML
    private JFXTextField ipStartTextWithSearch;
    
    @FXML
    private JFXTextField ipEndTextWithSearch;
    
    @FXML
    private JFXTextField usernameTextWithSearch;
    
    @FXML
    private JFXTextField portTextWithSearch;
    
    @FXML
    private JFXComboBox<String> protocolComboWithSearch;
    
    @FXML
    private JFXComboBox<String> decodeComboWithSearch;
    
    @FXML
    private RFXPasswordField passwordTextWithSearch;
    
    @FXML
    private RFXPasswordField superPasswordTextWithSearch;
    
    /**
     * Kept in step with the form by the bindings made in dataBinding; an instance passed to
     * setDeviceSearchDto later is not bound to the fields.
     */
    private DeviceSearchDto deviceSearchDto = new DeviceSearchDto();
    
    @Inject
    private DeviceService deviceService;
    
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    
    /**
     * Set in initEventListener and read by the polling Task so it can unregister the same object
     * it registered.
     */
    private Object searchFinishHandle;
    
    @FXML
    private JFXComboBox<Label> customCombo;
    
    @FXML
    private JFXComboBox<Label> groupCombo;
    
    @Inject
    private DeviceAddService deviceAddService;
    
    @Inject
    private UserService userService;

    @Inject
    private DataRoamingService dataRoamingService;

    @Inject
    private StatService statService;
    
    /**
     * dataBinding runs before the port default is written, so the text "23" also reaches the DTO's
     * port through the bidirectional binding.
     */
    @Override
    public void init(URL location, ResourceBundle resources) {
        // 删除脏数据
        deviceService.deleteWithDirtyTemp();
        // 输入框数据绑定
        dataBinding();
        // 端口默认填入23
        portTextWithSearch.setText("23");
        // 连接方式默认选中第一项
        protocolComboWithSearch.getSelectionModel().select(0);
        // 监听连接方式选择框，切换端口
        protocolComboWithSearch.setOnAction(event -> {
            // "ssh" switches the port to 22 and "telnet" to 23; any other selection leaves the
            // port text as it is.
            String protocol = protocolComboWithSearch.getSelectionModel().getSelectedItem();
            if ("ssh".equals(protocol)) {
                portTextWithSearch.setText("22");
            } else if ("telnet".equals(protocol)) {
                portTextWithSearch.setText("23");
            }
        });
        // 编码默认选中第一项
        decodeComboWithSearch.getSelectionModel().select(0);
        //IP输入框失去焦点时校验IP是否合法
        ipStartTextWithSearch.focusedProperty().addListener((o, oldVal, newVal) -> {
            // Validation fires only when the field loses focus (newVal false), not on every
            // keystroke.
            if (!newVal) {
                ipStartTextWithSearch.validate();
            }
        });
        ipEndTextWithSearch.focusedProperty().addListener((o, oldVal, newVal) -> {
            if (!newVal) {
                ipEndTextWithSearch.validate();
            }
        });
    }
    
    public void fillData(String customerId, String groupId) {
        deviceAddService.fillCustomerCombo(customCombo, groupCombo, customerId, groupId);
    }
    
    /**
     * All bindings run one way from field to DTO except the port, which is bidirectional through
     * NumberStringConverter, so text "22" becomes the number 22 and back.
     */
    private void dataBinding() {
        // 自动连接输入框绑定
        deviceSearchDto.ipStartProperty().bind(ipStartTextWithSearch.textProperty());
        deviceSearchDto.ipEndProperty().bind(ipEndTextWithSearch.textProperty());
        deviceSearchDto.protocolProperty().bind(protocolComboWithSearch.valueProperty());
        deviceSearchDto.encodingProperty().bind(decodeComboWithSearch.valueProperty());
        deviceSearchDto.usernameProperty().bind(usernameTextWithSearch.textProperty());
        Bindings.bindBidirectional(portTextWithSearch.textProperty(), deviceSearchDto.portProperty(),
            new NumberStringConverter());
        deviceSearchDto.passwordProperty().bind(passwordTextWithSearch.textProperty());
        deviceSearchDto.superPasswordProperty().bind(superPasswordTextWithSearch.textProperty());
    }
    
    /**
     * Ids must be set on the DTO before searchTask, which copies them into every Device it builds.
     */
    public void segmentSearchDevice(String customerId, String groupId) {
        deviceSearchDto.setCustomerId(customerId);
        deviceSearchDto.setGroupId(groupId);
        // 填入userId
        String userId = userService.getLoginUserOrDefault().getUserId();
        deviceSearchDto.setUserId(userId);
        // 进行设备搜索
        DeviceSearchTestManager deviceSearchTestManager = searchTask(deviceSearchDto);
        // 设备搜索进度展示
        searchProgressListener(deviceSearchTestManager);
        String id = "pctool/com.prirarix.pctool.basic/device-manager/add-device/search-ip";
        statService.pv(id, "用户通过搜索ip段添加设备");
    }
    
    private void searchProgressListener(DeviceSearchTestManager deviceSearchTestManager) {
        Task<Void> task = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                // Polls every 100 ms until the completed count equals the total or the Task is
                // cancelled; with zero tasks (start octet above end octet) it stops on the first
                // check, since 0 == 0.
                int total = deviceSearchTestManager.getTotalTestCount();
                updateMessage("设备搜索中...");
                int currentCount = 0;
                do {
                    // 每100毫秒刷新一次进度
                    Thread.sleep(100);
                    if (currentCount == total) {
                        // 所有任务已完成
                        break;
                    }
                    if (isCancelled()) {
                        // 任务被取消
                        updateMessage("取消中...");
                        break;
                    }
                    currentCount = deviceSearchTestManager.getCompleteCount();
                    // Shows completed/total, e.g. 4/10, and moves the bar to 0.4.
                    updateMessage(new StringBuilder("已测试数/总任务数        ").append(currentCount).append("/").append(total)
                        .toString());
                    updateProgress(currentCount, total);
                } while (currentCount != total);
                // Fills the bar even after a cancel break, and the unregister, sync and stat steps
                // below run on that path too.
                updateProgress(total, total);

                // 任务结束，同步数据，并取消订阅
                EventBusUtils.unregister(SEARCH_FINISHED_EVENT_ID, searchFinishHandle);
                dataRoamingService.syncWithThread(true);

                // Records the stat with the total task count, not with how many devices were
                // found.
                String auditMsg = MessageFormat.format("用户搜索IP段内{0}台设备", total);
                String id = "pctool/com.prirarix.pctool.basic/device-manager/add-device/search-ip/complete";
                statService.func(id, auditMsg);
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // Each terminal callback runs on the JavaFX thread and stops the manager's
                // remaining tests.
                deviceSearchTestManager.shutdownNow();
                updateMessage("搜索完成!");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                deviceSearchTestManager.shutdownNow();
                updateMessage("取消中...");
            }

            @Override
            protected void failed() {
                super.failed();
                deviceSearchTestManager.shutdownNow();
                updateMessage("搜索失败!");
                // Only the failure path also opens an info dialog on top of the progress message.
                DialogUtils.info("设备搜索失败");
            }
        };
        // The subscriber needs the dialog reference to close it, so it is registered after the
        // dialog exists and before the polling Task starts.
        JFXAlert<Void> progressDialog = DialogUtils.progress("设备搜索", loader, task);
        initEventListener(progressDialog);
        ThreadUtils.run(task);
    }
    
    private DeviceSearchTestManager searchTask(DeviceSearchDto deviceSearchDto) {
        DeviceSearchTestManager deviceSearchTestManager = new DeviceSearchTestManager();
        // 01. 根据起止IP，创建设备搜索任务，并添加到管理器中
        String[] startSections = deviceSearchDto.getIpStart().split("[.]");
        String[] endSections = deviceSearchDto.getIpEnd().split("[.]");
        String netSegment = new StringBuilder(startSections[0]).append(".").append(startSections[1]).append(".").append(startSections[2])
            .append(".").toString();
        int startNum = Integer.parseInt(startSections[3]);
        int endNum = Integer.parseInt(endSections[3]);
        for (int i = startNum; i <= endNum; i++) {
            try {
                // 构建设备信息
                Device device = new Device();
                device.setIp(new StringBuilder(netSegment).append(i).toString());
                device.setProtocol(deviceSearchDto.getProtocol());
                device.setPort(deviceSearchDto.getPort());
                device.setUsername(deviceSearchDto.getUsername());
                device.setPassword(deviceSearchDto.getPassword());
                device.setSuperPassword(deviceSearchDto.getSuperPassword());
                device.setCustomerId(deviceSearchDto.getCustomerId());
                device.setGroupId(deviceSearchDto.getGroupId());
                device.setUserId(deviceSearchDto.getUserId());
                // 创建设备搜索任务
                DeviceSearchTask deviceSearchTest = new DeviceSearchTask(device, deviceService);
                // 将设备搜索任务添加至管理器
                deviceSearchTestManager.addConnectionTest(deviceSearchTest);
            } catch (Exception exp) {
                // A failure while building one address is logged and that address is skipped; the
                // loop goes on.
                LOGGER.error("", exp);
            }
        }
        // 02. 通过管理器启动多个任务
        deviceSearchTestManager.start();
        
        return deviceSearchTestManager;
    }
    
    private void initEventListener(JFXAlert<Void> progressDialog) {
        // Guava calls the @Subscribe method for AllSearchFinishedEvent; the UI work is handed to
        // Platform.runLater because dialogs may only be touched on the JavaFX thread.
        searchFinishHandle = new Object() {

            @Subscribe
            public void handleTaskPackageEndEvent(AllSearchFinishedEvent event) {
                Platform.runLater(() -> {
                    DialogUtils.info(event.getSearchResult());
                    progressDialog.close();
                    LOGGER.info("网段搜索完成");
                });
            }
        };
        EventBusUtils.register(SEARCH_FINISHED_EVENT_ID, searchFinishHandle);
    }
    
    public DeviceSearchDto getDeviceSearchDto() {
        return deviceSearchDto;
    }
    
    public void setDeviceSearchDto(DeviceSearchDto deviceSearchDto) {
        this.deviceSearchDto = deviceSearchDto;
    }
    
    /**
     * The && short-circuits, so the end field is validated only when the start field passes; the
     * result is true only if both pass.
     */
    public boolean validateForm() {
        if (ipStartTextWithSearch.validate() && ipEndTextWithSearch.validate()) {
            return true;
        }
        return false;
    }
    
}
