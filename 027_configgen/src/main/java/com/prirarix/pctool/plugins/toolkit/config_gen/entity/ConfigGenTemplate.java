package com.prirarix.pctool.plugins.toolkit.config_gen.entity;

import org.beetl.sql.core.annotatoin.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 配置生成工具-配置模板实体 (命令内容在 CONFIG_GEN_TEMPLATE_COMMAND)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "CONFIG_GEN_TEMPLATE")
public class ConfigGenTemplate extends DataEntity {
    /**
     * 模板名称
     */
    private String name;
    /**
     * 模板来源 (ConfigTemplateSourceEnum 的名字)
     */
    private String source;
    /**
     * 用户ID
     */
    private String userId;
    /**
     * 用户类型
     */
    private Integer userType;
    /**
     * 用户姓名
     */
    private String userName;
}
