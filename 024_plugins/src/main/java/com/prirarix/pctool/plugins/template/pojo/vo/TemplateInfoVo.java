package com.prirarix.pctool.plugins.template.pojo.vo;

import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.plugins.template.entity.ProductInfo;

import java.util.List;

import lombok.Data;

/**
 * 模板信息（template-info.json）
 */
@Data
public class TemplateInfoVo {
    private String id;
    private String name;
    private String describe;
    private String templateCode;
    private List<ProductInfo> productInfo;
    private TemplateTypeEnum type;
    private TemplatePlatformEnum platform;
    private TemplateProtocolEnum protocol;
    private Integer version;
    private Boolean includeCbgRule;
    private Boolean includeKeyWordRule;
    private Boolean includeSuitableDevice;
}
