/*
 * Carries one product bound to a template: its name, version, platform, model, type, id, template
 * id and protocol. includeSuitableDevice starts as false when the no-args constructor is used.
 */
package com.prirarix.pctool.plugins.template.pojo.bo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TemplateProductDTO {

    private String name;
    private Integer version;
    private String productPlatform;
    private String productModel;
    private Integer type;
    private String id;
    private String templateId;
    private String protocol;
    /**
     * 是否包含绑定设备
     */
    private Boolean includeSuitableDevice = false;
}
