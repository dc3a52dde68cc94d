/*
 * Bundles product entries (platform and model pairs), a protocol type and a template id;
 * protocolType is an Integer and so can be null.
 */
package com.prirarix.pctool.plugins.template.pojo.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CheckItemSzdnDTO implements Serializable {

    private List<CheckItemDTO> productInfoList;

    private Integer protocolType;

    private String templateId;

    /**
     * Stores the given list as it is, so later changes to that list show through here.
     */
    public CheckItemSzdnDTO(List<CheckItemDTO> productInfoList, Integer protocolType, String templateId) {
        this.productInfoList = productInfoList;
        this.protocolType = protocolType;
        this.templateId = templateId;
    }

    public CheckItemSzdnDTO() {
    }
}
