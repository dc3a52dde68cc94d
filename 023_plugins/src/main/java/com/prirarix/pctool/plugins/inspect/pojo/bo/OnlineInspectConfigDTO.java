/*
 * Extends the file-based task settings with target devices, speed, report generation, log upload
 * and scheduling fields for a task run against devices. The constructor replaces the inherited
 * FILE type with DEVICE and sets speed to MID_SPEED.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleSpeed;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDateTime;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class OnlineInspectConfigDTO extends OfflineInspectConfigDTO {
    private TaskBundleSpeed speed;
    private List<DeviceDTO> devices;
    private Boolean generateReport;
    /**
     * Protected, unlike its neighbours, so subclasses can read it directly.
     */
    protected Boolean autoUploadLog;
    private LocalDateTime scheduledTime;
    private LocalDateTime scheduledEndTime;
    private Long repeatMinutes;

    public OnlineInspectConfigDTO() {
        this.type = TaskPackageType.DEVICE;
        this.speed = TaskBundleSpeed.MID_SPEED;
    }
}
