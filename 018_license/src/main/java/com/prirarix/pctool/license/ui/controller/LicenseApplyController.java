/*
 * Drives the licence application form: init attaches validators to the inputs, wires focus-loss
 * and selection listeners, and fills the province list from ProvinceService. Choosing a province
 * loads its cities, and choosing a city loads its counties. Each of these steps first clears the
 * lists below it, so the three combos stay a consistent chain. Callers run validateForm to check
 * the fields, which stops at the first failure with a dialog. They call getLicenseApplyDto to read
 * the inputs into a DTO, with the address joined and an ESN and the current date attached.
 */
package com.prirarix.pctool.license.ui.controller;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.RegexValidator;
import com.jfoenix.validation.RequiredFieldValidator;
import com.jfoenix.validation.base.ValidatorBase;
import com.prirarix.pctool.basic.service.ProvinceService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.license.service.LicenseApplyService;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class LicenseApplyController extends BaseFxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseApplyController.class);

    @FXML
    private StackPane mainPane;

    @FXML
    private JFXComboBox<String> provinceCombo;
    @FXML
    private JFXComboBox<String> cityCombo;
    @FXML
    private JFXComboBox<String> countryCombo;
    @FXML
    private JFXTextField applyPersonInput;
    @FXML
    private JFXTextField applyPhoneInput;
    @FXML
    private JFXTextField receiveLicenseEmailInput;
    @FXML
    private JFXTextField customerNameInput;
    @FXML
    private JFXTextField customerContactPersonInput;
    @FXML
    private JFXTextField customerContactPhoneInput;
    @FXML
    private JFXTextArea addressTextArea;

    @Inject
    private ProvinceService provinceService;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private LicenseApplyService licenseApplyService;

    /**
     * Validators are attached before any listener can call validate(), so a field that loses focus
     * is checked against its full rule set.
     */
    public void init(URL location, ResourceBundle resources) {
        initValidate();
        initListener();
        loadProvinceData();
    }

    /**
     * Each field gets a RequiredFieldValidator. The two phone fields and the email also get a
     * RegexValidator added after it, so an empty value reports the required message rather than
     * the format message.
     */
    private void initValidate() {
        //申请人姓名
        RequiredFieldValidator applyPersonValidator = new RequiredFieldValidator();
        applyPersonValidator.setMessage("申请人姓名不能为空");
        applyPersonInput.getValidators().add(applyPersonValidator);

        //申请人电话
        RequiredFieldValidator applyPhoneValidator = new RequiredFieldValidator();
        RegexValidator applyPhoneValidator2 = new RegexValidator("申请人电话格式错误");
        // Accepts a mobile number, 1 followed by exactly ten digits (13812345678), or a landline:
        // 0, two or three area digits, an optional hyphen and seven or eight digits (010-12345678
        // or 075512345678).
        applyPhoneValidator2.setRegexPattern("^1\\d{10}$|^0\\d{2,3}-?\\d{7,8}$");
        applyPhoneValidator.setMessage("申请人电话不能为空");
        applyPhoneInput.getValidators().add(applyPhoneValidator);
        applyPhoneInput.getValidators().add(applyPhoneValidator2);

        //申请人邮箱
        RequiredFieldValidator receiveLicenseEmailValidator = new RequiredFieldValidator();
        receiveLicenseEmailValidator.setMessage("申请人邮箱不能为空");
        RegexValidator receiveLicenseEmailValidator2 = new RegexValidator("申请人邮箱格式错误");
        receiveLicenseEmailValidator2.setRegexPattern("^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$");
        receiveLicenseEmailInput.getValidators().add(receiveLicenseEmailValidator);
        receiveLicenseEmailInput.getValidators().add(receiveLicenseEmailValidator2);

        //客户姓名
        RequiredFieldValidator customerNameValidator = new RequiredFieldValidator();
        customerNameValidator.setMessage("客户姓名不能为空");
        customerNameInput.getValidators().add(customerNameValidator);
        //客户联系人
        RequiredFieldValidator customerContactPersonValidator = new RequiredFieldValidator();
        customerContactPersonValidator.setMessage("客户联系人不能为空");
        customerContactPersonInput.getValidators().add(customerContactPersonValidator);

        //联系人电话
        RequiredFieldValidator customerContactPhoneValidator = new RequiredFieldValidator();
        RegexValidator customerContactPhoneValidator2 = new RegexValidator("客户联系人电话格式错误");
        // Same pattern as the applicant's phone, so both phone fields accept the same mobile and
        // landline forms.
        customerContactPhoneValidator2.setRegexPattern("^1\\d{10}$|^0\\d{2,3}-?\\d{7,8}$");
        customerContactPhoneValidator.setMessage("客户联系人电话格式错误");
        customerContactPhoneInput.getValidators().add(customerContactPhoneValidator);
        customerContactPhoneInput.getValidators().add(customerContactPhoneValidator2);

        //省份
        RequiredFieldValidator provinceValidator = new RequiredFieldValidator();
        provinceValidator.setMessage("省份能为空");
        // The three address combos need only a selection, since their contents come from the
        // cascade set up in initListener.
        provinceCombo.getValidators().add(provinceValidator);

        //市区
        RequiredFieldValidator cityValidator = new RequiredFieldValidator();
        cityValidator.setMessage("市区不能为空");
        cityCombo.getValidators().add(cityValidator);

        //县区
        RequiredFieldValidator countryValidator = new RequiredFieldValidator();
        countryValidator.setMessage("市区不能为空");
        countryCombo.getValidators().add(countryValidator);
    }

    private void initListener() {
        // Selecting a province clears both lower lists before loading its cities, so a county from
        // the previous province cannot stay selectable. A blank selection leaves both lists empty.
        provinceCombo.setOnAction((event) -> {
            JFXComboBox<String> provCombo = (JFXComboBox) event.getTarget();
            String province = provCombo.getSelectionModel().getSelectedItem();
            cityCombo.getItems().clear();
            countryCombo.getItems().clear();
            if (StringUtils.isNotBlank(province)) {
                loadCityData(province);
            }
        });

        cityCombo.setOnAction((event) -> {
            // County lookup needs both names, so the province is read from provinceCombo. The
            // local cityCombo is the event target and hides the field of the same name inside this
            // handler.
            JFXComboBox<String> cityCombo = (JFXComboBox) event.getTarget();
            String cityName = cityCombo.getSelectionModel().getSelectedItem();
            String province = provinceCombo.getSelectionModel().getSelectedItem();
            countryCombo.getItems().clear();

            if (StringUtils.isNotBlank(cityName)) {
                loadCountryData(province, cityName);
            }
        });


        // Each focus listener validates when focus is lost (newValue false), so errors appear as
        // the user leaves a field rather than only on submit.
        applyPersonInput.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                applyPersonInput.validate();
            }

        });

        applyPhoneInput.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                applyPhoneInput.validate();
            }

        });

        receiveLicenseEmailInput.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                receiveLicenseEmailInput.validate();
            }

        });

        customerNameInput.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                customerNameInput.validate();
            }

        });

        customerContactPersonInput.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                customerContactPersonInput.validate();
            }

        });

        customerContactPhoneInput.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                customerContactPhoneInput.validate();
            }

        });

        receiveLicenseEmailInput.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                receiveLicenseEmailInput.validate();
            }

        });

        provinceCombo.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                provinceCombo.validate();
            }
        });

        cityCombo.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                cityCombo.validate();
            }

        });

        countryCombo.focusedProperty().addListener((observable,oldValue,newValue) -> {
            if(!newValue) {
                countryCombo.validate();
            }
        });


    }

    /**
     * Appends rather than replaces, so calling this again after init would list the provinces
     * twice.
     */
    public void loadProvinceData() {
        ObservableList<String> provinceList = provinceService.getProvinceData();
        provinceCombo.getItems().addAll(provinceList);
    }

    /**
     * Checks every node styled .jfx-text-field, then every .jfx-combo-box, inside mainPane. The
     * casts assume those style classes sit only on JFXTextField and JFXComboBox nodes. The first
     * failing control ends the check: its active validator's message is shown and false is
     * returned, so the user sees one error at a time.
     */
    public boolean validateForm() {
        Set<Node> inputList = mainPane.lookupAll(".jfx-text-field");

        for (Node node : inputList) {
            JFXTextField jfxTextField = (JFXTextField) node;
            if(!jfxTextField.validate()) {
                ValidatorBase validator = jfxTextField.getActiveValidator();
                if (validator != null) {
                    DialogUtils.info(validator.getMessage());
                }
                return false;
            }
        }
        Set<Node> comboList = mainPane.lookupAll(".jfx-combo-box");
        for (Node node : comboList) {
            JFXComboBox<?> combobox = (JFXComboBox<?>) node;
            if(!combobox.validate()) {
                ValidatorBase validator = combobox.getActiveValidator();
                if (validator != null) {
                    DialogUtils.info(validator.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only after the province handler has cleared cityCombo, so addAll leaves just this
     * province's cities.
     */
    private void loadCityData(String provinceName) {
        ObservableList<String> cityList = provinceService.getCityData(provinceName);
        cityCombo.getItems().addAll(cityList);
    }

    /**
     * Runs only after the city handler has cleared countryCombo, so the list holds only counties
     * of this province and city.
     */
    private void loadCountryData(String provinceName, String cityName) {
        ObservableList<String> countryList = provinceService.getCountryData(provinceName, cityName);
        countryCombo.getItems().addAll(countryList);
    }


    /**
     * Copies the text inputs, then joins province, city, county and the free-text address with
     * slashes, as in A/B/C/No. 1 Road. An unselected combo is formatted by MessageFormat as the
     * text null. Nothing here checks the values, so validateForm is what guards their content.
     */
    public LicenseApplyDto getLicenseApplyDto() {
        LicenseApplyDto licenseApplyDto = new LicenseApplyDto();
        licenseApplyDto.setApplyPerson(applyPersonInput.getText());
        licenseApplyDto.setApplyPhone(applyPhoneInput.getText());
        licenseApplyDto.setReceiveLicenseEmail(receiveLicenseEmailInput.getText());
        licenseApplyDto.setCustomerName(customerNameInput.getText());
        licenseApplyDto.setCustomerContactPerson(customerContactPersonInput.getText());
        licenseApplyDto.setCustomerContactPhone(customerContactPhoneInput.getText());

        //地址信息拼装
        licenseApplyDto.setCustomerAddress(MessageFormat.format("{0}/{1}/{2}/{3}", provinceCombo.getSelectionModel().getSelectedItem()
                ,cityCombo.getSelectionModel().getSelectedItem(), countryCombo.getSelectionModel().getSelectedItem(), addressTextArea.getText()));

        // The ESN comes from LicenseApplyService rather than the form, and the apply date is the
        // moment the DTO is built.
        String esn = licenseApplyService.getEsnNumber();
        licenseApplyDto.setEsn(esn);
        licenseApplyDto.setApplyDate(new Date());
        return licenseApplyDto;
    }
}
