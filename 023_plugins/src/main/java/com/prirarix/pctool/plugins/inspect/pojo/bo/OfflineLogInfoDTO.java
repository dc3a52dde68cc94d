/*
 * Describes one log file for offline inspection: its name, size, local path and charset, the
 * device details needed for parsing, an optional layout template and the device role. Lombok
 * supplies accessors, a no-arg constructor and an all-args constructor.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.extension.inspect.entity.IdName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OfflineLogInfoDTO {

    /**
     * The all-args constructor takes its parameters in this declared order, so reordering these
     * fields changes every caller.
     */
    private String name;
    // 文件大小
    private String size;
    // 本地的完整路径
    private String path;
    // 日志的文件编码
    private String charset;
    // 需要cbg解析的设备类型
    private String deviceName;
    // 需要cbg解析的软件版本
    private String deviceSoftwareVersion;
    // 需要cbg解析的产品平台
    private DevicePlatform devicePlatform;
    // 当前日志是否存在logLayout模板
    private Boolean hasXLogTemplate;
    // 日志解析所需的logLayout模板
    private IdName<String> template;
    // 设备角色
    private String deviceRoleName;
    // 设备角色id
    private String deviceRole;
}
