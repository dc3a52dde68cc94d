/*
 * Holds the settings for an inspection task whose input is a list of log files, along with
 * customer, group, task name, device role, business type and project code. Subclasses use the
 * protected fields directly and may replace the default package type.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class OfflineInspectConfigDTO {
    /**
     * Defaults to FILE; the online subclass sets DEVICE in its constructor.
     */
    protected TaskPackageType type = TaskPackageType.FILE;
    protected String customerId;
    protected String customerName;
    protected String groupId;
    protected String groupName;
    protected String taskName;
    protected List<OfflineLogInfoDTO> logs;
    protected CrtTimestampConfig timestampConfig;
    protected String deviceRole;
    protected String deviceRoleName;
    protected String businessType;
    protected String projectCode;

    @Getter
    @Setter
    public static class CrtTimestampConfig {
        /**
         * Starts at -1 until a length is set.
         */
        private int fixedLength = -1;

        private String formatter;
    }
}
