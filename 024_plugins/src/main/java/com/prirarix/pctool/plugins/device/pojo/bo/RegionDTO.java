package com.prirarix.pctool.plugins.device.pojo.bo;

import java.util.List;

import lombok.Data;

/**
 * 地区（area.json 的节点）：省及其下的市
 */
@Data
public class RegionDTO {
    private String value;
    private String label;
    private List<RegionDTO> children;
}
