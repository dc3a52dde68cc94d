/*
 * Driver entry that pairs a name and script with a template id and type, on top of the shared id
 * and audit fields. Jackson ignores unknown JSON keys when it reads one.
 */
package com.prirarix.pctool.crt.template.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * @className: DriverEntry
 * @description: 驱动实体类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class DriverEntry extends BaseEntry {
    @SerializedName(value = "name")
    @JsonAlias({"name"})
    private String name;

    /**
     * Both Gson and Jackson read the script body from either the script key or the driverCode key.
     */
    @SerializedName(value = "script", alternate = {"driverCode"})
    @JsonAlias({"script", "driverCode"})
    private String script;

    private String templateId;

    private Integer type;
}
