package com.prirarix.pctool.toolkit.medical.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * 自定义字段（ac-field.xml / ap-field-NN.xml 的一项）：列标题、结果 Map 中的键和列宽（占 1366 像素的百分比）
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldItem {
    // 字段显示名称
    private String fieldName;
    // 字段英文名，即检测结果 Map 的键
    private String fieldEnName;
    // 列宽百分比
    private int fieldWidth;
}
