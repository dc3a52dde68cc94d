/*
 * Records one product, by line, series, model and platform, attached to a template and to one of
 * its check items through string ids.
 */
package com.prirarix.pctool.plugins.template.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TemplateProduct extends BaseEntity implements Serializable {
    /** 所属模板ID */
    private String templateId;
    /**
     * 产品详细内容
     */
    private String contentId;
    /**
     * 所属检测项
     */
    private String templateCheckItemId;
    /**
     * 产品线
     */
    private String productLine;
    /**
     * 产品系列
     */
    private String productSeries;
    /**
     * 产品型号
     */
    private String productModel;
    /**
     * 产品平台
     */
    private String productPlatform;
}
