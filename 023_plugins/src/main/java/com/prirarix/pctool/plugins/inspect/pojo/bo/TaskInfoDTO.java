/*
 * Carries the state of one inspection task on top of BaseTaskInfo: its bundle, task result id,
 * template reference, customer, device and upload flag. It also moves device details between three
 * shapes: DeviceInfo, DeviceDTO and the TaskResult row. The copyDeviceFrom overloads fill this
 * object's deviceInfo, while copyDeviceTo and copyDeviceToSelective push it outward, and the
 * selective forms skip null source fields. The DeviceDTO and TaskResult overloads and
 * setDeviceProps edit an existing deviceInfo in place, so fields they do not set survive from
 * earlier calls.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

import java.util.Optional;
import java.util.function.Consumer;

public class TaskInfoDTO extends BaseTaskInfo {

    protected TaskBundle taskBundle;

    /**
     * task 表id（taskResult表id）
     */
    protected String taskResultId;

    /**
     * 模板
     */
    protected String templateId;

    /**
     * 模板版本
     */
    protected Integer templateVersion;

    /**
     * 模板
     */
    protected TemplateEntry template;

    /**
     * 是否客户化模板
     */
    protected boolean isCustomizedTemplate = false;

    /**
     * 客户ID
     */
    protected String customerId;

    /**
     * 设备主键ID（device表ID）
     */
    protected String deviceId;

    /**
     * 设备信息(DEVICE 表)
     */
    protected DeviceInfo deviceInfo;

    /**
     * 是否已上传到服务端 0：否，1：是
     */
    protected Integer isUpload = 0;

    /**
     * 原始日志路径
     */
    protected String sourceLogPath;

    private String createdBy;

    private Long createdDate;

    private String modifiedBy;

    private Long modifiedDate;

    /**
     * Stores a new DeviceInfo filled with the given one's properties rather than the argument
     * itself, so later setDeviceProps or copyDeviceFrom calls edit this copy and not the caller's
     * object; any previous deviceInfo is discarded.
     */
    public void copyDeviceFrom(DeviceInfo deviceInfo) {
        DeviceInfo newDeviceInfo = new DeviceInfo();
        BeanUtil.copyProperties(deviceInfo, newDeviceInfo);
        this.deviceInfo = newDeviceInfo;
    }

    /**
     * Works like copyDeviceFrom(DeviceInfo), except that properties that are null on the source
     * are skipped and keep whatever a new DeviceInfo holds; the earlier deviceInfo is discarded
     * either way.
     */
    public void copyDeviceFormSelective(DeviceInfo deviceInfo) {
        DeviceInfo newDeviceInfo = new DeviceInfo();
        CopyOptions copyOptions = new CopyOptions();
        copyOptions.setIgnoreNullValue(true);
        BeanUtil.copyProperties(deviceInfo, newDeviceInfo, copyOptions);
        this.deviceInfo = newDeviceInfo;
    }

    /**
     * Merges into the caller's object in place: each non-null property of this deviceInfo
     * overwrites the target's, null ones leave the target untouched, and nothing happens when this
     * task has no deviceInfo.
     */
    public void copyDeviceToSelective(DeviceInfo deviceInfo) {
        if (this.deviceInfo != null) {
            CopyOptions copyOptions = new CopyOptions();
            copyOptions.setIgnoreNullValue(true);
            BeanUtil.copyProperties(this.deviceInfo, deviceInfo, copyOptions);
        }
    }

    /**
     * Merges field by field into the result row: each of the eleven columns takes the device value
     * when it is non-null and otherwise keeps what the row already holds, so a device whose ip is
     * null leaves the row's deviceIp as it was. The stored type is mapped to a DeviceType through
     * DeviceType.get, slots are written as JSON text, and deviceId is not touched.
     */
    public void copyDeviceToSelective(TaskResult taskResult) {
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo != null) {
            //setProps
            taskResult.setDeviceName(ObjectUtil.defaultIfNull(deviceInfo.getName(), taskResult.getDeviceName()));
            taskResult.setDeviceModel(ObjectUtil.defaultIfNull(deviceInfo.getModel(), taskResult.getDeviceModel()));
            taskResult.setDeviceType(ObjectUtil.defaultIfNull(DeviceType.get(deviceInfo.getType()), taskResult.getDeviceType()));
            taskResult.setDeviceIp(ObjectUtil.defaultIfNull(deviceInfo.getIp(), taskResult.getDeviceIp()));
            taskResult.setSerialNumber(ObjectUtil.defaultIfNull(deviceInfo.getSerialNumber(), taskResult.getSerialNumber()));
            taskResult.setHardwareVersion(ObjectUtil.defaultIfNull(deviceInfo.getHardwareVersion(), taskResult.getHardwareVersion()));
            taskResult.setSoftwareVersion(ObjectUtil.defaultIfNull(deviceInfo.getSoftwareVersion(), taskResult.getSoftwareVersion()));
            taskResult.setPatchVersion(ObjectUtil.defaultIfNull(deviceInfo.getPatchVersion(), taskResult.getPatchVersion()));
            taskResult.setStartTime(ObjectUtil.defaultIfNull(deviceInfo.getStartTime(), taskResult.getStartTime()));
            taskResult.setUpTime(ObjectUtil.defaultIfNull(deviceInfo.getUpTime(), taskResult.getUpTime()));
            taskResult.setSlots(ObjectUtil.defaultIfNull(JsonUtils.toJson(deviceInfo.getSlots()), taskResult.getSlots()));
        }
    }

    /**
     * Overwrites the same eleven columns unconditionally, so a null device field clears the row's
     * value; it does nothing when deviceInfo is null and leaves deviceId unchanged.
     */
    public void copyDeviceTo(TaskResult taskResult) {
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo != null) {
            //setProps
            taskResult.setDeviceName(deviceInfo.getName());
            taskResult.setDeviceModel(deviceInfo.getModel());
            taskResult.setDeviceType(DeviceType.get(deviceInfo.getType()));
            taskResult.setDeviceIp(deviceInfo.getIp());
            taskResult.setSerialNumber(deviceInfo.getSerialNumber());
            taskResult.setHardwareVersion(deviceInfo.getHardwareVersion());
            taskResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
            taskResult.setPatchVersion(deviceInfo.getPatchVersion());
            taskResult.setStartTime(deviceInfo.getStartTime());
            taskResult.setUpTime(deviceInfo.getUpTime());
            taskResult.setSlots(JsonUtils.toJson(deviceInfo.getSlots()));
        }
    }

    /**
     * Reuses the current deviceInfo when present, so start time, up time and slots, which this
     * copy never sets, survive from earlier calls. The type is written as the enum's value and
     * only when the DTO has one, while the other copied fields, nulls included, overwrite. It also
     * takes deviceId and the upload flag from the DTO.
     */
    public void copyDeviceFrom(DeviceDTO deviceInfo) {
        DeviceInfo newDeviceInfo = this.deviceInfo == null ? new DeviceInfo() : this.deviceInfo;
        this.deviceId = deviceInfo.getId();

        newDeviceInfo.setName(deviceInfo.getName());
        newDeviceInfo.setModel(deviceInfo.getModel());
        newDeviceInfo.setIp(deviceInfo.getIp());
        DeviceType deviceType = deviceInfo.getType();
        if (deviceType != null) {
            newDeviceInfo.setType(deviceType.getValue());
        }

        newDeviceInfo.setSerialNumber(deviceInfo.getSerialNumber());
        newDeviceInfo.setSoftwareVersion(deviceInfo.getSoftwareVersion());
        newDeviceInfo.setHardwareVersion(deviceInfo.getHardwareVersion());
        newDeviceInfo.setPatchVersion(deviceInfo.getPatchVersion());
        this.deviceInfo = newDeviceInfo;
        this.isUpload = deviceInfo.getIsUpload();
    }

    /**
     * Reads a stored result row back into deviceInfo, reusing an existing one so that slots are
     * kept. A null row type falls back to DeviceType.UNKNOWN, whose text is looked up again with
     * DeviceType.get and stored as that entry's value. The upload flag is left as it is.
     */
    public void copyDeviceFrom(TaskResult taskResult) {
        this.deviceId = taskResult.getDeviceId();
        DeviceInfo newDeviceInfo = this.deviceInfo == null ? new DeviceInfo() : this.deviceInfo;

        newDeviceInfo.setName(taskResult.getDeviceName());
        newDeviceInfo.setModel(taskResult.getDeviceModel());
        newDeviceInfo.setIp(taskResult.getDeviceIp());

        DeviceType deviceTypeEnum = ObjectUtil.defaultIfNull(taskResult.getDeviceType(), DeviceType.UNKNOWN);
        String deviceType = deviceTypeEnum.getText();
        // When the enum's text is null, the type field keeps its previous value.
        if (deviceType != null) {
            newDeviceInfo.setType(DeviceType.get(deviceType).getValue());
        }

        newDeviceInfo.setSerialNumber(taskResult.getSerialNumber());
        newDeviceInfo.setStartTime(taskResult.getStartTime());
        newDeviceInfo.setUpTime(taskResult.getUpTime());
        newDeviceInfo.setSoftwareVersion(taskResult.getSoftwareVersion());
        newDeviceInfo.setHardwareVersion(taskResult.getHardwareVersion());
        newDeviceInfo.setPatchVersion(taskResult.getPatchVersion());
        this.deviceInfo = newDeviceInfo;
    }

    /**
     * Returns an Optional view of deviceInfo, which stays empty until some copy or setter has
     * supplied one.
     */
    public Optional<DeviceInfo> opDevice() {
        return Optional.ofNullable(this.deviceInfo);
    }

    /**
     * Creates a DeviceInfo on first use, hands it to the setter to change in place, and then
     * stores it. For example, setDeviceProps(d -> d.setIp(ip)) on a task without device info
     * yields a new DeviceInfo carrying that ip.
     */
    public void setDeviceProps(Consumer<DeviceInfo> devicePropsSetter) {
        DeviceInfo newDevice = this.deviceInfo == null ? new DeviceInfo() : this.deviceInfo;
        devicePropsSetter.accept(newDevice);
        this.deviceInfo = newDevice;
    }

    public TaskBundle getTaskBundle() {
        return taskBundle;
    }

    public String getTaskResultId() {
        return taskResultId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public Integer getTemplateVersion() {
        return templateVersion;
    }

    public TemplateEntry getTemplate() {
        return template;
    }

    /**
     * These boolean accessors drop the "is" prefix of the field isCustomizedTemplate, giving the
     * bean property name customizedTemplate.
     */
    public boolean isCustomizedTemplate() {
        return isCustomizedTemplate;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Integer getIsUpload() {
        return isUpload;
    }

    public String getSourceLogPath() {
        return sourceLogPath;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public Long getModifiedDate() {
        return modifiedDate;
    }

    public void setTaskBundle(TaskBundle taskBundle) {
        this.taskBundle = taskBundle;
    }

    public void setTaskResultId(String taskResultId) {
        this.taskResultId = taskResultId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setTemplateVersion(Integer templateVersion) {
        this.templateVersion = templateVersion;
    }

    public void setTemplate(TemplateEntry template) {
        this.template = template;
    }

    public void setCustomizedTemplate(boolean isCustomizedTemplate) {
        this.isCustomizedTemplate = isCustomizedTemplate;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setIsUpload(Integer isUpload) {
        this.isUpload = isUpload;
    }

    public void setSourceLogPath(String sourceLogPath) {
        this.sourceLogPath = sourceLogPath;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
