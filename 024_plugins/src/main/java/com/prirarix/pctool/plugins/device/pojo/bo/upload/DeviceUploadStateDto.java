/*
 * Extends TaskResult with three log upload strings. The equals and hashCode generated by @Data use
 * only these fields, not inherited ones.
 */
package com.prirarix.pctool.plugins.device.pojo.bo.upload;

import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.inspect.entity.TaskResult;
import lombok.Data;

@Data
public class DeviceUploadStateDto extends TaskResult {

    /**
     * New instances start with DeviceNLSMessage.device_loading until a setter replaces it.
     */
    private String logUploadState = DeviceNLSMessage.device_loading;
    private String logLatestScore;
    private String logUploadDate;
}
