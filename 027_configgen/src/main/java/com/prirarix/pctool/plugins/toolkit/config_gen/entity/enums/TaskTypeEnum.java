package com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 配置生成任务类型: 新建或导入
 */
@Getter
@AllArgsConstructor
public enum TaskTypeEnum {
    /**
     * 新建任务
     */
    CREATE("create", ConfigGenNLSMessage.config_gen_new_task),
    /**
     * 导入任务
     */
    IMPORT("import", ConfigGenNLSMessage.config_gen_import_task);

    private final String value;
    private final String text;
}
