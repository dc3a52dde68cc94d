package com.prirarix.pctool.plugins.inspect.entity;

import lombok.Data;

/**
 * 产品信息
 */
@Data
public class ProductInfo {

    /**
     * 产品线
     */
    private String productLine;

    /**
     * 产品序列
     */
    private String productSerial;

    /**
     * 产品型号
     */
    private String productModel;

    /**
     * 设备平台
     */
    private String productPlatform;
}
