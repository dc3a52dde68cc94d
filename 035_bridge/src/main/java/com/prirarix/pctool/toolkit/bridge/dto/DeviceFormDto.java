package com.prirarix.pctool.toolkit.bridge.dto;

import lombok.Data;

/**
 * 被控端回复的设备账户信息（monitor 调用 responseDeviceForm 的 JSON 参数）
 */
@Data
public class DeviceFormDto {

    private String username;

    private String password;

    private String superPassword;
}
