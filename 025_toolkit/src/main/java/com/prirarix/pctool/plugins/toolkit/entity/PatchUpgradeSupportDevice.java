/*
 * Maps one row of the PATCH_UPGRADE_SUPPORT_DEVICE table through BeetlSQL. The row records a
 * device model, the software version it runs and a patch version, plus who created and last
 * modified it and when. Plain getters and setters hold the values. equals, hashCode and toString
 * all read the same seven declared fields through the getters, so a new field has to be added to
 * all three to keep them consistent.
 */
package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import org.beetl.sql.core.annotatoin.Table;

/**
 * The annotation ties the class to its table. equals and hashCode below compare only the fields
 * declared in this class, not anything inherited from BaseEntity.
 */
@Table(name = "PATCH_UPGRADE_SUPPORT_DEVICE")
public class PatchUpgradeSupportDevice extends BaseEntity {
    /**
     * 设备型号
     */
    private String deviceModel;

    /**
     * 设备软件版本
     */
    private String deviceSoftwareVersion;

    /**
     * 补丁版本
     */
    private String patchVersion;

    private String createBy;

    /**
     * Both timestamps default to the moment the object is built, so an object that never has them
     * set still holds non-null dates. Setting one to null is allowed, and equals and hashCode
     * handle null.
     */
    private Date createDate = new Date();

    private String modifyBy;

    private Date modifyDate = new Date();

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDeviceSoftwareVersion() {
        return this.deviceSoftwareVersion;
    }

    public String getPatchVersion() {
        return this.patchVersion;
    }

    public String getCreateBy() {
        return this.createBy;
    }

    /**
     * Returns the stored Date itself, so calling setTime on the result changes this entity and its
     * hashCode.
     */
    public Date getCreateDate() {
        return this.createDate;
    }

    public String getModifyBy() {
        return this.modifyBy;
    }

    public Date getModifyDate() {
        return this.modifyDate;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
        this.deviceSoftwareVersion = deviceSoftwareVersion;
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setModifyBy(String modifyBy) {
        this.modifyBy = modifyBy;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PatchUpgradeSupportDevice)) return false;
        PatchUpgradeSupportDevice other = (PatchUpgradeSupportDevice) o;
        // The other side's canEqual is asked as well, so a subclass that overrides canEqual can
        // refuse equality in both directions and equals stays symmetric.
        if (!other.canEqual(this)) return false;
        // Each field pair matches when both values are null or equals agrees. The first mismatch
        // returns false.
        Object this$deviceModel = this.getDeviceModel(), other$deviceModel = other.getDeviceModel();
        if (this$deviceModel == null ? other$deviceModel != null : !this$deviceModel.equals(other$deviceModel))
            return false;
        Object this$deviceSoftwareVersion = this.getDeviceSoftwareVersion(), other$deviceSoftwareVersion = other.getDeviceSoftwareVersion();
        if (this$deviceSoftwareVersion == null ? other$deviceSoftwareVersion != null : !this$deviceSoftwareVersion.equals(other$deviceSoftwareVersion))
            return false;
        Object this$patchVersion = this.getPatchVersion(), other$patchVersion = other.getPatchVersion();
        if (this$patchVersion == null ? other$patchVersion != null : !this$patchVersion.equals(other$patchVersion))
            return false;
        Object this$createBy = this.getCreateBy(), other$createBy = other.getCreateBy();
        if (this$createBy == null ? other$createBy != null : !this$createBy.equals(other$createBy)) return false;
        // Both dates default to construction time, so two objects with identical strings usually
        // differ here unless both dates are set to equal values.
        Object this$createDate = this.getCreateDate(), other$createDate = other.getCreateDate();
        if (this$createDate == null ? other$createDate != null : !this$createDate.equals(other$createDate))
            return false;
        Object this$modifyBy = this.getModifyBy(), other$modifyBy = other.getModifyBy();
        if (this$modifyBy == null ? other$modifyBy != null : !this$modifyBy.equals(other$modifyBy)) return false;
        Object this$modifyDate = this.getModifyDate(), other$modifyDate = other.getModifyDate();
        if (this$modifyDate == null ? other$modifyDate != null : !this$modifyDate.equals(other$modifyDate))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof PatchUpgradeSupportDevice;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies by 59 and adds the field's hash, or 43 for
        // null. With all fields null, the first two steps give 1*59+43=102 and 102*59+43=6061. int
        // overflow wraps around, which only changes the value.
        final int PRIME = 59;
        int result = 1;
        Object $deviceModel = this.getDeviceModel();
        result = result * PRIME + ($deviceModel == null ? 43 : $deviceModel.hashCode());
        Object $deviceSoftwareVersion = this.getDeviceSoftwareVersion();
        result = result * PRIME + ($deviceSoftwareVersion == null ? 43 : $deviceSoftwareVersion.hashCode());
        Object $patchVersion = this.getPatchVersion();
        result = result * PRIME + ($patchVersion == null ? 43 : $patchVersion.hashCode());
        Object $createBy = this.getCreateBy();
        result = result * PRIME + ($createBy == null ? 43 : $createBy.hashCode());
        Object $createDate = this.getCreateDate();
        result = result * PRIME + ($createDate == null ? 43 : $createDate.hashCode());
        Object $modifyBy = this.getModifyBy();
        result = result * PRIME + ($modifyBy == null ? 43 : $modifyBy.hashCode());
        Object $modifyDate = this.getModifyDate();
        result = result * PRIME + ($modifyDate == null ? 43 : $modifyDate.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as "null" and dates in Date.toString form.
        return "PatchUpgradeSupportDevice(deviceModel=" + this.getDeviceModel() + ", deviceSoftwareVersion=" + this.getDeviceSoftwareVersion() + ", patchVersion=" + this.getPatchVersion() + ", createBy=" + this.getCreateBy() + ", createDate=" + this.getCreateDate() + ", modifyBy=" + this.getModifyBy() + ", modifyDate=" + this.getModifyDate() + ")";
    }
}
