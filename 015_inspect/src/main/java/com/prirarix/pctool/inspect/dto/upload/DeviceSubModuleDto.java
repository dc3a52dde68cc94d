/*
 * Holds the version and serial details of one device sub-module as a plain mutable bean. LogResult
 * keeps a list of these, writes them into its XML file and reads them back through JAXB. No field
 * is checked or derived, and all start as null.
 */
package com.prirarix.pctool.inspect.dto.upload;

public class DeviceSubModuleDto {


    private String subModuleName;
    private String subModuleHardwareVersion;
    private String subModuleBootVersion;
    private String subModuleSoftwareVersion;
    /**
     * Renaming a field or its accessors may change the element names in XML written by
     * LogResult.toXmlFile. Files written before such a change would then no longer fill that value
     * when read back.
     */
    private String subModuleSoftwareSerail;
    private String subModuleSerial;

    public String getSubModuleSerial() {
        return subModuleSerial;
    }

    public void setSubModuleSerial(String subModuleSerial) {
        this.subModuleSerial = subModuleSerial;
    }

    public String getSubModuleName() {
        return subModuleName;
    }

    public void setSubModuleName(String subModuleName) {
        this.subModuleName = subModuleName;
    }

    public String getSubModuleHardwareVersion() {
        return subModuleHardwareVersion;
    }

    public void setSubModuleHardwareVersion(String subModuleHardwareVersion) {
        this.subModuleHardwareVersion = subModuleHardwareVersion;
    }

    public String getSubModuleBootVersion() {
        return subModuleBootVersion;
    }

    public void setSubModuleBootVersion(String subModuleBootVersion) {
        this.subModuleBootVersion = subModuleBootVersion;
    }

    public String getSubModuleSoftwareVersion() {
        return subModuleSoftwareVersion;
    }

    public void setSubModuleSoftwareVersion(String subModuleSoftwareVersion) {
        this.subModuleSoftwareVersion = subModuleSoftwareVersion;
    }

    public String getSubModuleSoftwareSerail() {
        return subModuleSoftwareSerail;
    }

    public void setSubModuleSoftwareSerail(String subModuleSoftwareSerail) {
        this.subModuleSoftwareSerail = subModuleSoftwareSerail;
    }
}
