/*
 * Base for template entities holding the id and the creation and update audit fields as strings,
 * with Lombok accessors. Each field accepts several JSON key spellings on read, through the
 * @SerializedName alternates for Gson and through @JsonAlias for Jackson.
 */
package com.prirarix.pctool.crt.template.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * @className: BaseEntry
 * @description: 基础条目类
 */
@Getter
@Setter
public class BaseEntry implements Serializable {
    @SerializedName(value = "id", alternate = {"featureId"})
    @JsonAlias({"id", "featureId"})
    private String id;

    /**
     * Gson writes this field as createdDate, but Jackson writes it as createTime because Jackson
     * names the property after the getter. The other renamed fields split the same way.
     */
    @SerializedName(value = "createdDate", alternate = {"crt", "createdTime", "createDate", "createTime"})
    @JsonAlias({"createdDate", "crt", "createdTime", "createDate", "createTime"})
    private String createTime;

    @SerializedName(value = "creator", alternate = {"createdBy", "createBy"})
    @JsonAlias({"creator", "createdBy", "createBy"})
    private String createBy;

    @SerializedName(value = "modifiedDate", alternate = {"upt", "updatedTime", "updateDate", "updatedDate", "updateTime"})
    @JsonAlias({"modifiedDate", "upt", "updatedTime", "updateDate", "updatedDate", "updateTime"})
    private String updateTime;

    @SerializedName(value = "modifier", alternate = {"modifiedBy", "updatedBy", "modifyBy", "updateBy"})
    @JsonAlias({"modifier", "modifiedBy", "updatedBy", "modifyBy", "updateBy"})
    private String updateBy;
}
