package com.prirarix.pctool.plugins.template.pojo.bo;

import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;

import java.util.List;

import lombok.Data;

/**
 * 按设备型号、平台选出的模板
 */
@Data
public class TemplateSelectorDTO {
    private String id;
    private String name;
    private Integer type;
    private Boolean includeCbgRule;
    private String templateGroupName;
    private List<DevicePlatform> matchList;
}
