/*
 * Pairs a device model with a platform string; Lombok @Data adds accessors, equals and hashCode,
 * and the no-argument constructor leaves both null.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import lombok.Data;

/**
 * @Description: 设备型号与平台
 **/
@Data
public class DevicePlatform {
    protected String model;
    protected String platform;

    public DevicePlatform(String model, String platform) {
        this.model = model;
        this.platform = platform;
    }

    public DevicePlatform() {
    }


}
