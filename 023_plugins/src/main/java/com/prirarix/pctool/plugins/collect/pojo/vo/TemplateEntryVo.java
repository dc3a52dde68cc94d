package com.prirarix.pctool.plugins.collect.pojo.vo;

import com.prirarix.pctool.crt.template.entity.TemplateEntry;

import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 日志收集可选的模板：模板 id、名称、描述、版本和适用的设备型号
 */
@Data
public class TemplateEntryVo {
    private String id;
    private String name;
    private String describe;
    private Integer version;
    /**
     * 适用设备型号，逗号分隔
     */
    private String supportDeviceTypes;

    /**
     * 由模板的适用产品信息得到适用设备型号（去重，保持顺序）
     */
    public void formatSupportDeviceTypes(TemplateEntry template) {
        if (template.getProductInfo() == null) {
            this.supportDeviceTypes = "";
            return;
        }
        this.supportDeviceTypes = template.getProductInfo().stream()
                .map(TemplateEntry.ProductInfo::getProductModel)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.joining(", "));
    }
}
