/*
 * Describes one batch configuration task row for BeetlSQL, mapped to the batch_config_opening_task
 * table through the annotations below. Besides the task name, customer and creation data, it
 * carries the serial connection settings, login credentials and execution options for the task.
 * Every field is read and written only through its plain getter and setter, so the object holds no
 * logic of its own and any checks on values fall to its callers. Numeric and flag fields use
 * wrapper types, so a column that was never set reads back as null.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.entity;

import java.util.Date;

import org.beetl.sql.core.annotatoin.AssignID;
import org.beetl.sql.core.annotatoin.Table;

@Table(name = "batch_config_opening_task")
public class BatchConfigOpeningTask {

    /**
     * On insert BeetlSQL fills this key from the ID generator registered under the name
     * SnowflakeIdStr, so callers normally leave it null rather than setting it themselves.
     */
    @AssignID("SnowflakeIdStr")
    private String id;

    private String taskName; // 任务名称
    private String customerName; // 客户名字
    private String customerId; // 客户id
    /**
     * Progress is kept as free text, not a number, so any percentage or step handling is left to
     * the code that reads it.
     */
    private String progress;// 任务创建执行进度

    private Date configTime; // 配置时间
    private Integer configFileCount; // 任务文件数量
    private Integer deviceCount; // 任务设备数量
    /**
     * Port and baud rate are both held as strings, so a value such as 9600 must be converted by
     * whoever opens the connection.
     */
    private String comPort;
    private String baudRate;
    private String username; // 用户名
    private String superUsername;
    private String password;
    private String superPassword;
    private String defaultPassword; // 默认密码
    /**
     * Stored as a plain string, separate from the TaskMatchType constants, so the code that writes
     * this value and the code that reads it must agree on its form.
     */
    private String matchMethod; // 匹配方式（按顺序、按SN精准匹配）
    private Boolean enableTimestamp; // 是否生成带时间戳日志
    private Integer commandExecuteInterval; // 命令间隔时间
    private Boolean enableAutoSave; // 配置是否自动保存

    private String createBy; // 创建人
    private Date createTime; // 创建时间
    /**
     * Boxed Boolean: a null value throws NullPointerException if unboxed in a plain if test, so
     * comparisons such as Boolean.TRUE.equals avoid that case.
     */
    private Boolean isDelete;

    public String getId() {
        return id;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getProgress() {
        return progress;
    }

    public Date getConfigTime() {
        return configTime;
    }

    public Integer getConfigFileCount() {
        return configFileCount;
    }

    public Integer getDeviceCount() {
        return deviceCount;
    }

    public String getComPort() {
        return comPort;
    }

    public String getBaudRate() {
        return baudRate;
    }

    public String getUsername() {
        return username;
    }
    public String getSuperUsername() {
        return superUsername;
    }
    public String getPassword() {
        return password;
    }
    public String getSuperPassword() {
        return superPassword;
    }
    public String getDefaultPassword() {
        return defaultPassword;
    }

    public String getMatchMethod() {
        return matchMethod;
    }

    public Boolean getEnableTimestamp() {
        return enableTimestamp;
    }

    public Integer getCommandExecuteInterval() {
        return commandExecuteInterval;
    }

    public Boolean getEnableAutoSave() {
        return enableAutoSave;
    }

    public String getCreateBy() {
        return createBy;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Named getIsDelete rather than isIsDelete, so bean introspection sees a property called
     * isDelete matching the field.
     */
    public Boolean getIsDelete() {
        return isDelete;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setConfigTime(Date configTime) {
        this.configTime = configTime;
    }

    public void setConfigFileCount(Integer configFileCount) {
        this.configFileCount = configFileCount;
    }

    public void setDeviceCount(Integer deviceCount) {
        this.deviceCount = deviceCount;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setSuperUsername(String superUsername) {
        this.superUsername = superUsername;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword = superPassword;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public void setMatchMethod(String matchMethod) {
        this.matchMethod = matchMethod;
    }

    public void setEnableTimestamp(Boolean enableTimestamp) {
        this.enableTimestamp = enableTimestamp;
    }

    public void setCommandExecuteInterval(Integer commandExecuteInterval) {
        this.commandExecuteInterval = commandExecuteInterval;
    }

    public void setEnableAutoSave(Boolean enableAutoSave) {
        this.enableAutoSave = enableAutoSave;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setIsDelete(Boolean isDelete) {
        this.isDelete = isDelete;
    }
}
