/*
 * Maps a row of the UPGRADE_SUPPORT_DEVICE table: a device model, series and software platform,
 * plus creator, modifier and sync fields, with accessors generated by Lombok.
 */
package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import lombok.Data;
import org.beetl.sql.core.annotatoin.Table;

@Table(name = "UPGRADE_SUPPORT_DEVICE")
@Data
public class UpgradeSupportDevice extends BaseEntity {


    private String supportDeviceModel;

    private String supportDeviceSeries;

    private String supportSoftwarePlatform;

    private String createBy;

    /**
     * Set when the object is constructed, so a new instance carries a timestamp unless a caller
     * overwrites it; the same holds for modifyDate.
     */
    private Date createDate = new Date();

    private String modifyBy;

    private Date modifyDate = new Date();

    private String syncCloud;
}
