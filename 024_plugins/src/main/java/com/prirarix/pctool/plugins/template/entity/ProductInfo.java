/*
 * Plain mutable holder for one product's id, line, series, model and platform strings, with one
 * getter and one setter per field. It defines no equals or hashCode, so two instances with the
 * same values still compare unequal.
 */
package com.prirarix.pctool.plugins.template.entity;

public class ProductInfo {

    //产品id
    private String id;

    //产品IPS
    private String productLine;

    //产品系列
    private String productSerial;

    //产品型号
    private String productModel;

    //产品形态
    private String productPlatform;

    /**
     * Every field stays null until its setter runs, and no setter checks or trims its input.
     */
    public String getId() {
        return id;
    }

    public String getProductLine() {
        return productLine;
    }

    public String getProductSerial() {
        return productSerial;
    }

    public String getProductModel() {
        return productModel;
    }

    public String getProductPlatform() {
        return productPlatform;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public void setProductSerial(String productSerial) {
        this.productSerial = productSerial;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public void setProductPlatform(String productPlatform) {
        this.productPlatform = productPlatform;
    }
}
