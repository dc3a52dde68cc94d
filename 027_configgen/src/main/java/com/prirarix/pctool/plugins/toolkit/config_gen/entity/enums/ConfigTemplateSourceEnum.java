package com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 配置模板来源; 存库的是常量名 (LOCAL/SERVER)
 */
@Getter
@AllArgsConstructor
public enum ConfigTemplateSourceEnum {
    /**
     * 本地保存
     */
    LOCAL("local", ConfigGenNLSMessage.config_gen_local_save),
    /**
     * 云端同步
     */
    SERVER("server", ConfigGenNLSMessage.config_gen_cloud_sync);

    private final String value;
    private final String text;
}
