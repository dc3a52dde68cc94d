package com.prirarix.pctool.plugins.toolkit.config_gen.entity;

import java.sql.Clob;

import org.beetl.sql.core.annotatoin.ColumnIgnore;
import org.beetl.sql.core.annotatoin.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 配置生成工具-配置模板命令实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "CONFIG_GEN_TEMPLATE_COMMAND")
public class ConfigGenTemplateCommand extends DataEntity {
    /**
     * 配置生成模板id
     */
    private String templateId;
    /**
     * CLOB类型 模板命令
     */
    private Clob command;
    /**
     * CLOB类型 模板命令的高亮格式
     */
    private Clob commandHtml;
    /**
     * 模板命令来源方式
     */
    private String source;
    /**
     * 实际存储的 模板命令，实体存放字段忽略
     */
    @ColumnIgnore
    private String commandText;
    /**
     * 实际存储的 模板命令的高亮格式，实体存放字段忽略
     */
    @ColumnIgnore
    private String commandHtmlStr;

}
