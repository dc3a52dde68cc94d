package com.prirarix.pctool.plugins.inspect.domain;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.plugins.backup.enums.ScheduleRepeat;
import com.prirarix.pctool.plugins.inspect.enums.TaskBundleSpeed;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;

import java.time.LocalDateTime;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务包的描述信息：名称、所属用户与客户、类型、速度和定时配置；定时任务包以 JSON 存到本地（bundle-meta.bin）
 */
@Getter
@Setter
public class TaskBundleMeta {
    protected String id;
    /**
     * 任务名
     */
    protected String name;
    protected String userId;
    protected String userName;
    protected UserType userType;
    protected String customerId;
    protected String customerName;
    protected String groupId;
    protected String groupName;
    /**
     * 执行开始时间
     */
    protected Date beginTime;
    /**
     * 执行结束时间
     */
    protected Date endTime;
    protected TaskPackageType type;
    protected TaskBundleSpeed speed;
    protected Boolean generateStatisticsReport;
    protected Boolean autoUploadLog;
    protected String businessType;
    protected String projectCode;

    // 定时任务配置
    protected String scheduledId;
    protected LocalDateTime scheduledTime;
    protected LocalDateTime scheduledEndTime;
    protected ScheduleRepeat repeat;
    /**
     * 重复间隔（分钟），0 表示不重复
     */
    protected long repeatMinutes;
}
