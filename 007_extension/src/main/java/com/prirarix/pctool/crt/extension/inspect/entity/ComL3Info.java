package com.prirarix.pctool.crt.extension.inspect.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.io.Serializable;

/**
 * 三层方案信息 (same fields as the template's FeatureEntry.ComL3Info)
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComL3Info implements Serializable {
    private Integer id;
    private String comCode;
    private String comName;
    private String remark;
    private String sceneId;
}
