package com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 配置文件数量类型: 所有设备生成一个文件, 或每个设备一个文件
 */
@Getter
@AllArgsConstructor
public enum QuantityTypeEnum {
    /**
     * 生成一个配置文件
     */
    SINGLE("single", ConfigGenNLSMessage.config_gen_generate_config_file),
    /**
     * 生成多个配置文件
     */
    MULTI("multi", ConfigGenNLSMessage.config_gen_generate_multiple_config_files);

    private final String value;
    private final String text;
}
