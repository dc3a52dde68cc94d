/*
 * Pairs five export options (ip, sn, name, position, custom) with a lowercase value and a display
 * text copied from ConfigGenNLSMessage when the enum first initializes.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum  ExportFileTypeEnum {
    /**
     * 按设备ip命名
     */
    IP("ip", ConfigGenNLSMessage.config_gen_by_device_ip_address),
    /**
     * 按设备SN命名
     */
    SN("sn", ConfigGenNLSMessage.config_gen_by_device_sn),
    /**
     * 按设备名称命名
     */
    NAME("name", ConfigGenNLSMessage.config_gen_by_device_name),
    /**
     * 按设备位置命名
     */
    POSITION("position", ConfigGenNLSMessage.config_gen_by_device_location),
    /**
     * 自定义列命名
     */
    CUSTOM("custom", ConfigGenNLSMessage.config_gen_custom)
    ;
    /**
     * The lowercase key, separate from name(). Nothing here maps a value back to its constant.
     */
    private final String value;
    private final String text;
}
