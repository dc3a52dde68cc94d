/*
 * Holds string constants used as keys for the terminal log's fields. Most values start with
 * "string.", and the customized template key starts with "file.". Some constants have identical
 * values, so they name the same key.
 */
package com.prirarix.pctool.crt.extension.inspect.constant;

/**
 * 表示有关超级终端日志的常量
 */
public class LogMapConstant {
    /**
     * 模板ID
     */
    public static final String STR_TEMPLATE_ID = "string.templateId";
    /**
     * 模板名称
     */
    public static final String STR_TEMPLATE_NAME = "string.templateName";
    /**
     * 模板版本
     */
    public static final String STR_TEMPLATE_VERSION = "string.templateVersion";
    /**
     * 设备名称
     */
    public static final String STR_DEVICE_NAME = "string.deviceName";
    /**
     * 设备型号
     */
    public static final String STR_DEVICE_MODEL = "string.deviceModel";
    /**
     * 设备IP
     */
    public static final String STR_DEVICE_IP = "string.deviceIp";
    /**
     * 设备槽位
     */
    public static final String STR_DEVICE_SLOTS = "string.deviceSlots";
    /**
     * 设备序列号
     */
    public static final String STR_DEVICE_SERIAL_NUMBER = "string.deviceSerialNumber";
    /**
     * 设备软件版本
     */
    public static final String STR_DEVICE_SOFTWARE_VERSION = "string.deviceSoftwareVersion";
    /**
     * 设备硬件版本
     */
    public static final String STR_DEVICE_HARDWARE_VERSION = "string.deviceHardwareVersion";
    /**
     * 设备补丁版本
     */
    public static final String STR_DEVICE_PATCH_VERSION = "string.devicePatchVersion";
    /**
     * 设备上次启动时间
     */
    public static final String STR_DEVICE_UP_TIME = "string.deviceUpTime";
    /**
     * 设备当前配置启动时间
     */
    public static final String STR_DEVICE_START_TIME = "string.deviceStartTime";
    /**
     * 日志尾部的一些信息
     */
    public static final String STR_LOG_TAIL_MSG = "string.logTailMessage";
    /**
     * 自定义采集项子模板
     */
    public static final String FILE_CUSTOMIZED_TEMPLATE = "file.customizedTemplate";
    /**
     * Same value as STR_DEVICE_PATCH_VERSION, so both constants address the same entry.
     */
    public static final String STR_PATCH_VERSION = "string.devicePatchVersion";
    /**
     * 设备上次启动时间
     */
    public static final String STR_UP_TIME = "string.deviceUpTime";
    /**
     * 设备当前配置启动时间
     */
    public static final String STR_START_TIME = "string.deviceStartTime";
    /**
     * 自定义采集项子模板ID
     */
    public static final String STR_CUSTOMIZED_TEMPLATE_ID = "string.customizedTemplateId";
    /**
     * Name of the customized collection sub-template; it pairs with STR_CUSTOMIZED_TEMPLATE_ID.
     */
    public static final String STR_CUSTOMIZED_TEMPLATE_NAME = "string.customizedTemplateName";
    /**
     * ID of the user who created the entry.
     */
    public static final String STR_CREATED_BY_USER_ID = "string.createdByUserId";
    /**
     * Creation time.
     */
    public static final String STR_CREATED_TIME = "string.createdTime";
    /**
     * 修改者用户ID
     */
    public static final String STR_MODIFIED_BY_USER_ID = "string.modifiedByUserId";
    /**
     * 修改时间
     */
    public static final String STR_MODIFIED_TIME = "string.modifiedTime";

    /**
     * Private constructor, so the class is never instantiated and only its static constants are
     * used.
     */
    private LogMapConstant() {
    }
}
