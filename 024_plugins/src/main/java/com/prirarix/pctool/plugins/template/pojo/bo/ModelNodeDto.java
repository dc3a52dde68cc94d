package com.prirarix.pctool.plugins.template.pojo.bo;

import java.util.List;

import lombok.Data;

/**
 * 产品选择树节点（产品线 / 系列 / 产品 / 平台版本）
 */
@Data
public class ModelNodeDto {
    private String value;
    private String label;
    private List<ModelNodeDto> children;
}
