/*
 * Holds one plugin's identity (name, id, version) and what it supports (device type, vendor,
 * device list) as JavaFX properties for UI binding, along with a radioBox selection flag. Each
 * field has a get, set and property method. The DeviceType used here comes from the inspect enums
 * package, not the entity enums package that DeviceVo uses. setSupportedDevices copies the
 * caller's list into a new observable list.
 */
package com.prirarix.pctool.basic.dto;

import com.prirarix.pctool.crt.template.plugin.domain.SupportedDevice;
import com.prirarix.pctool.crt.extension.inspect.enums.DeviceType;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

public class PluginVo {

    /**
     * Selection flag for the plugin; it is false until set, because SimpleBooleanProperty starts
     * as false.
     */
    private BooleanProperty radioBox = new SimpleBooleanProperty();
    private StringProperty name = new SimpleStringProperty();
    private StringProperty id = new SimpleStringProperty();
    private StringProperty version = new SimpleStringProperty();
    private ObjectProperty<DeviceType> supportedDeviceType = new SimpleObjectProperty<DeviceType>();
    private StringProperty supportedVendor = new SimpleStringProperty();
    /**
     * Created with no backing list, so getSupportedDevices returns null until setSupportedDevices
     * is called.
     */
    private ListProperty<SupportedDevice> supportedDevices = new SimpleListProperty<SupportedDevice>();

    public boolean isRadioBox() {
        return radioBox.get();
    }

    public BooleanProperty radioBoxProperty() {
        return this.radioBox;
    }

    public void setRadioBox(boolean radioBox) {
        this.radioBox.set(radioBox);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getId() {
        return id.get();
    }

    public StringProperty idProperty() {
        return id;
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public String getVersion() {
        return version.get();
    }

    public StringProperty versionProperty() {
        return version;
    }

    public void setVersion(String version) {
        this.version.set(version);
    }

    public DeviceType getSupportedDeviceType() {
        return supportedDeviceType.get();
    }

    public ObjectProperty<DeviceType> supportedDeviceTypeProperty() {
        return supportedDeviceType;
    }

    public void setSupportedDeviceType(DeviceType supportedDeviceType) {
        this.supportedDeviceType.set(supportedDeviceType);
    }

    public String getSupportedVendor() {
        return supportedVendor.get();
    }

    public StringProperty supportedVendorProperty() {
        return supportedVendor;
    }

    public void setSupportedVendor(String supportedVendor) {
        this.supportedVendor.set(supportedVendor);
    }

    public List<SupportedDevice> getSupportedDevices() {
        return supportedDevices.get();
    }

    public ListProperty<SupportedDevice> supportedDevicesProperty() {
        return supportedDevices;
    }

    public void setSupportedDevices(List<SupportedDevice> supportedDevices) {
        // The elements are copied into a fresh ObservableList. Adding to or removing from the
        // caller's list afterwards does not change this property, but the SupportedDevice objects
        // themselves are shared.
        this.supportedDevices.set(FXCollections.observableArrayList(supportedDevices));
    }

}
