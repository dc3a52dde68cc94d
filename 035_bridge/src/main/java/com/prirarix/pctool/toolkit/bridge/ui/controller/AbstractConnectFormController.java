/*
 * Drives a connect form that collects a partner ID and a verification code, optionally linked to a
 * customer picked from a combo box, and leaves the connection itself to a subclass. initialize
 * runs initUi, initData and initListener in that order. The connect button validates the form and
 * the chosen customer, fills the shared connectBean, builds a BridgeControllerClient and calls the
 * abstract connect with a callback that saves the account binding. For each customer, a preference
 * under BRIDGE_CODE holds an 8-character partner ID, optionally followed by the encrypted
 * verification code. Index 0 of the combo box is always a placeholder label with no user data.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.common.ui.component.textfield.MaskTextField;
import com.prirarix.pctool.common.util.fx.ValidatorUtils;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.service.BridgeStatService;
import com.prirarix.pctool.toolkit.bridge.service.RemoteIdService;
import com.prirarix.pctool.plugins.device.inspect.util.AesUtils;
import com.prirarix.pctool.toolkit.bridge.util.BridgeProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractConnectFormController extends BaseController {
    /**
     * Preference node for saved credentials, keyed by customer id; both getCustomerName and
     * customerChangedHandler expect the stored value to start with the 8-character partner ID.
     */
    protected static final String BRIDGE_CODE = "bridge-code";

    @FXML
    protected StackPane mainPane;

    @FXML
    protected JFXButton connectBtn;

    @FXML
    protected Label questionLbl;

    @FXML
    protected MaskTextField partnerIdTextField;

    @FXML
    protected MaskTextField verificationCodeTextField;

    @FXML
    protected JFXComboBox<Label> customerComboBox;

    @FXML
    protected JFXCheckBox rememberCodeCheckBox;

    @Inject
    protected BridgeStatService statService;

    @Inject
    protected RemoteIdService remoteIdService;

    @Inject
    private CustomerService customerService;

    /**
     * Filled by connectHandler just before connect is called, so subclasses read the agent ID,
     * code, client and customer name from it.
     */
    protected ConnectBean connectBean = new ConnectBean();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Listeners are attached only after initData has filled the combo box, so the initial fill
        // does not trigger customerChangedHandler.
        initUi();
        initData();
        initListener();
    }

    @Override
    protected void initUi() {
    }

    /**
     * Builds the label text: with a stored value such as an 8-character ID plus a code, the result
     * is the name followed by the first 8 characters in parentheses; with no stored value it is
     * just the name.
     */
    private String getCustomerName(Customer customer) {
        String value = PreferenceUtils.get(BRIDGE_CODE, customer.getId());
        if (StringUtils.isNotBlank(value)) {
            String id = value.substring(0, 8);
            String customerName = new StringBuilder(
                String.valueOf(customer.getName())).append("(").append(id).append(")").toString();
            return customerName;
        }
        return customer.getName();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 初始化客户选择下拉框所有的数据
        updateCustomerComboBox();
        // 绑定自动补全
        remoteIdService.bingAutoCompletion(partnerIdTextField);
        // 设置提示信息
        questionLbl.setTooltip(new Tooltip("选择客户后可将伙伴ID关联到客户，客户名称请在Pro设备管理中添加"));
    }

    /**
     * Reloads the customers from the service and restores the previously selected position (not
     * the same customer object); an empty selection (-1) falls back to the placeholder at index 0.
     */
    private void updateCustomerComboBox() {
        int index = customerComboBox.getSelectionModel().getSelectedIndex();
        if (index == -1) {
            index = 0;
        }

        customerComboBox.getItems().clear();

        List<Customer> customerList = customerService.selectAllWithLoginUser();

        List<Label> labelList = new ArrayList<>();

        for (Customer customer : customerList) {
            String customerName = getCustomerName(customer);
            Label label = new Label(customerName);
            label.setUserData(customer);

            labelList.add(label);
        }

        // The placeholder carries no user data, so code reading getUserData on it gets null, which
        // validation treats as no customer chosen.
        customerComboBox.getItems().add(new Label("请选择"));
        customerComboBox.getItems().addAll(labelList);
        customerComboBox.getSelectionModel().select(index);
    }

    /**
     * 初始化事件监听
     */
    @Override
    protected void initListener() {
        connectBtn.setOnAction(event -> connectHandler());

        customerComboBox.valueProperty()
            .addListener((observable, oldValue, newValue) -> {
                // Changes to or from null are skipped, as are unchanged values, so only a real
                // switch between two entries resets the form.
                if (newValue == null || oldValue == null || newValue.equals(oldValue)) {
                    return;
                }
                Customer customer = (Customer) newValue.getUserData();
                customerChangedHandler(customer);
            });

        // Each click reloads the list, so customers added elsewhere show up without reopening the
        // form.
        customerComboBox.setOnMouseClicked(event -> {
            // 当鼠标点击时更新下当前的客户列表
            updateCustomerComboBox();
        });

        // Only reports statistics; accountBinding reads the checkbox state when deciding whether
        // to store the code.
        rememberCodeCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                statService.func("connect-user-page/remember-code", "连接到代理端表单页/记住验证码");
            } else {
                statService.func("connect-user-page/unremember-code", "连接到代理端表单页/取消记住验证码");
            }
        });

        // 添加焦点验证
        ValidatorUtils.focusValidate(mainPane);
    }

    /**
     * Clears both fields, then refills them from the stored value. Placeholder: button reads "连接"
     * and the checkbox is hidden. Stored value longer than 8 characters: ID from the first 8, code
     * decrypted from the rest, box checked. Exactly 8 characters: ID only, box unchecked. No
     * stored value: empty fields, box checked by default.
     */
    private void customerChangedHandler(Customer customer) {
        partnerIdTextField.setPlainText("");
        verificationCodeTextField.setPlainText("");
        int index = customerComboBox.getSelectionModel().getSelectedIndex();

        // Default text for a real customer; the placeholder branch below overwrites it.
        connectBtn.setText("保存并连接");
        if (index == 0) {
            connectBtn.setText("连接");
            // 选择请选择，则不显示保存密码框
            rememberCodeCheckBox.setVisible(false);
            return;
        }

        if (customer == null) {
            return;
        }

        rememberCodeCheckBox.setVisible(true);

        String value = PreferenceUtils.get(BRIDGE_CODE, customer.getId());
        if (StringUtils.isNotBlank(value)) {
            // 伙伴ID固定为8个字符
            String id = value.substring(0, 8);
            partnerIdTextField.setPlainText(id);
            // 大于8，说明保存过密码
            if (value.length() > 8) {
                // 解密验证码
                String base64 = value.substring(8);
                String password = AesUtils.decryptAsString(base64);
                verificationCodeTextField.setPlainText(password);
                rememberCodeCheckBox.setSelected(true);
            } else {
                rememberCodeCheckBox.setSelected(false);
            }
        } else {
            rememberCodeCheckBox.setSelected(true);
        }
    }

    /**
     * The checks run in order: field validation, then the customer check. The bean is filled only
     * when both pass, and the connection starts only after that.
     */
    private void connectHandler() {
        boolean validateResult = ValidatorUtils.validateForm(mainPane);
        if (!validateResult) {
            return;
        }

        if (!validation()) {
            return;
        }

        // Must run before connect, because the subclass reads the customer name from connectBean.
        updateContextCustomerName();

        connectBean.setAgentId(partnerIdTextField.getPlainText());
        connectBean.setValidateCode(verificationCodeTextField.getPlainText());

        // Each press builds a new client from the fixed bridge host and port and the ID and code
        // typed just now.
        BridgeControllerClient controllerClient = new BridgeControllerClient(BridgeProperties.HOST,
            BridgeProperties.PORT, connectBean.getAgentId(), connectBean.getValidateCode());
        connectBean.setClient(controllerClient);

        // The subclass signals success by invoking this callback, so the credentials are saved
        // only after a successful connection.
        connect(new Callback<Void, Void>() {
            @Override
            public Void call(Void param) {
                accountBinding();
                return null;
            }
        });
    }

    /**
     * 在点击连接事件后进行相应的逻辑验证，例如客户是否存在
     * 
     * @return false：表示验证失败，不会执行连接操作
     */
    protected boolean validation() {
        // The placeholder yields null user data, so connecting without a customer always passes
        // this check.
        Customer customer = (Customer) customerComboBox.getSelectionModel().getSelectedItem().getUserData();
        if (customer == null) {
            return true;
        }
        // Re-reads the customer to detect one deleted since the list was loaded.
        Customer newstCustomer = customerService.selectByPrimaryKey(customer.getId());
        if (newstCustomer == null) {
            // combox中的客户被删除
            updateCustomerComboBox();
            // Explicitly selects the placeholder because updateCustomerComboBox restores the old
            // index, which could now point at a different customer.
            customerComboBox.getSelectionModel().select(0);

            new Dialog(mainPane).info("所选客户不存在，请重新选择");
            return false;
        }

        if (customer.getName().equals(newstCustomer.getName())) {
            // 刷新下combox数据
            updateCustomerComboBox();
        }

        return true;
    }

    /**
     * 连接的抽象方法，子类自行实现
     * 
     * @param callback 回调函数，内部需要调用此回调
     */
    protected abstract void connect(Callback<Void, Void> callback);

    /**
     * 连接成功后进行调用，用于保存账户信息
     * 
     */
    protected void accountBinding() {
        // With the placeholder selected, nothing is saved.
        int index = customerComboBox.getSelectionModel().getSelectedIndex();

        if (index == 0) {
            return;
        }

        Customer customer = (Customer) customerComboBox.getSelectionModel().getSelectedItem().getUserData();
        // When the box is hidden or unchecked, only the ID is stored, replacing any code saved
        // earlier. Otherwise the ID is concatenated with the Base64 ciphertext, and
        // customerChangedHandler splits that value at character 8.
        if (!rememberCodeCheckBox.isVisible() || !rememberCodeCheckBox.isSelected()) {
            PreferenceUtils.put(BRIDGE_CODE, customer.getId(), partnerIdTextField.getPlainText());
        } else {
            // 密码要加密
            String password = AesUtils.encryptAsBase64(verificationCodeTextField.getPlainText());
            PreferenceUtils.put(BRIDGE_CODE, customer.getId(),
                new StringBuilder(String.valueOf(partnerIdTextField.getPlainText())).append(password).toString());
        }

        // Reloads the list so the label shows the newly stored ID in parentheses.
        updateCustomerComboBox();
    }

    private void updateContextCustomerName() {
        int index = customerComboBox.getSelectionModel().getSelectedIndex();

        // The placeholder maps to an empty customer name.
        if (index == 0) {
            connectBean.setCustomerName("");
        } else {
            Customer customer = (Customer) customerComboBox.getSelectionModel().getSelectedItem().getUserData();
            connectBean.setCustomerName(customer.getName());
        }
    }
}
