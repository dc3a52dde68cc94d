/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these four fields, and
 * Jackson ignores unknown JSON properties instead of failing.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.io.Serializable;

/**
 * @Description: 二层方案信息
 **/
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComL2Info implements Serializable {
    private String comCode;
    private String comName;
    private Integer id;
    private String productLine;
}
