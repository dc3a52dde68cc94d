/*
 * Describes one inspected device: identity and version strings, patch status and download details,
 * its slot list, and links to a master device and slave devices. The master and slaves fields hold
 * further DeviceInfo objects, so devices form a graph callers can walk in either direction, and
 * nothing here keeps those two links consistent with each other. Every method reads or writes one
 * field, with no validation or copying. When Gson is built with
 * excludeFieldsWithoutExposeAnnotation, charset can be read from JSON but is not written, and
 * fields without @Expose are left out entirely; otherwise that annotation has no effect.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;

/**
 * 设备信息
 */
public class DeviceInfo {
    /**
     * 设备名称
     */
    protected String name;
    /**
     * 设备型号
     */
    protected String model;
    /**
     * 设备IP
     */
    protected String ip;
    /**
     * 硬件版本
     */
    protected String hardwareVersion;
    /**
     * 软件版本
     */
    protected String softwareVersion;
    /**
     * 序列号
     */
    protected String serialNumber;
    /**
     * 运行时间
     */
    protected String upTime;
    /**
     * 启动时间
     */
    protected String startTime;
    /**
     * 设备分类
     */
    protected Integer type;
    /**
     * 厂商ID
     */
    protected String vendorId;
    /**
     * 推荐补丁版本
     */
    protected String patchVersion;
    /**
     * 状态最近更新时间
     */
    private Date stateRefreshTime;

    /**
     * 设备补丁状态
     */
    private String patchVersionState;

    /**
     * 待下载的补丁版本文件名
     */
    private String patchFileName;

    /**
     * 下载补丁包使用的传输协议
     */
    private String transmissionProtocol;

    /**
     * 待下载的补丁版本文件的 md5 值
     */
    private String patchFileMd5;

    /**
     * 补丁状态检测模板的ID
     */
    protected String templateId;
    /**
     * 设备的语言字符集
     */
    @Expose(serialize = false)
    protected String charset;

    /**
     * 插槽信息
     */
    protected List<Slot> slots;
    /**
     * 主设备
     */
    protected DeviceInfo master;
    /**
     * 从设备
     */
    protected List<DeviceInfo> slaves;

    public void setName(String name) {
        this.name = name;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * upTime and startTime are kept as free-form strings; nothing here parses them or checks that
     * they agree.
     */
    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Boxed Integer, so it is null until set and no range is enforced.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    /**
     * java.util.Date is mutable and stored by reference, so a caller that later changes the Date
     * it passed also changes this device's refresh time.
     */
    public void setStateRefreshTime(Date stateRefreshTime) {
        this.stateRefreshTime = stateRefreshTime;
    }

    public void setPatchVersionState(String patchVersionState) {
        this.patchVersionState = patchVersionState;
    }

    public void setPatchFileName(String patchFileName) {
        this.patchFileName = patchFileName;
    }

    public void setTransmissionProtocol(String transmissionProtocol) {
        this.transmissionProtocol = transmissionProtocol;
    }

    /**
     * Taken as given with no length or hex-format check; comparing it against a downloaded file is
     * left to the caller.
     */
    public void setPatchFileMd5(String patchFileMd5) {
        this.patchFileMd5 = patchFileMd5;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Without a setter call charset stays null, so code decoding device output through it needs a
     * fallback.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Stores the caller's list itself; adding slots to that list later shows up here.
     */
    public void setSlots(List<Slot> slots) {
        this.slots = slots;
    }

    /**
     * The master reference is not checked against slaves, so a device can be its own master or
     * appear in another device's slaves without this link pointing back.
     */
    public void setMaster(DeviceInfo master) {
        this.master = master;
    }

    /**
     * Slaves are full DeviceInfo objects that can carry their own slots, master and slaves, so
     * recursion over this field needs its own guard against cycles.
     */
    public void setSlaves(List<DeviceInfo> slaves) {
        this.slaves = slaves;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getIp() {
        return ip;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUpTime() {
        return upTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public Integer getType() {
        return type;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    /**
     * Returns the stored Date itself, so callers that modify it change this device's state.
     */
    public Date getStateRefreshTime() {
        return stateRefreshTime;
    }

    public String getPatchVersionState() {
        return patchVersionState;
    }

    public String getPatchFileName() {
        return patchFileName;
    }

    public String getTransmissionProtocol() {
        return transmissionProtocol;
    }

    public String getPatchFileMd5() {
        return patchFileMd5;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getCharset() {
        return charset;
    }

    public List<Slot> getSlots() {
        return slots;
    }

    public DeviceInfo getMaster() {
        return master;
    }

    public List<DeviceInfo> getSlaves() {
        return slaves;
    }

    /**
     * One hardware slot's location, name, serial number, versions and status mark, all as strings;
     * the location is not parsed as a number.
     */
    public static class Slot {
        /**
         * 槽位号
         */
        protected String location;
        /**
         * 槽位名
         */
        protected String name;
        /**
         * 序列号
         */
        protected String serialNumber;
        /**
         * 硬件版本
         */
        protected String hardwareVersion;
        /**
         * 软件版本
         */
        protected String softwareVersion;
        /**
         * 槽位状态
         */
        protected String mark;

        public String getLocation() {
            return location;
        }

        public String getName() {
            return name;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getHardwareVersion() {
            return hardwareVersion;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        /**
         * The status mark is returned exactly as stored, with no mapping to fixed states.
         */
        public String getMark() {
            return mark;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public void setHardwareVersion(String hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
        }

        public void setSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
        }

        public void setMark(String mark) {
            this.mark = mark;
        }
    }
}
