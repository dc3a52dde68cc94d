/*
 * Extends DeviceInfo with patch and refresh details: a patch version and its state, the patch file
 * name and its MD5, a transmission protocol and the time the state was last refreshed. Each field
 * has a plain getter and setter with no checks, so all start as null.
 */
package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;

import java.util.Date;

/**
 * Inherited DeviceInfo members are not overridden; only the six fields below are added, and none
 * of them writes to the parent's state.
 */
public class DeviceInfoExt extends DeviceInfo {
    /**
     * 版本补丁
     */
    private String patchVersion;

    /**
     * 状态刷新时间
     */
    private Date stateRefreshTime;

    /**
     * 补丁状态
     */
    private String patchVersionState;

    /**
     * 补丁（文件名）
     */
    private String patchFileName;

    /**
     * 传输协议
     */
    private String transmissionProtocol;

    /**
     * 补丁文件MD5
     */
    private String patchFileMd5;

    public String getPatchVersion() {
        return patchVersion;
    }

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

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }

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
     * The MD5 string is stored as given, with no length or hex-format check.
     */
    public void setPatchFileMd5(String patchFileMd5) {
        this.patchFileMd5 = patchFileMd5;
    }
}
