/*
 * Pairs a device platform with a device model, settable through both constructors or the Lombok
 * accessors.
 */
package com.prirarix.pctool.plugins.template.pojo.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class CheckItemDTO implements Serializable {
    /**
     * 设备平台
     */
    private String platform;

    /**
     * 设备型号
     */
    private String model;

    public CheckItemDTO(String platform, String model) {
        this.platform = platform;
        this.model = model;
    }

    public CheckItemDTO() {
    }

}
