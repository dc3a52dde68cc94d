/*
 * Backs the customer form. It loads the choice lists, links province, city and county choices, and
 * validates each field when it loses focus. setCustomerVo picks the view object, either loaded by
 * id or newly created, and binds every control to it in both directions. Callers then use
 * validateForm and read the edited values through getCustomerVo. init must have run before
 * setCustomerVo, because the lists and listeners are set up there.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.base.ValidatorBase;
import com.prirarix.pctool.basic.dto.CustomerVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.enums.ContactPersonRole;
import com.prirarix.pctool.basic.entity.enums.CustomerType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.ProvinceService;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;

import java.net.URL;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerController  extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerController.class);

    @FXML
    private JFXTextField nameInput;

    @FXML
    private JFXTextField contactNameInput;

    @FXML
    private JFXTextField contactTelInput;

    @FXML
    private JFXComboBox<String> custTypeCombo;

    @FXML
    private JFXComboBox<String> roleCombo;

    @FXML
    private JFXComboBox<String> provinceCombo;

    @FXML
    private JFXComboBox<String> cityCombo;

    @FXML
    private JFXComboBox<String> countryCombo;

    @FXML
    private JFXTextArea addressTextArea;

    @FXML
    private StackPane customerInfoPane;

    /**
     * An empty object until setCustomerVo replaces it. Controls are bound to whichever object was
     * current when dataBinding ran, so edits land in the object getCustomerVo returns.
     */
    private CustomerVo customerVo = new CustomerVo();

    @Inject
    private ProvinceService provinceService;

    @Inject
    private CustomerService customerService;

    public CustomerVo getCustomerVo() {
        return customerVo;
    }

    /**
     * A null, empty or whitespace-only id gives a fresh object for a new customer. Any other id is
     * looked up and converted. Either way the controls are then bound.
     */
    public void setCustomerVo(String customerId) {
        if (StringUtils.isNotBlank(customerId)) {
            Customer customer = customerService.selectByPrimaryKey(customerId);
            this.customerVo = VoUtils.toCustomerVo(customer);
        } else {
            this.customerVo = new CustomerVo();
        }
        dataBinding();
    }

    @Override
    public void init(URL paramUrl, ResourceBundle paramResourceBundle) {
        // The order matters: the lists are filled before the listeners are attached.
        hideCombo();
        initData();
        initListener();
    }

    /**
     * setManaged(false) removes the role and type combos from layout so they take no space. They
     * are still filled and bound to the object.
     */
    private void hideCombo() {
        roleCombo.setVisible(false);
        roleCombo.setManaged(false);
        custTypeCombo.setVisible(false);
        custTypeCombo.setManaged(false);
    }

    public void initData() {
        // A failure while loading is logged and reported in a dialog, but init still goes on to
        // attach the listeners.
        try {
            loadComboData();
        } catch (Exception e) {
            LOGGER.error("数据加载错误", e);
            DialogUtils.error("数据加载错误");
        }
    }

    /**
     * Items are appended, not replaced, so calling this again duplicates the entries. Role and
     * type lists hold each enum constant's display text in declaration order.
     */
    public void loadComboData() {
        loadProvinceData();
        ObservableList<String> roleList = FXCollections.observableArrayList();
        ObservableList<String> typeList = FXCollections.observableArrayList();
        ContactPersonRole[] cpr = ContactPersonRole.values();
        for (int i = 0; i < cpr.length; i++) {
            roleList.add(cpr[i].getText());
        }
        CustomerType[] cts = CustomerType.values();
        for (int i = 0; i < cts.length; i++) {
            typeList.add(cts[i].getText());
        }
        custTypeCombo.getItems().addAll(typeList);
        roleCombo.getItems().addAll(roleList);
    }

    private void initListener() {
        // Changing the province empties both the city and county lists first, so entries from the
        // previous province never linger. A blank or cleared selection leaves both empty.
        provinceCombo.setOnAction(event -> {
            @SuppressWarnings("unchecked")
            JFXComboBox<String> provCombo = (JFXComboBox<String>) event.getTarget();
            String province = provCombo.getSelectionModel().getSelectedItem();
            cityCombo.getItems().clear();
            countryCombo.getItems().clear();
            if (StringUtils.isNotBlank(province)) {
                loadCityData(province);
            }
        });
        // The local cityCombo is the event target, the same control as the field. Counties are
        // looked up by the pair of the current province selection and the chosen city.
        cityCombo.setOnAction(event -> {
            @SuppressWarnings("unchecked")
            JFXComboBox<String> cityCombo = (JFXComboBox<String>) event.getTarget();
            String cityName = cityCombo.getSelectionModel().getSelectedItem();
            String province = provinceCombo.getSelectionModel().getSelectedItem();
            countryCombo.getItems().clear();
            if (StringUtils.isNotBlank(cityName)) {
                loadCountryData(province, cityName);
            }
        });

        initValidatorListener();
    }

    /**
     * 初始化各种验证监听
     */
    private void initValidatorListener() {
        // Each input runs its own validators when focus leaves it (newValue false), not on every
        // keystroke.
        nameInput.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                nameInput.validate();
            }
        });
        contactNameInput.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                contactNameInput.validate();
            }
        });
        contactTelInput.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                contactTelInput.validate();
            }
        });
        provinceCombo.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                provinceCombo.validate();
            }
        });
        cityCombo.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                cityCombo.validate();
            }
        });
        countryCombo.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                countryCombo.validate();
            }
        });
    }

    /**
     * 验证所有的输入项
     * @return 是否合法
     */
    public boolean validateForm() {

        // lookupAll matches by style class anywhere under customerInfoPane, including hidden
        // controls. The cast assumes every match is a JFXTextField.
        Set<Node> inputList = customerInfoPane.lookupAll(".jfx-text-field");
        for (Iterator<Node> iterator = inputList.iterator(); iterator.hasNext();) {
            JFXTextField jfxTextField = (JFXTextField) iterator.next();
            // Checking stops at the first invalid control. Its active validator's message, if any,
            // is shown, and the method returns false.
            if (!jfxTextField.validate()) {
                ValidatorBase validator = jfxTextField.getActiveValidator();
                if (validator != null) {
                    DialogUtils.info(validator.getMessage());
                }
                return false;
            }
        }
        // Combos are checked only after every text field has passed.
        Set<Node> comboList = customerInfoPane.lookupAll(".jfx-combo-box");
        for (Iterator<Node> iterator =  comboList.iterator(); iterator.hasNext();) {

            JFXComboBox<?> combobox = (JFXComboBox<?>) iterator.next();
            if (!combobox.validate()) {
                ValidatorBase validator = combobox.getActiveValidator();
                if (validator != null) {
                    DialogUtils.info(validator.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    private void dataBinding() {
        // bindBidirectional first copies the object's value into the control, so a loaded
        // customer's data appears in the form. After that, changes flow both ways.
        nameInput.textProperty().bindBidirectional(customerVo.nameProperty());
        contactNameInput.textProperty().bindBidirectional(customerVo.contactPersonProperty());
        contactTelInput.textProperty().bindBidirectional(customerVo.contactPersonPhoneProperty());
        addressTextArea.textProperty().bindBidirectional(customerVo.addressProperty());
        provinceCombo.valueProperty().bindBidirectional(customerVo.provinceNameProperty());
        cityCombo.valueProperty().bindBidirectional(customerVo.cityNameProperty());
        countryCombo.valueProperty().bindBidirectional(customerVo.countryNameProperty());
        roleCombo.valueProperty().bindBidirectional(customerVo.contactPersonRoleNameProperty());
        custTypeCombo.valueProperty().bindBidirectional(customerVo.typeNameProperty());
    }

    /**
     * 加载省数据
     */
    public void loadProvinceData() {
        // Appends the province names from the service. Cities and counties are loaded later by the
        // selection listeners.
        ObservableList<String> provinceList = provinceService.getProvinceData();
        provinceCombo.getItems().addAll(provinceList);
    }


    /**
     * 加载城市数据
     */
    public void loadCityData(String provinceName) {
        ObservableList<String> cityList = provinceService.getCityData(provinceName);
        cityCombo.getItems().addAll(cityList);
    }

    /**
     * 加载区县数据
     */
    public void loadCountryData(String provinceName, String cityName) {
        // The province may be null if none is selected. What that returns depends on the service.
        ObservableList<String> countryList = provinceService.getCountryData(provinceName, cityName);
        countryCombo.getItems().addAll(countryList);
    }
}
