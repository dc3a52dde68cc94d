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
 * 配置生成工具-配置生成任务命令实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "CONFIG_GEN_TASK_COMMAND")
public class ConfigGenTaskCommand extends DataEntity {
    /**
     * 配置生成任务id
     */
    private String taskId;
    /**
     * CLOB类型 生成的命令文本
     */
    private Clob command;
    /**
     * CLOB类型 生成的命令文本的高亮格式
     */
    private Clob commandHtml;
    /**
     * 实际存储的 生成的命令文本，实体存放字段忽略
     */
    @ColumnIgnore
    private String commandText;
    /**
     * 实际存储的 生成的命令文本的高亮格式，实体存放字段忽略
     */
    @ColumnIgnore
    private String commandHtmlStr;
}
